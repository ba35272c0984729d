package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Stand-in for Firebase Remote Config (the library is not served). Values come from a settings
 * file: the path in the system property "ondjoss.remoteConfig" if set, else remote_config.properties
 * on the class path, else stubs/remote_config.properties under the working directory. A fetch
 * re-reads the file.
 */
public class FirebaseRemoteConfig {

    public static final String PROPERTY = "ondjoss.remoteConfig";

    private static FirebaseRemoteConfig instance;

    private volatile Properties values = new Properties();
    private FirebaseRemoteConfigSettings settings;

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
            instance.load();
        }
        return instance;
    }

    private boolean load() {
        Properties loaded = new Properties();
        String path = System.getProperty(PROPERTY);
        if (path == null && FirebaseRemoteConfig.class.getClassLoader().getResource("remote_config.properties") == null) {
            path = "stubs/remote_config.properties";
        }
        try (InputStream in = path != null ? new FileInputStream(path)
                : FirebaseRemoteConfig.class.getClassLoader().getResourceAsStream("remote_config.properties")) {
            if (in == null) {
                return false;
            }
            loaded.load(in);
        } catch (IOException e) {
            return false;
        }
        values = loaded;
        return true;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        return Tasks.forResult(null);
    }

    public Task<Boolean> fetchAndActivate() {
        return load() ? Tasks.forResult(true) : Tasks.forException(new IOException("No remote config settings"));
    }

    public String getString(String key) {
        return values.getProperty(key, "");
    }
}
