package com.melvinia.onlineshield.communication;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Represents supported server country. Contains unique code and display name.
 * Code is sent in requests to the server.
 * Name is suitable for display purposes.
 * 
 */
public class ServerCountry {

	/**
	 * Shared map from code to name, filled from preferences or by setCountryValues. It stays null
	 * until one of them runs.
	 */
	private static Map<String, String> mCountryValues;
	private String mCode;
	private String mName;

	private ServerCountry(String code, String name) {
		mCode = code;
		mName = name;
	}

	/**
	 * Equality compares codes only.
	 */
	public boolean equals(Object o) {
		return mCode.equals(((ServerCountry) o).getCode());
	}
	
	public String toString() {
		return mCode + " - " + mName;
	}
	
	public String getName(Context context) {
		return mName;
	}

	/**
	 * Loads only once, and later calls keep the in-memory map. Preference values that are not
	 * strings are skipped.
	 */
	public static void restoreValuesFromPreferences(Context context) {
		if (mCountryValues == null) {
			SharedPreferences sp = context.getSharedPreferences(
					Const.SharedPreferences.COUNTRIES, Context.MODE_PRIVATE);
			Map<String, ?> values = sp.getAll();
			mCountryValues = new HashMap<String, String>();
			for (String key : values.keySet()) {
				if (values.get(key) instanceof String) {
					mCountryValues.put(key, (String) values.get(key));
				}
			}
		}
	}

	/**
	 * Sets all known countries and persists them.
	 */
	public static void setCountryValues(Context context, HashMap<String, String> map) {
		// Keeps the caller's map and writes every entry. Keys missing from the new map are dropped
		// from the preferences.
		mCountryValues = map;
		// persist data
		SharedPreferences sp = context.getSharedPreferences(Const.SharedPreferences.COUNTRIES, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.clear();
		for (String key : mCountryValues.keySet()) {
			edit.putString(key, mCountryValues.get(key));
		}
		edit.commit();
	}

	/**
	 * The list follows the HashMap's key order, so the order is not guaranteed.
	 */
	public static List<ServerCountry> getCountryValues() {
		List<ServerCountry> resp = new LinkedList<ServerCountry>();
		for (String key : mCountryValues.keySet()) {
			resp.add(new ServerCountry(key, mCountryValues.get(key)));
		}
		return resp;
	}

	/**
	 * Returns the code identifying this country.
	 * @return
	 */
	public String getCode() {
		return mCode;
	}

	public static boolean areCountriesReady() {
		return mCountryValues != null && !mCountryValues.isEmpty();
	}

	/**
	 * Throws IllegalArgumentException when the map is not loaded yet or does not contain the code.
	 */
	public static ServerCountry fromCode(String code) {
		if (mCountryValues == null
				|| !mCountryValues.containsKey(code)) {
			String msg = String.format("Can't convert country code %s to enum",
					code);
			throw new IllegalArgumentException(msg);
		}

		return new ServerCountry(code, mCountryValues.get(code));
	}
}
