/*
 * Wraps one private SharedPreferences file with typed getters and setters for the first-run flag,
 * licence ID, connection state, certificate ID, serial number and chosen server country. A single
 * editor is created in the constructor and reused by every setter, and each setter commits
 * synchronously, so the value is written when the call returns. Getters read straight from the
 * preferences and apply a default when a key is absent.
 */
package com.melvinia.onlineshield.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.melvinia.onlineshield.communication.ServerCountry;

/**
 * AppPreferences offers type-safe access to the app's shared preferences.
 */
public class AppPreferences {
    public static final String PREFERENCES_FILE = "preferences.conf"; // private file
    public static final String CONNECTION_STATE = "connection_state";

    /**
     * Preference for current {@link ServerCountry}.
     */
    public static final String KEY_SERVER_COUNTRY = "server_country";

    /**
     * Preference for certificate ID.
     */
    private static final String KEY_CERTIFICATE_ID = "certificate_id";

    /**
     * Preference for serial number.
     */
    private static final String KEY_SERIAL_NUMBER = "serial_number";

    /**
     * Preference for licence ID.
     */
    private static final String KEY_LICENCE_ID = "licence_id";

    private static final String KEY_FIRST_RUN = "first_run";

    private SharedPreferences mPrefs;
    private SharedPreferences.Editor mEditor;

    public AppPreferences(final Context context) {
        mPrefs = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        // Each setter puts exactly one value and commits it immediately, so the shared editor
        // never carries edits from one call to the next.
        mEditor = mPrefs.edit();
    }

    /**
     * getFirstRun defaults to true, so a fresh install reports a first run until this is called
     * with false.
     */
    public void setFirstRun(final boolean isFirstRun) {
        mEditor.putBoolean(KEY_FIRST_RUN, isFirstRun).commit();
    }

    public boolean getFirstRun() {
        return mPrefs.getBoolean(KEY_FIRST_RUN, true);
    }


    public void setLicenceId(final String licenceId) {
        mEditor.putString(KEY_LICENCE_ID, licenceId).commit();
    }

    /**
     * The key is public, so other code can read this int directly from the same file.
     */
    public void setState(final int state) {
        mEditor.putInt(CONNECTION_STATE, state).commit();
    }

    /**
     * The licence ID and serial number default to an empty string, while the certificate ID
     * defaults to null.
     */
    public String getLicenceId() {
        return mPrefs.getString(KEY_LICENCE_ID, "");
    }

    public void setCertificateId(final String certificateId) {
        mEditor.putString(KEY_CERTIFICATE_ID, certificateId).commit();
    }

    public String getCertificateId() {
        return mPrefs.getString(KEY_CERTIFICATE_ID, null);
    }

    /**
     * Only the country code is stored; getServerCountry rebuilds the object through
     * ServerCountry.fromCode and falls back to code "DE" when nothing was saved.
     */
    public void setServerCountry(final ServerCountry country) {
        mEditor.putString(KEY_SERVER_COUNTRY, country.getCode()).commit();
    }

    public ServerCountry getServerCountry() {
        final String defaultCountryCode = "DE";
        final String code = mPrefs.getString(KEY_SERVER_COUNTRY, defaultCountryCode);
        return ServerCountry.fromCode(code);
    }

    public void setSerialNumber(final String serialNumber) {
        mEditor.putString(KEY_SERIAL_NUMBER, serialNumber).commit();
    }

    public String getSerialNumber() {
        return mPrefs.getString(KEY_SERIAL_NUMBER, "");
    }
}
