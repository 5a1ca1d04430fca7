/*
 * Builds datadroid Request objects for each server call. The integer type selects the operation in
 * CommunicationService, and the parameters are stored under Const.BundleExtra keys. Types 0 to 9
 * must match that service's switch cases one for one, so a new call needs both a constant here and
 * a case there.
 */
package com.melvinia.onlineshield.communication;

import com.foxykeep.datadroid.requestmanager.Request;

/**
 * Provides requests to send to the server
 */
public final class RequestFactory {

	public static final int REQUEST_TYPE_GET_LICENSE = 0;
	public static final int REQUEST_TYPE_CREATE_CERT = 1;
	public static final int REQUEST_TYPE_GET_CERT = 2;
	public static final int REQUEST_TYPE_GET_SERVER_ADDRESS = 3;
	public static final int REQUEST_TYPE_GET_LICENSE_STATUS = 4;
	public static final int REQUEST_TYPE_PREPARE_CONNECTION = 5;
	public static final int REQUEST_TYPE_EXTEND_LICENSE = 6;
	public static final int REQUEST_TYPE_GET_MY_IP = 7;
	public static final int REQUEST_TYPE_GET_SERVER_LIST = 8;
	public static final int REQUEST_TYPE_GET_WINDOWS_VERSION = 9;
	
	/**
	 * Builds a request for the license of the given request id.
	 * @param id
	 * @return
	 */
	public static Request getLicense(String id) {
		final Request request = new Request(REQUEST_TYPE_GET_LICENSE);
		request.put(Const.BundleExtra.REQUEST_ID, id);
		// Marks the request for datadroid's memory cache; only getLicense and prepareConnection do
		// this.
		request.setMemoryCacheEnabled(true);
		return request;
	}
	
	/**
	 * Builds a request creating a certificate for the given serial number.
	 * @param serial
	 * @return
	 */
	public static Request createCertificate(String serial) {
		final Request request = new Request(REQUEST_TYPE_CREATE_CERT);
		request.put(Const.BundleExtra.SERIAL_NUMBER, serial);
		return request;
	}
	
	public static Request getCertificate(String serial) {
		final Request request = new Request(REQUEST_TYPE_GET_CERT);
		request.put(Const.BundleExtra.SERIAL_NUMBER, serial);
		return request;	
	}
	
	public static Request getServerAddress(String serial, String country) {
		// Sends both the serial and the country string under separate keys.
		final Request request = new Request(REQUEST_TYPE_GET_SERVER_ADDRESS);
		request.put(Const.BundleExtra.SERIAL_NUMBER, serial);
		request.put(Const.BundleExtra.SERVER_COUNTRY, country);
		return request;	
	}

	public static Request getLicenseStatus(String id) {
		final Request request = new Request(REQUEST_TYPE_GET_LICENSE_STATUS);
		request.put(Const.BundleExtra.REQUEST_ID, id);
		return request;
	}
	
	public static Request prepareConnection(String serial, ServerCountry country) {
		final Request request = new Request(REQUEST_TYPE_PREPARE_CONNECTION);
		// Here the serial is stored under the REQUEST_ID key. Only the country's code is sent, not
		// its display name, and a null country throws NullPointerException.
		request.put(Const.BundleExtra.REQUEST_ID, serial);
		request.put(Const.BundleExtra.SERVER_COUNTRY, country.getCode());
		request.setMemoryCacheEnabled(true);
		return request;
	}
	
	public static Request extendLicense(String reqId, String serial, String token, String input, String sku) {
		final Request request = new Request(REQUEST_TYPE_EXTEND_LICENSE);
		// Stores the request id, serial, billing token, user-entered serial and purchased SKU,
		// each under its own key.
		request.put(Const.BundleExtra.REQUEST_ID, reqId);
		request.put(Const.BundleExtra.SERIAL_NUMBER, serial);
		request.put(Const.BundleExtra.BILLING_TOKEN, token);
		request.put(Const.BundleExtra.INPUT_SERIAL, input);
		request.put(Const.BundleExtra.PURCHASE_SKU, sku);
		return request;
	}
	
	public static Request getMyIpAddress() {
		// Carries no parameters: the type alone identifies the call, as in getServerList.
		return new Request(REQUEST_TYPE_GET_MY_IP);
	}
	public static Request getServerList() {
		return new Request(REQUEST_TYPE_GET_SERVER_LIST);
	}
	
	public static Request getWindowsVersion(String reqId, String email, boolean sub, String cert) {
		final Request request = new Request(REQUEST_TYPE_GET_WINDOWS_VERSION);
		request.put(Const.BundleExtra.REQUEST_ID, reqId);
		request.put(Const.BundleExtra.EMAIL, email);
		// The newsletter flag is stored as a boolean, while the other values are strings.
		request.put(Const.BundleExtra.NEWSLETTER_SUB, sub);
		request.put(Const.BundleExtra.CERTIFICATE, cert);
		return request;
	}
}
