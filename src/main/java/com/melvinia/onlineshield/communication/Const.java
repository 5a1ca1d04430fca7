/*
 * Groups the string keys and fixed values shared across the app: preference file names and keys,
 * certificate file names, and Bundle keys for request parameters. The values are compile-time
 * constants, so they are inlined where used. Changing a preference string leaves data stored under
 * the old string unread.
 */
package com.melvinia.onlineshield.communication;

/**
 * Constants for communication between internal components of app. 
 */
public final class Const {
	/**
	 * Holds both preference file names and keys stored inside them. SETTINGS and COUNTRIES are
	 * opened as files, and SHOW_NOTIFICATIONS is read from SETTINGS. The class name matches
	 * android.content.SharedPreferences, so files importing both refer to this one as
	 * Const.SharedPreferences.
	 */
	public class SharedPreferences {
		public static final String APP = "com.sos.preferences.app";
		public static final String LICENSE_STATUS = "com.sos.preferences.license.status";
		public static final String LICENSE_TYPE = "com.sos.preference.license.type";
		public static final String MY_IP = "com.sos.preferences.my.ip";
		public static final String TRAFFIC_STATUS = "com.sos.preferences.traffic";
		public static final String TYPE_ = "com.sos.preference.license.type";
		public static final String COUNTRIES = "com.sos.preferences.countries";
		public static final String SSID = "com.sos.preferences.ssid";
		public static final String MOBILE_CARRIER = "com.sos.preferences.mobile.carrier";
		public static final String SHOW_NOTIFICATIONS = "com.sos.preferences.settings.show.notif";
		public static final String SETTINGS = "com.sos.preferences.settings";
		public static final String GUIDE_SHOWN = "com.sos.preferences.guide.shown";
		public static final String GET_WINDOWS_SHOWN = "com.sos.preferences.windows.shown";
	}
	/**
	 * File names for the server certificate, client certificate and client key. CERT_LOCATION
	 * starts and ends with a slash, so a name can be appended directly.
	 */
	public class Files {
		public static final String SERVER_CERT_NAME = "server.crt";
		public static final String CLIENT_CERT_NAME = "client.crt";
		public static final String CLIENT_KEY_NAME = "client.key";
		public static final String CERT_LOCATION = "/steganossos/";
	}
	/**
	 * Keys under which RequestFactory stores request parameters, along with other keys for values
	 * carried in Bundles.
	 */
	public class BundleExtra {
		public static final String MY_IP_ADDRESS = "com.sos.client.ip";
		public static final String CONNECTION_PREPARATION_DATA = "com.sos.connection.preparation.data";
		public static final String SERVER_CERT_LOCATION = "com.sos.server.cert.location";
		public static final String CLIENT_CERT_LOCATION = "com.sos.client.cert.location";
		public static final String CLIENT_KEY_LOCATION = "com.sos.client.key.location";
		public static final String SERVER_COUNTRY = "com.sos.server.country";
		public static final String STATUS_RESPONSE = "com.sos.status.response";
		public static final String WINDOWS_VERSION_RESPONSE = "com.sos.win.ver.resp";
		public static final String INPUT_SERIAL = "com.sos.client.input.serial";
		public static final String SERVER_LIST = "com.sos.client.server.list";
		
		public static final String CERT_CREATE_RESPONSE = "com.sos.cert.create.response";
		public static final String SERVER_ADDRESS = "com.sos.server.address";
		public static final String BILLING_TOKEN = "com.sos.server.token";
		public static final String EXTEND_LICENSE_RESPONSE = "com.sos.server.extend.license.response";
		public static final String EXTENDED_THROUGH_GOOGLE_PLAY = "com.sos.client.extended.through.google.play";
		public static final String REQUEST_ID = "com.sos.request.id";
		public static final String SERIAL_NUMBER = "com.sos.serial.number";
		public static final String PURCHASE_SKU = "com.sos.purchase.sku";
		public static final String CERTIFICATE = "com.sos.cert";
		public static final String EMAIL = "com.sos.email";
		public static final String NEWSLETTER_SUB = "com.sos.news.sub";
	}
	/**
	 * WifiStateReceiver uses this id for every post, so each new notification replaces the last
	 * one.
	 */
	public static final int NOTIFICATION_ID = 0;
	public static final String HELP_CENTER_URL = "http://www.google.com";
}
