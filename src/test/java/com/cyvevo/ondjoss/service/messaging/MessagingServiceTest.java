package com.cyvevo.ondjoss.service.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import androidx.test.core.app.ApplicationProvider;

import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.N;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.chat.message.User;
import app.crypto.CryptoUtils;
import app.crypto.MessageAesKey;
import app.settings.AppPreferences;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MessagingServiceTest {

    private final byte[] pushKey = new byte[256];

    @Before
    public void setUp() {
        Application app = ApplicationProvider.getApplicationContext();
        AppShell.context = AppShell.appContext = AppShell.applicationContext = AppShell.c = app;
        AppShell.handler = new Handler(Looper.getMainLooper());
        for (int i = 0; i < pushKey.length; i++) {
            pushKey[i] = (byte) (i * 7 + 3);
        }
        AppPreferences.getInstance().setPushKey(pushKey);
        AppPreferences.getInstance().setSecondaryKey(null);
        // Pushes are only acted on for a signed-in user.
        User self = new User();
        self.flags = 1;
        self.id = 42;
        AppPreferences.getInstance().setCurrentUser(self);
        AppPreferences.getInstance().setRegistrationCompleted(true);
    }

    /** Encrypts json as the server does: key id, message key, AES-CBC of length + json + padding. */
    private static String encrypt(byte[] key, String json) throws Exception {
        byte[] text = json.getBytes(StandardCharsets.UTF_8);
        int padded = (text.length + 4 + 15) / 16 * 16;
        ByteBuffer plain = ByteBuffer.allocate(padded).order(ByteOrder.LITTLE_ENDIAN);
        plain.putInt(text.length).put(text);
        byte[] plainBytes = plain.array();
        byte[] hash = CryptoUtils.sha1Range(plainBytes, 0, text.length + 4);
        byte[] messageKey = new byte[16];
        System.arraycopy(hash, hash.length - 16, messageKey, 0, 16);
        MessageAesKey keys = CryptoUtils.deriveKeys(key, messageKey, true);
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keys.aesKey, "AES"), new IvParameterSpec(keys.aesIv));
        byte[] encrypted = cipher.doFinal(plainBytes);
        byte[] keyHash = CryptoUtils.sha1(key);
        ByteBuffer payload = ByteBuffer.allocate(24 + encrypted.length);
        payload.put(keyHash, keyHash.length - 8, 8).put(messageKey).put(encrypted);
        return Base64.encodeToString(payload.array(), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    private static void push(String payload) throws Exception {
        MessagingService service = Robolectric.setupService(MessagingService.class);
        Map<String, String> data = new HashMap<>();
        data.put("p", payload);
        Method process = MessagingService.class.getDeclaredMethod("processPush", Map.class, long.class);
        process.setAccessible(true);
        process.invoke(service, data, 1_700_000_000_000L);
    }

    @SuppressWarnings("unchecked")
    private static InetSocketAddress datacenter(int id) throws Exception {
        Field field = N.class.getDeclaredField("datacenters");
        field.setAccessible(true);
        return ((Map<Integer, InetSocketAddress>) field.get(null)).get(id);
    }

    @Test
    public void datacenterUpdateChangesTheAddressTheTransportUses() throws Exception {
        push(encrypt(pushKey, "{\"pk\":\"DC_UPDATE\",\"dc\":7,\"address\":\"127.0.0.1:40107\"}"));
        InetSocketAddress address = datacenter(7);
        assertEquals("127.0.0.1", address.getHostString());
        assertEquals(40107, address.getPort());
    }

    @Test
    public void pushForAnotherKeyIsDropped() throws Exception {
        byte[] otherKey = pushKey.clone();
        otherKey[0]++;
        push(encrypt(otherKey, "{\"pk\":\"DC_UPDATE\",\"dc\":8,\"address\":\"127.0.0.1:40108\"}"));
        assertNull(datacenter(8));
    }

    @Test
    public void tamperedPayloadIsDropped() throws Exception {
        byte[] bytes = Base64.decode(encrypt(pushKey, "{\"pk\":\"DC_UPDATE\",\"dc\":9,\"address\":\"127.0.0.1:40109\"}"), Base64.URL_SAFE);
        bytes[bytes.length - 1] ^= 1;
        push(Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP));
        assertNull(datacenter(9));
    }
}
