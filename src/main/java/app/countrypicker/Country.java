/*
 * Loads country records (ISO code, dialling prefix, display name) from a semicolon-separated asset
 * file and keeps them in one static list sorted by name. loadCountries fills that cache, and
 * findByIsoCode searches it, loading first when the cache is unset. Both methods synchronize on
 * the class, so concurrent first callers read the file only once. Records are Parcelable so they
 * can travel in an Intent.
 */
package app.countrypicker;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.components.CrashReporter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.util.AppLog;
import app.util.KeyboardUtils;

public class Country implements Parcelable {


    public static final Creator<Country> CREATOR = new Creator<Country>() {
        @Override
        public Country createFromParcel(Parcel in) {
            return new Country(in);
        }

        @Override
        public Country[] newArray(int size) {
            return new Country[size];
        }
    };
    /**
     * Stays non-null after the first load, even when reading stopped on an IOException, so the
     * file is never read again.
     */
    private static List<Country> cachedCountries = null;
    private long countryId;
    private String name;
    private String isoCode;
    private Integer phonePrefix;

    protected Country(Parcel in) {
        // Fields are read in the same order writeToParcel writes them; the two must change
        // together.
        countryId = in.readLong();
        name = in.readString();
        isoCode = in.readString();
        phonePrefix = in.readInt();
    }

    public Country(String name, String isoCode, Integer phonePrefix) {
        this.name = name;
        this.isoCode = isoCode;
        this.phonePrefix = phonePrefix;
    }

    /**
     * withEnName only picks the name column on the call that fills the cache; later calls get the
     * same list whatever they pass.
     */
    public static synchronized List<Country> loadCountries(boolean withEnName) {
        if (cachedCountries != null) {
            return cachedCountries;
        }

        cachedCountries = new ArrayList<>();

        try (InputStream csvFile = AppShell.applicationContext.getAssets().open("countries.csv")) {
            int index = 0;

            try (BufferedReader br = new BufferedReader(new InputStreamReader(csvFile))) {
                String line;
                while ((line = br.readLine()) != null) {
                    // A line reads ISO code, prefix, name, English name; for "XX;44;Nom;Name" the
                    // name is "Name" when withEnName is true, else "Nom".
                    String[] params = line.split(";");
                    String isoCode = params[0];
                    int phonePrefix = Integer.parseInt(params[1]);
                    String name = params[withEnName ? 3 : 2];

                    // If the upper-cased first letter has an accent map entry, that entry replaces
                    // the first character and the rest of the name is kept.
                    String firstLetter = name.substring(0, 1).toUpperCase();
                    String accentMapString = KeyboardUtils.accentMap.get(firstLetter);
                    if (accentMapString != null) {
                       name = accentMapString + name.substring(1);
                    }

                    Country c = new Country(name, isoCode, phonePrefix);
                    // Ids count file lines from 1 and are set before sorting, so the third line
                    // keeps id 3 wherever it lands.
                    index++;
                    c.setCountryId(index);
                    cachedCountries.add(c);
                }
                AppLog.logAssert(index + " countries loaded");
            }

        } catch (IOException e) {
            e.printStackTrace();
            AppLog.logException(e);
            CrashReporter.report(e);
        }

        // String.compareTo is ordinal and case-sensitive, so an uppercase initial sorts before any
        // lowercase one.
        Collections.sort(cachedCountries, (o1, o2) -> o1.name.compareTo(o2.name));
        return cachedCountries;
    }

    public static synchronized Country findByIsoCode(String isoCode, boolean withEnName) {
        List<Country> list = cachedCountries == null
                ? loadCountries(withEnName) : cachedCountries;

        for (Country country : list) {
            if (country.isoCode.equalsIgnoreCase(isoCode)) {
                return country;
            }
        }

        return null;
    }

    public Integer getPhonePrefix() {
        return phonePrefix;
    }

    public long getCountryId() {
        return countryId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getIsoCode() {
        return isoCode;
    }

    public String getName() {
        return name;
    }

    public void setCountryId(long countryId) {
        this.countryId = countryId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(countryId);
        dest.writeString(name);
        dest.writeString(isoCode);
        dest.writeInt(phonePrefix);
    }
}
