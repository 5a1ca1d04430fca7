/*
 * Receives DataDroid request callbacks for the main activity and routes each finished response, by
 * request type, to a handler that updates the activity's UI, its fields or its state machine. It
 * shares state with MainActivity2: it writes the license number and license status into the
 * activity and reads the activity's pending renewed purchase. It also keeps the public IP, Wi-Fi
 * SSID and carrier name, and pushes them to the radar fragment whenever one changes. A successful
 * extend-license reply requests the license status, and a flatrate status with a pending renewed
 * purchase sends another extend-license request, so the two handlers chain.
 */
package com.melvinia.onlineshield.main;

import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import com.melvinia.onlineshield.R;
import com.melvinia.onlineshield.Utils;
import com.melvinia.onlineshield.communication.Const;
import com.melvinia.onlineshield.communication.RequestFactory;
import com.melvinia.onlineshield.communication.ServerCountry;
import com.melvinia.onlineshield.communication.api.data.LicenceStatus;
import com.melvinia.onlineshield.communication.api.data.LicenceType;
import com.melvinia.onlineshield.communication.api.data.PreparationData;

import java.util.HashMap;

public class ApiData implements RequestManager.RequestListener {
	private static final String TAG = ApiData.class.getSimpleName();
	private final MainActivity2 mActivity;
	private PreparationData mPrepData;
	private LicenceStatus mLicenseStatus;
	/**
	 * When true, onRequestFinished discards every result; the three error callbacks do not check
	 * this flag.
	 */
	private boolean ignoreEvents;
	private String mMyIp;
	/**
	 * After either setter runs, at most one of these two is non-null, because each setter clears
	 * the other.
	 */
	private String mWifiSSID, mMobileCarrier;

	public ApiData(final MainActivity2 activity) {
		mActivity = activity;
		mMyIp = null;
		mWifiSSID = null;
		mMobileCarrier = null;
	}

	/**
	 * Later finished results are dropped until registerActivity is called; connection, data and
	 * custom errors still reach their handlers.
	 */
	public void unregisterActivity() {
		ignoreEvents = true;
	}

	public void registerActivity() {
		ignoreEvents = false;
	}

	/**
	 * Dispatches on the request type; any type not listed here is ignored without a log entry.
	 */
	@Override
	public void onRequestFinished(final Request request, final Bundle resultData) {
		if (!ignoreEvents) {
			if (request.getRequestType() == RequestFactory.REQUEST_TYPE_GET_LICENSE) {
				handleGetLicenseResponse(resultData);
			} else if (request.getRequestType() == RequestFactory.REQUEST_TYPE_PREPARE_CONNECTION) {
				handlePrepareConnectionResponse(resultData);
			} else if (request.getRequestType() == RequestFactory.REQUEST_TYPE_GET_LICENSE_STATUS) {
				handleGetLicenseStatusResponse(resultData);
			} else if (request.getRequestType() == RequestFactory.REQUEST_TYPE_EXTEND_LICENSE) {
				handleExtendLicenseResponse(resultData);
			} else if (request.getRequestType() == RequestFactory.REQUEST_TYPE_GET_SERVER_ADDRESS) {
				handleGetServerAddressResponse(resultData);
			} else if (request.getRequestType() == RequestFactory.REQUEST_TYPE_GET_MY_IP) {
				handleGetMyIpResponse(resultData);
			}else if (request.getRequestType() == RequestFactory.REQUEST_TYPE_GET_SERVER_LIST) {
				handleGetServerListResponse(resultData);
			}else if(request.getRequestType() == RequestFactory.REQUEST_TYPE_GET_WINDOWS_VERSION) {
				handleGetWindowsVersionResponse(resultData);
			}
		}
	}

	/**
	 * Only a value of 1 shows the confirmation; any other value, including a missing key that
	 * Bundle.getInt reads as 0, shows the error toast.
	 */
	private void handleGetWindowsVersionResponse(final Bundle resultData) {
		final int respInt = resultData.getInt(Const.BundleExtra.WINDOWS_VERSION_RESPONSE);
		if (respInt == 1) {
			Toast.makeText(mActivity, mActivity.getString(R.string.email_sent_confirmation), Toast.LENGTH_SHORT).show();
		}
		else {
			Toast.makeText(mActivity, mActivity.getString(R.string.email_sent_error), Toast.LENGTH_SHORT).show();			
		}
	}

	private void handleGetServerListResponse(final Bundle resultData) {
		// The cast is unchecked because getSerializable returns a plain Serializable; the map goes
		// to ServerCountry.setCountryValues together with the activity.
		@SuppressWarnings("unchecked")
		final HashMap<String, String> serverList = (HashMap<String, String>) resultData.getSerializable(Const.BundleExtra.SERVER_LIST);
		ServerCountry.setCountryValues(mActivity, serverList);
	}

	/**
	 * The IP is kept so that later refreshes from updateInformation and the license status update
	 * can reuse it.
	 */
	private void handleGetMyIpResponse(final Bundle resultData) {
		mMyIp = resultData.getString(Const.BundleExtra.MY_IP_ADDRESS);
		mActivity.mRadarFragment.refreshServerInfo(mMobileCarrier, mWifiSSID, mMyIp);
	}

	private void handleGetServerAddressResponse(final Bundle resultData) {
		resultData.getString(Const.BundleExtra.SERVER_ADDRESS);
		mActivity.mPrefs.getServerCountry().getName(mActivity);
	}

	/**
	 * Replies are matched by prefix on the raw string; for example, "0;activation limit reached"
	 * shows the device-limit toast, and anything that matches none of the three prefixes is
	 * treated as success.
	 */
	private void handleExtendLicenseResponse(final Bundle resultData) {
		final String extendResponse = resultData.getString("com.sos.server.extend.license.response");
		if (extendResponse.startsWith("0;activation limit reached")) {
			Toast.makeText(mActivity, mActivity.getString(R.string.device_limit_reached), Toast.LENGTH_LONG).show();

		} else if (extendResponse.startsWith("0;main account expired")) {
			Toast.makeText(mActivity, mActivity.getString(R.string.main_account_expired), Toast.LENGTH_LONG).show();

		} else if (extendResponse.startsWith("0;serial does not exist")) {
			Toast.makeText(mActivity, mActivity.getString(R.string.invalid_serial_number), Toast.LENGTH_LONG).show();

		} else {
			// Call status update now to show purchase info
			mActivity.mRadarFragment.onUpdateString(mActivity.getString(R.string.purchase_processing_success), null);
			// On success, a fresh status request for this device follows, and its reply lands in
			// handleGetLicenseStatusResponse.
			final String uniqueId = Utils.getUniqueId(mActivity);
			final Request req = RequestFactory.getLicenseStatus(uniqueId);
			mActivity.startApiRequest(req);
		}
	}

	/**
	 * A null parcelable leaves the fragment, the menu and the activity fields untouched.
	 */
	private void handleGetLicenseStatusResponse(final Bundle resultData) {
		mLicenseStatus = resultData.getParcelable("com.sos.status.response");
		if (mActivity.mVpnService != null) {

		}
		if (mLicenseStatus != null) {
			// Update traffic quota in radar fragment
			mActivity.mRadarFragment.setTrafficLeft(mLicenseStatus.used, mLicenseStatus.quota, mLicenseStatus.getEndOfPremiumPeriod(mActivity), mMyIp);
			// Refresh options menu with premium options
			mActivity.mLicenseStatus = mLicenseStatus;
			// Rebuilds the options menu so it can use the status just stored on the activity.
			mActivity.invalidateOptionsMenu();
			// Hide or display purchase button depending on license type
			if ((mLicenseStatus.type == LicenceType.FLATRATE) || (mLicenseStatus.type == LicenceType.PREMIUM_FLATRATE)) {
				// Both flatrate types hide the purchase button; every other licence type shows it.
				mActivity.mRadarFragment.hidePurchaseButton();

			} else {
				mActivity.mRadarFragment.showPurchaseButton();
			}

			// If purchase has been renewed, send updated
			// information to server
			if ((mActivity.renewedPurchase != null) && ((mLicenseStatus.type == LicenceType.FLATRATE) || (mLicenseStatus.type == LicenceType.PREMIUM_FLATRATE))) {
				// The renewed purchase's token and SKU go out with the stored license number, and
				// the purchase is cleared at once, so the status request that follows the extend
				// reply ends the chain instead of sending it again.
				final String uniqueId = Utils.getUniqueId(mActivity);
				final Request r = RequestFactory.extendLicense(uniqueId, mActivity.mLicenseNumber, mActivity.renewedPurchase.getToken(), null, mActivity.renewedPurchase.getSku());
				mActivity.startApiRequest(r);
				mActivity.renewedPurchase = null;
			}
		}
	}

	/**
	 * A SUCCESS status posts event 5 to the activity with the whole result bundle; any other
	 * status posts event 6 with no data.
	 */
	private void handlePrepareConnectionResponse(final Bundle resultData) {
		mPrepData = resultData.getParcelable("com.sos.connection.preparation.data");
		if (mPrepData.getStatus() == PreparationData.Status.SUCCESS) {
			mActivity.postEvent(5, resultData);
		} else {
			mActivity.postEvent(6);
		}
	}

	/**
	 * The serial is stored on the activity, where handleGetLicenseStatusResponse later reads it
	 * for extend-license requests.
	 */
	private void handleGetLicenseResponse(final Bundle resultData) {
		mActivity.mLicenseNumber = resultData.getString("com.sos.serial.number");
	}

	@Override
	public void onRequestConnectionError(final Request request, final int statusCode) {
		Log.d(TAG, "onRequestConnectionError(): ");
		if (request.getRequestType() == RequestFactory.REQUEST_TYPE_PREPARE_CONNECTION) {
			mActivity.postEvent(MainActivity2.Events.PREPARATION_FAILURE);
		}
	}

	@Override
	public void onRequestDataError(final Request request) {
		Log.d(TAG, "onRequestDataError(): ");
		if (request.getRequestType() == RequestFactory.REQUEST_TYPE_PREPARE_CONNECTION) {
			mActivity.postEvent(MainActivity2.Events.PREPARATION_FAILURE);
		}
	}

	@Override
	public void onRequestCustomError(final Request request, final Bundle resultData) {
		Log.d(TAG, "onRequestCustomError(): ");
		if (request.getRequestType() == RequestFactory.REQUEST_TYPE_PREPARE_CONNECTION) {
			mActivity.postEvent(MainActivity2.Events.PREPARATION_FAILURE);
		}
	}

	/**
	 * Any of carrier, SSID or IP may be null when passed to the fragment, for example before the
	 * IP reply arrives.
	 */
	public void updateInformation() {
		mActivity.mRadarFragment.refreshServerInfo(mMobileCarrier, mWifiSSID, mMyIp);
	}

	/**
	 * Switching to Wi-Fi clears the carrier name before refreshing.
	 */
	public void setWifiName(final String wifiName) {
		mWifiSSID = wifiName;
		mMobileCarrier = null;
		updateInformation();
	}

	/**
	 * Switching to mobile clears the SSID before refreshing.
	 */
	public void setMobileCarrierName(final String carrierName) {
		mMobileCarrier = carrierName;
		mWifiSSID = null;
		updateInformation();
	}
}
