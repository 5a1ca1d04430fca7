/*
 * Runs the main VPN screen through a finite state machine that setupStateMachine builds, with the
 * states uninitialized, idle, permissions, preparing, connecting, connected, limit_exceeded and
 * no_inet_connection. The enter and transition hooks ask the system for VPN consent, request
 * certificates and a server address from the backend, build an OpenVPN profile and launch it.
 * Events come from the button and menu handlers, the consent result, OpenVPN status callbacks
 * moved onto the UI thread, and the public postEvent overloads. onStart binds the OpenVPN service,
 * whose connection posts INITIALIZED, and onResume starts license polling and creates the handler
 * and timeout callbacks that the preparing and connecting states need. The billing callbacks read
 * owned subscriptions, show the purchase dialog and send purchase tokens or serial numbers to the
 * server to extend the license.
 */
package com.melvinia.onlineshield.main;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.foxykeep.datadroid.requestmanager.Request;
import com.branorix.billing.Billing;
import com.branorix.billing.BillingListener;
import com.branorix.billing.BillingState;
import com.branorix.billing.util.IabResult;
import com.branorix.billing.util.Inventory;
import com.branorix.billing.util.Purchase;
import com.branorix.billing.util.SkuDetails;
import com.melvinia.onlineshield.PostEventRunnable;
import com.melvinia.onlineshield.R;
import com.melvinia.onlineshield.Utils;
import com.melvinia.onlineshield.communication.BaseCommunicationActivity;
import com.melvinia.onlineshield.communication.Const;
import com.melvinia.onlineshield.communication.RequestFactory;
import com.melvinia.onlineshield.communication.ServerCountry;
import com.melvinia.onlineshield.communication.api.data.Certificate;
import com.melvinia.onlineshield.communication.api.data.LicenceStatus;
import com.melvinia.onlineshield.communication.api.data.LicenceType;
import com.melvinia.onlineshield.communication.api.data.PreparationData;
import com.melvinia.onlineshield.communication.api.data.ServerAddress;
import com.melvinia.onlineshield.preferences.AppPreferences;
import com.melvinia.onlineshield.statemachine.Event;
import com.melvinia.onlineshield.statemachine.Logger;
import com.melvinia.onlineshield.statemachine.State;
import com.melvinia.onlineshield.statemachine.StateMachine;
import com.melvinia.onlineshield.statemachine.Transition;
import com.melvinia.onlineshield.ui.RadarFragment;
import com.melvinia.onlineshield.ui.dialogs.AboutDialog;
import com.melvinia.onlineshield.ui.dialogs.GetWindowsVersionDialog;
import com.melvinia.onlineshield.ui.dialogs.GuideDialog;
import com.melvinia.onlineshield.ui.dialogs.LimitExceededDialog;
import com.melvinia.onlineshield.ui.dialogs.NoConnectionDialog;
import com.melvinia.onlineshield.ui.dialogs.PurchaseDialog;
import com.melvinia.onlineshield.ui.dialogs.SerialNumberDialog;
import com.melvinia.onlineshield.ui.dialogs.ServerSelectionDialog;
import com.melvinia.onlineshield.ui.dialogs.SettingsDialog;
import com.melvinia.onlineshield.ui.view.RadarAnimatedView;

import de.blinkt.openvpn.LogWindow;
import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VPNLaunchHelper;
import de.blinkt.openvpn.core.VpnStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MainActivity2 extends BaseCommunicationActivity implements VpnStatus.StateListener
										  							, BillingListener
{
	/**
	 * Request code for the system VPN consent screen; onActivityResult only checks it after
	 * billing has declined the result.
	 */
	private static final int REQUEST_VPN_PERMISSION = 1;

	public static final String MONTH_FLATRATE_UPGRADE_SKU = "monthly_subscription";
	public static final String YEAR_FLATRATE_UPGRADE_SKU = "upgrade_to_flatrate";
	/**
	 * Order matters: mSkusDetails is filled by index from this array, and onQueryInventoryFinished
	 * checks owned purchases in this order, monthly first.
	 */
	private static final String[] avaliableSkus = {MONTH_FLATRATE_UPGRADE_SKU, YEAR_FLATRATE_UPGRADE_SKU};
	private static final String TAG = MainActivity2.class.getSimpleName();
	/**
	 * Period of the license status poll scheduled in onResume; the first poll runs with no delay.
	 */
	private static final long TRAFFIC_STATUS_UPDATE_INTERVAL = 30;	// in seconds
	/**
	 * Delay before prepFailCallback or connFailCallback checks whether the state machine is still
	 * stuck in preparing or connecting.
	 */
	private static final long VPN_CONNECTION_TIMEOUT = 60000;		// 60 sec. in milliseconds
	/**
	 * timeoutCount is incremented before the comparison, so failures 1 and 2 give 1 < 3 and 2 < 3
	 * and schedule a retry, while the third gives 3 < 3, which only shows the timeout toast.
	 */
	private static final int MAX_TIMEOUT_COUNT = 3;					// 2 reconnections max.
	/**
	 * While this is null, onStart asks the server for a license; it is also sent with the server
	 * address, license extension and Windows version requests and shown by the serial number menu
	 * item.
	 */
	protected String mLicenseNumber;
	protected RadarFragment mRadarFragment;
	public AppPreferences mPrefs;
	/**
	 * Set when the service binds and cleared on unbind; onClickedDisconnect can only stop OpenVPN
	 * while it is non-null.
	 */
	protected OpenVPNService mVpnService;
	protected Purchase mPendingPurchase;
	/**
	 * Null until the server reports a status; onPrepareOptionsMenu treats null as a non-flatrate
	 * license, and onQueryInventoryFinished stops early on null.
	 */
	public LicenceStatus mLicenseStatus;
	private StateMachine mFsm;
	private ProfileManager mProfileManager;
	/**
	 * Created in each onResume and posted on handler; when it fires it compares the current state
	 * name, so if the machine has already moved on it resets timeoutCount instead.
	 */
	private Runnable prepFailCallback;
	private Runnable connFailCallback;
	/**
	 * Created in onResume on the UI thread and used for both timeouts and the one-second retry
	 * delays, so the preparing hook must not run before the first onResume.
	 */
	private Handler handler;
	/**
	 * Counts consecutive failed attempts across both preparation and connection; it is reset in
	 * onCreate, in onResume, on a connection, and when a timeout finds the machine in some other
	 * state.
	 */
	private int timeoutCount;
	/**
	 * Set by onServerCountrySelectionChanged, then read and cleared by the CONNECTED -> IDLE
	 * transition, which connects again to the new country.
	 */
	private boolean reconnecting;
	// State machine events
	public interface Events {
		int INITIALIZED = 0;
		int OBTAIN_PERMISSIONS = 1;
		int PERMISSIONS_GRANTED = 2;
		int PERMISSIONS_DENIED = 3;
		int PREPARE_CONNECTION = 4;
		int PREPARATION_SUCCESS = 5;
		int PREPARATION_FAILURE = 6;
		int VPN_CONNECTED = 7;
		int VPN_ERROR = 8;
		int VPN_DISCONNECTED = 9;
		int LIMIT_EXCEEDED = 10;
		int PURCHASE_COMPLETED = 11;
		int NO_INET_CONNECTION = 12;
		int INET_CONNECTION_BACK = 13;
	}

	// Billing related
	private String mBase64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
	private Billing mBilling;
	/**
	 * Set by onConsumeClicked; onQueryInventoryFinished reads it to choose between consuming owned
	 * items and renewing the license, then clears it.
	 */
	private boolean consumePurchases;
	/**
	 * SKUs waiting for billing setup; onIabSetupFinished buys the first one and removes it.
	 */
	private ArrayList<String> mPendingPurchases;
	private NoConnectionDialog noConnectionDialog;
	/**
	 * Asks the next successful inventory query to open PurchaseDialog; cleared in onResume and
	 * once the dialog has been shown.
	 */
	private boolean buySequenceInitiated;
	/**
	 * Non-null only between onResume and onPause; the null check in onResume keeps a second
	 * polling thread from starting.
	 */
	private ScheduledExecutorService mScheduler;
	private SkuDetails[] mSkusDetails;
	/**
	 * The owned subscription found by the last inventory scan that did not consume.
	 */
	public Purchase renewedPurchase;


	/**
	 * The layout must be set before the radar fragment is looked up, and the state machine must
	 * exist before anything posts an event; it waits in uninitialized until the service binds.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.main_activity);

		setupStateMachine();

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setIcon(R.drawable.action_icon);

		//billing
		mBilling = new Billing(this, this, mBase64EncodedPublicKey, 1024);
		// Setup finishes asynchronously in onIabSetupFinished, which then buys a pending SKU or
		// queries the inventory.
		if (mBilling.getState() == BillingState.UNINITIALIZED)
			mBilling.startSetup();
		mPendingPurchases = new ArrayList<String>();

		mRadarFragment = (RadarFragment) getFragmentManager().findFragmentById(R.id.radar_fragment);
		mRadarFragment.setState(RadarAnimatedView.STATE_OFF, false);
    	mVpnService = null;
    	mProfileManager = ProfileManager.getInstance(this);
    	mApiCommListener = new ApiData(this);
    	mPendingPurchase = null;
		mPrefs = new AppPreferences(this);
		// Value 1 is also written on the disconnect and no-internet paths, while
		// onTransitionVpnConnected writes 2.
		mPrefs.setState(1);
		ServerCountry.restoreValuesFromPreferences(this);
		timeoutCount = 0;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Each start binds the service again; the binding posts INITIALIZED, which only the
	 * uninitialized state handles.
	 */
	@Override
	protected void onStart() {

		super.onStart();
		bindVpnService();
		
		Log.d(TAG, "onStart(): ");

		if (mLicenseNumber == null) {
			String uniqueId = Utils.getUniqueId(this);
			Request request = RequestFactory.getLicense(uniqueId);
			startApiRequest(request);
		}

		// Seeds the countries from the bundled server_list.xml so the selection dialog has entries
		// before the server's list arrives; the fresh list is still requested on every start.
		if (ServerCountry.getCountryValues().isEmpty()) {
			HashMap<String, String> serverList = Utils.getServerList(this, "server_list.xml");
			ServerCountry.setCountryValues(this, serverList);
		}
		Request request = RequestFactory.getServerList();
		startApiRequest(request);

		ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when there is no active network, so both null and
		// not-connected count as offline; the no-internet transition exists from uninitialized as
		// well, so this works before the service binds.
		NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
		if (netInfo == null || !netInfo.isConnected())
			postEvent(Events.NO_INET_CONNECTION);

		SharedPreferences sp = getSharedPreferences(Const.SharedPreferences.APP, Context.MODE_PRIVATE);
		// The guide is shown once per install; the flag is committed at once so a quick restart
		// does not show it twice.
		if (!sp.getBoolean(Const.SharedPreferences.GUIDE_SHOWN, false)) {
			GuideDialog.showDialog(getFragmentManager());
			sp.edit().putBoolean(Const.SharedPreferences.GUIDE_SHOWN, true).commit();
		}
	}

	@Override
	protected void onResume() {

		super.onResume();

		reconnecting = false;	// set to true on a server country change while connected
								// see 'onServerCountrySelectionChanged'
		buySequenceInitiated = false;

        // onPause shuts the scheduler down and nulls it, so each resume starts a new one; the task
        // runs on the scheduler's thread, not the UI thread.
        if (mScheduler == null) {
        	mScheduler = Executors.newSingleThreadScheduledExecutor();
        	mScheduler.scheduleAtFixedRate(new Runnable() {

				@Override
				public void run() {
        			String uniqueId = Utils.getUniqueId(MainActivity2.this);
					Request request = RequestFactory.getLicenseStatus(uniqueId);
					startApiRequest(request);
				}
        		
        	}, 0, TRAFFIC_STATUS_UPDATE_INTERVAL, TimeUnit.SECONDS);
        }

		if (mVpnService != null) {
			
		}
		
		Log.i("REQUEST", "Requesting my ip address");
		{
			Request request = RequestFactory.getMyIpAddress();
			startApiRequest(request);
		}

		// Registers the API listener for this activity and refreshes what it shows.
		mApiCommListener.registerActivity();
		mApiCommListener.updateInformation();

		timeoutCount = 0;

		// If the machine is still in preparing after the delay, posts PREPARATION_FAILURE, which
		// runs onTransitionPreparationError and counts one failure toward MAX_TIMEOUT_COUNT.
		prepFailCallback = new Runnable() {

			@Override
			public void run() {
				Log.d(TAG, "prep Timeout?");
				if (mFsm.getCurrentState().equals("preparing")) {
					//After 60 sec connection is stuck during preparing
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Log.i(TAG, "TimeoutCount " + timeoutCount);
							postEvent(Events.PREPARATION_FAILURE);
						}
					});
				}
				else timeoutCount = 0;
			}
		};

		// If the machine is still in connecting after the delay, posts VPN_DISCONNECTED, which in
		// that state runs onTransitionVpnConnectingFailed and its retry logic.
		connFailCallback = new Runnable() {

			@Override
			public void run() {
				Log.d(TAG, "connection Timeout?");
				if (mFsm.getCurrentState().equals("connecting")) {
					//After 60 sec connection is stuck during connecting
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Log.i(TAG, "TimeoutCount " + timeoutCount);
							postEvent(Events.VPN_DISCONNECTED);
						}
					});
				}
				else timeoutCount = 0;
			}
		};
		
		handler = new Handler();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "onPause(): ");
		// the status polling stops with the screen; onResume starts it again
		mScheduler.shutdown();
		mScheduler = null;
	}

	/**
	 * Pairs with the bind in onStart; unbinding also removes the status listeners, so updateState
	 * stops reaching this activity while it is stopped.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		Log.d(TAG, "onStop(): ");
		unbindVpnService();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy(): AJAJAJAJAJAJAJ!!! who's gonna remember my state?");
	}

	/**
	 * Builds the profile named "sos" from the server's preparation data; startVpn and
	 * onTransitionStartVpnConnection find and replace the profile by that same name.
	 */
	private VpnProfile prepareProfile(PreparationData aData) {

		VpnProfile p = new VpnProfile("sos");
		Certificate c = aData.getCertificate();

		//Construct a vpn profile object
		p.mAuthenticationType = 0;
		// ca, cert and key are passed inline
		p.mCaFilename = "[[INLINE]]" + c.ca;
		p.mClientCertFilename = "[[INLINE]]" + c.certificate;
		p.mClientKeyFilename = "[[INLINE]]" + c.key;


		ServerAddress sa = aData.getServerAddress();
		Log.e("Server ip", sa.address);
		p.mServerName = sa.address;
		p.mServerPort = sa.port;
		p.mOverrideDNS = true;

		// Cipher mode setting
		if (sa.cipher.equals("256")) {
			p.mCipher = "AES-256-CBC";
			Log.e("Cipher mode", "Connecting with AES 256");
		}

		p.mExpectTLSCert = true;	// the server must show a certificate made for a TLS server
		p.mCustomConfigOptions = "suppress-timestamps" + "\n";
		p.mCheckRemoteCN = false;


		// Connection info
		p.mConnections[0].mServerName = p.mServerName;
		p.mConnections[0].mServerPort = p.mServerPort;
		p.mConnections[0].mUseUdp = p.mUseUdp;
		p.mConnections[0].mCustomConfiguration = p.mCustomConfigOptions;
		p.mConnections[0].mUseCustomConfig = p.mUseCustomConfig;

		return p;
	}

	/**
	 * Looks the profile up by name; if it is missing, nothing is launched and connFailCallback
	 * later moves the machine out of connecting.
	 */
	private void startVpn() {

		//Grab a reference to the vpn profile
		VpnProfile p = mProfileManager.getProfileByName("sos");

		//Verify non null profile
		if (p != null) {
			//Launch vpn helper
			Log.e(TAG, "Launching vpn helper ip = " + p.mServerName);
			VPNLaunchHelper.startOpenVpn(p, this);
		}

	}

	/**
	 * BIND_AUTO_CREATE starts the service if it is not already running, and the action string
	 * selects the service's start path.
	 */
	private void bindVpnService() {

		Intent intent = new Intent(this, OpenVPNService.class);
		intent.setAction("de.blinkt.openvpn.START_SERVICE");
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

	}

	private void unbindVpnService() {

		unbindService(mConnection);
		VpnStatus.removeStateListener(this);
		VpnStatus.removeStateListener(mRadarFragment);

		mVpnService = null;
	}

	/**
	 * The binder is cast to the service's local binder, so the service has to run in this process.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

			Log.d(TAG, "onServiceConnected(): " + className.toString());

			OpenVPNService.LocalBinder binder = (OpenVPNService.LocalBinder) service;
			mVpnService = binder.getService();

			// Initial event after service was bound
			mFsm.postEvent(Events.INITIALIZED);

			VpnStatus.addStateListener(MainActivity2.this);
			VpnStatus.addStateListener(mRadarFragment);

        }

		@Override
		public void onServiceDisconnected(ComponentName className) {
        	
        }
    };

    /**
     * VpnService.prepare returns null once the user has consented, so a non-null intent sends the
     * machine to permissions and null goes straight to preparing; the retry paths also call this
     * with a null view.
     */
    public void onClickedConnect(View v) {

		Log.d(TAG, "onClickedConnect(): ");

    	// Request permissions first
    	Intent intent = VpnService.prepare(this);
    	if (intent != null) {
    		// Request permissions
    		mFsm.postEvent(Events.OBTAIN_PERMISSIONS);
    	}
    	else {
    		// We already have permissions
			mFsm.postEvent(Events.PREPARE_CONNECTION);
    	}

		invalidateOptionsMenu();
    }

    /**
     * Only asks OpenVPN to stop; the machine changes state when updateState later reports a
     * not-connected level and posts VPN_DISCONNECTED.
     */
    public void onClickedDisconnect(View v) {

		if (mVpnService != null) {
			// Stop OpenVPN
	    	if (mVpnService.getManagement() != null)
	    		mVpnService.getManagement().stopVPN();
		}

		mApiCommListener.updateInformation();

    }
	
	/**
	 * The consent answer comes back in onActivityResult as PERMISSIONS_GRANTED or
	 * PERMISSIONS_DENIED.
	 */
	private void onEnterPermissions() {

		Log.d(TAG, "onEnterPermissions(): ");
        Intent intent = VpnService.prepare(this);
        startActivityForResult(intent, REQUEST_VPN_PERMISSION);
    }
    
    private void onTransitionPermissionsGranted() {

    	Log.d(TAG, "onTransitionPermissionsGranted(): ");

		mRadarFragment.setState(RadarAnimatedView.STATE_CONNECTING, true);
    }
    
    private void onTransitionPermissionDenied() {
    	
    	mRadarFragment.setState(RadarAnimatedView.STATE_OFF, true);
		mApiCommListener.updateInformation();
    }

    private void onEnterConnectionPreparation() {

    	Log.d(TAG, "onEnterConnectionPreparation(): ");

		//setup timeout for this state, if reached without any state change post PREPARATION_FAILURE
    	handler.removeCallbacks(prepFailCallback);
    	handler.removeCallbacks(connFailCallback);
    	handler.postDelayed(prepFailCallback, VPN_CONNECTION_TIMEOUT);

		String uniqueId = Utils.getUniqueId(this);
		Request request = RequestFactory.prepareConnection(uniqueId,
				mPrefs.getServerCountry());
		startApiRequest(request);
    }

	/**
	 * Example: a first timeout raises timeoutCount from 0 to 1 and connects again after 1000 ms; a
	 * second does the same at 2, and the third leaves it at 3 and only shows the toast.
	 */
	private void onTransitionPreparationError() {

		mRadarFragment.setState(RadarAnimatedView.STATE_OFF, true);
		mApiCommListener.updateInformation();

		// Make sure VPN process dies
		onClickedDisconnect(null);

		//try dc/reconnect max 2 times, counting each failure
		if (++timeoutCount < MAX_TIMEOUT_COUNT) {
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							onClickedConnect(null);
							mRadarFragment.setState(RadarAnimatedView.STATE_CONNECTING, true);
						}
					});
				}

			}, 1000);
		}
		else
			Toast.makeText(getApplicationContext(), getString(R.string.connection_timeout), Toast.LENGTH_SHORT).show();
	}

    /**
     * The event bundle must hold a PreparationData parcel under CONNECTION_PREPARATION_DATA; the
     * preparing timeout is replaced by the connecting timeout before the profile is built.
     */
    private void onTransitionStartVpnConnection(Bundle aSatellite) {

    	Log.d(TAG, "onTransitionStartVpnConnection(): ");
		// connection/preparation of certificates succeeded; remove the timeout
    	handler.removeCallbacks(prepFailCallback);
    	handler.removeCallbacks(connFailCallback);
		//setup timeout for this state, if reached without any state change post VPN_DISCONNECTED
    	handler.postDelayed(connFailCallback, VPN_CONNECTION_TIMEOUT);

		PreparationData pd = (PreparationData) aSatellite.getParcelable(Const.BundleExtra.CONNECTION_PREPARATION_DATA);
    	Log.e("Server ip prepared", pd.getServerAddress().address);
    	
    	//Remove the old profile if needed
		VpnProfile vp = mProfileManager.getProfileByName("sos");
		// Removing the old profile first leaves a single profile named "sos" for startVpn to find.
		if (vp != null) {
			mProfileManager.removeProfile(MainActivity2.this, vp);
		}

		//Create a new profile
		vp = prepareProfile(pd);

		// Add a new VPN profile
		mProfileManager.addProfile(vp);
		// And start the VPN with that profile
		startVpn();
	}

    private void reconnectVPN() {
    	onClickedConnect(null);
	}

	/**
	 * Uses the same counter as preparation errors, so one preparation timeout followed by two
	 * connect timeouts also ends the retries.
	 */
	private void onTransitionVpnConnectingFailed() {
		
		Log.d(TAG, "onTransitionVpnConnectingFailed(): ");
		mRadarFragment.setState(RadarAnimatedView.STATE_OFF, true);
		onClickedDisconnect(null);

		//try reconnect max 2 times, counting each failure
		if (++timeoutCount < MAX_TIMEOUT_COUNT) {
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							onClickedConnect(null);
							mRadarFragment.setState(RadarAnimatedView.STATE_CONNECTING, true);
						}
					});
				}

			}, 1000);
		}
		else
			Toast.makeText(getApplicationContext(), getString(R.string.connection_timeout), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Shows the dropped-connection toast.
	 */
	private void onTransitionVpnConnectionError() {
		Log.d(TAG, "onTransitionVpnConnectingFailed(): ");
		Utils.showToastMessage(this, getString(R.string.vpn_connection_dropped));
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
		// Let billing have a turn first
        if (!mBilling.handleActivityResult(requestCode, resultCode, data) && requestCode == REQUEST_VPN_PERMISSION) {
            if (resultCode == Activity.RESULT_OK)
                mFsm.postEvent(Events.PERMISSIONS_GRANTED);
            else
                mFsm.postEvent(Events.PERMISSIONS_DENIED);
        }
    }

	/**
	 * BEGIN: StateListener interface
	 */

	// Not called on the UI thread, so events are posted to the UI thread
	@Override
	public void updateState(String state, String logmessage, int localizedResId, VpnStatus.ConnectionStatus level) {
		
		Log.d(TAG, "updateState(): " + level);
		switch (level) {
		case LEVEL_CONNECTED:
			runOnUiThread(new PostEventRunnable(mFsm, Events.VPN_CONNECTED));
			break;
		case LEVEL_NOTCONNECTED:		// fall through
		case LEVEL_AUTH_FAILED:			// fall through
		case LEVEL_NONETWORK:
			runOnUiThread(new PostEventRunnable(mFsm, Events.VPN_DISCONNECTED));
			break;
		default:
			break;
		}

	}

    /**
     * Builds every state and transition; the states' onEnter hooks and the transitions'
     * onTransition hooks call the private methods of this activity.
     */
    private void setupStateMachine() {
    	
		mFsm = new StateMachine(new Logger(TAG)) {

			@Override
			public void onTransition(State aOldState, State aNewState) {
			}
			
		};
		
		//
		// Setup the FSM and register states + transitions
		//
		
		// All states
		// UNINITIALIZED
		final State stateUninitialized = new State("uninitialized");
		mFsm.addState(stateUninitialized);
		// IDLE - Waiting for user input
		State stateIdle = new State("idle") {

			@Override
			public void onEnter(Event aEvent) {
				onEnterIdle();
			}
			
		};
		mFsm.addState(stateIdle);
		// PERMISSIONS - Waiting for user input
		State statePermissions = new State("permissions") {

			@Override
			public void onEnter(Event aEvent) {
				onEnterPermissions();
			}
			
		};
		mFsm.addState(statePermissions);
		// PREPARING - Waiting for server satellite to give back certs + config
		State statePreparing = new State("preparing") {

			@Override
			public void onEnter(Event aEvent) {
				onEnterConnectionPreparation();
			}
			
		};
		mFsm.addState(statePreparing);
		// CONNECTING
		final State stateConnecting = new State("connecting");
		mFsm.addState(stateConnecting);
		// CONNECTED
		State stateConnected = new State("connected") {

			@Override
			public void onEnter(Event aEvent) {
				onTransitionVpnConnected();
			}
			
		};
		mFsm.addState(stateConnected);

		//LIMIT EXCEEDED
		State stateLimitExceeded = new State("limit_exceeded") {

			@Override
			public void onEnter(Event aEvent) {
				onEnterLimitExceeded();
			}
		};
		mFsm.addState(stateLimitExceeded);

		//NO INTERNET CONNECTIVITY
		State stateNoInet = new State("no_inet_connection") {
			@Override
			public void onEnter(Event aEvent) {
				onEnterNoInet();
			}
		};
		mFsm.addState(stateNoInet);
		
		// All transitions
		// UNINITIALIZED -> IDLE
		stateUninitialized.addTransition(new Transition(Events.INITIALIZED, stateIdle));
		// IDLE -> PREPARING
		stateIdle.addTransition(new Transition(Events.PREPARE_CONNECTION, statePreparing));
		// IDLE -> PERMISSIONS
		stateIdle.addTransition(new Transition(Events.OBTAIN_PERMISSIONS, statePermissions));
		// IDLE -> CONNECTED
		stateIdle.addTransition(new Transition(Events.VPN_CONNECTED, stateConnected));
		// * -> NO_INET_CONNECTION
		Transition toNoInet = new Transition(Events.NO_INET_CONNECTION, stateNoInet);
		stateUninitialized.addTransition(toNoInet);
		stateIdle.addTransition(toNoInet);
		stateConnected.addTransition(toNoInet);
		stateConnecting.addTransition(toNoInet);
		statePreparing.addTransition(toNoInet);
		statePermissions.addTransition(toNoInet);
		// NO_INET_CONNECTION -> IDLE
		stateNoInet.addTransition(new Transition(Events.INET_CONNECTION_BACK, stateIdle) {

			@Override
			public void onTransition(Event aEvent) {
				onInetBack();
			}

		});
		// * -> LIMIT_EXCEEDED
		Transition toLimitExceeded = new Transition(Events.LIMIT_EXCEEDED, stateLimitExceeded);
		stateIdle.addTransition(toLimitExceeded);
		stateConnected.addTransition(toLimitExceeded);
		statePreparing.addTransition(toLimitExceeded);
		// actually not transitions, just disabled user events while in this state
		stateLimitExceeded.addTransition(new Transition(Events.PREPARE_CONNECTION, stateLimitExceeded));
		stateLimitExceeded.addTransition(new Transition(Events.OBTAIN_PERMISSIONS, stateLimitExceeded));
		// LIMIT_EXCEEDED -> IDLE
		stateLimitExceeded.addTransition(new Transition(Events.PURCHASE_COMPLETED, stateIdle) {

			@Override
			public void onTransition(Event aEvent) {
				onTransitionPurchaseCompleted();
			}

		});
		// PERMISSIONS -> PREPARING
		statePermissions.addTransition(new Transition(Events.PERMISSIONS_GRANTED, statePreparing) {

			@Override
			public void onTransition(Event aEvent) {
				onTransitionPermissionsGranted();
			}

		});
		// PERMISSIONS -> IDLE
		statePermissions.addTransition(new Transition(Events.PERMISSIONS_DENIED, stateIdle) {

			@Override
			public void onTransition(Event aEvent) {
				onTransitionPermissionDenied();
			}

		});
		// PREPARING -> IDLE
		statePreparing.addTransition(new Transition(Events.PREPARATION_FAILURE, stateIdle) {

			@Override
			public void onTransition(Event aEvent) {
				onTransitionPreparationError();
			}

		});
		// PREPARING -> CONNECTING
		statePreparing.addTransition(new Transition(Events.PREPARATION_SUCCESS, stateConnecting) {

			@Override
			public void onTransition(Event aEvent) {
				onTransitionStartVpnConnection(aEvent.getSatellite());
			}

		});
		// CONNECTING -> CONNECTED
		stateConnecting.addTransition(new Transition(Events.VPN_CONNECTED, stateConnected) {

			@Override
			public void onTransition(Event aEvent) {
			}

		});
		// CONNECTING -> IDLE
		stateConnecting.addTransition(new Transition(Events.VPN_DISCONNECTED, stateIdle) {

			@Override
			public void onTransition(Event aEvent) {
				onTransitionVpnConnectingFailed();
			}

		});

		// IDLE -> IDLE (self transition)
		// Reset to the initial UI state
		stateIdle.addTransition(new Transition(Events.VPN_DISCONNECTED, stateIdle) {

			@Override
			public void onTransition(Event aEvent) {
				invalidateOptionsMenu();
				mRadarFragment.setState(RadarAnimatedView.STATE_OFF, true);
			}

		});
		// CONNECTED -> IDLE
		// Reset to the initial UI state and reconnect if needed
		stateConnected.addTransition(new Transition(Events.VPN_DISCONNECTED, stateIdle) {

			@Override
			public void onTransition(Event aEvent) {
				invalidateOptionsMenu();
				{
					Request request = RequestFactory.getMyIpAddress();
					startApiRequest(request);
				}
				mPrefs.setState(1);
				mRadarFragment.setState(RadarAnimatedView.STATE_OFF, true);


				if (reconnecting) {
					onClickedConnect(null);
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									mRadarFragment.setState(RadarAnimatedView.STATE_CONNECTING, true);
								}
							});
						}

					}, 1000);
					reconnecting = false;
				}
			}

		});
		// CONNECTED -> CONNECTED
		// Refresh the connected UI on a repeated connected event
		stateConnected.addTransition(new Transition(Events.VPN_CONNECTED, stateConnected) {

			@Override
			public void onTransition(Event aEvent) {
				onTransitionVpnConnected();
			}

		});

		// Make sure to do this last!!!
		mFsm.setInitialState(stateUninitialized);
		mFsm.start();
	}

    /**
	 * END: FSM and related callbacks
	 */

	private void onTransitionPurchaseCompleted() {

		String uniqueId = Utils.getUniqueId(this);
		Request request = RequestFactory.getLicenseStatus(uniqueId);
		startApiRequest(request);
	}

    private void onInetBack() {

		if (noConnectionDialog != null)
    		noConnectionDialog.dismiss();
	}

	/**
	 * Also reached from dispatchTouchEvent and onPrepareOptionsMenu, so repeated calls open the
	 * dialog only when none is visible.
	 */
	private void onEnterNoInet() {

		if (noConnectionDialog == null || !noConnectionDialog.isVisible())
			noConnectionDialog = NoConnectionDialog.showDialog(getFragmentManager());

		mPrefs.setState(1);
		mRadarFragment.onUpdateString(getString(R.string.no_internet_connection), null);
		mRadarFragment.clearSecondaryText();
	}

	/**
	 * While the machine is in no_inet_connection and the dialog is not attached, touches are
	 * swallowed, returning false, and the dialog is shown again instead.
	 */
	@Override
    public boolean dispatchTouchEvent(MotionEvent aEvent) {

    	boolean ret = false;

    	if (shouldDisplayNoInetDialog())
    		onEnterNoInet();
    	else
    		ret = super.dispatchTouchEvent(aEvent);

		return ret;
	}
    
    public boolean shouldDisplayNoInetDialog() {
    	
    	return mFsm.getCurrentState().equals("no_inet_connection") 
    			&& (noConnectionDialog == null || !noConnectionDialog.isAdded());
    }

    /**
     * Stops OpenVPN because limit_exceeded can be entered from connected and preparing.
     */
    private void onEnterLimitExceeded() {

		mRadarFragment.setState(RadarAnimatedView.STATE_OFF, true);
		onClickedDisconnect(null); // make sure openvpn is down
		LimitExceededDialog.showDialog(getFragmentManager());
	}

	private void onEnterIdle() {
		invalidateOptionsMenu();	// the idle menu, also after a failed try or without internet
		if (mVpnService != null) {


		}
	}

	/**
	 * Runs both on entering connected and on the connected self-transition; it clears both
	 * timeouts so neither fires after a successful connect.
	 */
	private void onTransitionVpnConnected() {
		
		// Make sure to clean this on disconnect
		handler.removeCallbacks(prepFailCallback);
    	handler.removeCallbacks(connFailCallback);
		timeoutCount = 0;	// a new failure gets its retries again
		
		invalidateOptionsMenu();
        
		{
			Request request = RequestFactory.getMyIpAddress();
			startApiRequest(request);
		}

		mRadarFragment.onVPNConnected();

		// Cancels the app's notification with Const.NOTIFICATION_ID.
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(Const.NOTIFICATION_ID);

		mPrefs.setState(2);
		SharedPreferences sp = getSharedPreferences(Const.SharedPreferences.APP, Context.MODE_PRIVATE);
		if (!sp.getBoolean(Const.SharedPreferences.GET_WINDOWS_SHOWN, false)) {
			GetWindowsVersionDialog.showDialog(getFragmentManager(), R.string.dialog_get_windows_title_on_connect);
			sp.edit().putBoolean(Const.SharedPreferences.GET_WINDOWS_SHOWN, true).commit();
		}
	}

	/**
	 * A null result makes onIabPurchaseFinished skip its body; when billing is ready, the flag
	 * makes the inventory query consume every owned SKU.
	 */
	public void onConsumeClicked(View view) {

		//kaufauslösung nur für den dev

		onIabPurchaseFinished(null, null);

		if (mBilling.getState() == BillingState.UNINITIALIZED)
			mBilling.startSetup();
		else {
			consumePurchases = true;
			mBilling.queryInventory(avaliableSkus);
		}
	}

	public void postEvent(int evt) {
		mFsm.postEvent(evt);
	}

	public void postEvent(int evt, Bundle data) {
		mFsm.postEvent(evt, data);
	}

	public void onDebugInfoClicked(View v) {
		Intent openLogWindow = new Intent(this, LogWindow.class);	// debug log
		startActivity(openLogWindow);
	}

    /**
     * onPrepareOptionsMenu clears this menu and inflates main_menu again, so the items shown come
     * from there.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu aMenu) {
    	
    	MenuInflater inf = getMenuInflater();
    	
    	String state = mFsm.getCurrentState();
    	if (state.equals("connected"))
    		inf.inflate(R.menu.menu_connected, aMenu);
    	else if (state.equals("connecting") || state.equals("preparing"))
    		inf.inflate(R.menu.menu_connecting, aMenu);
    	else
    		inf.inflate(R.menu.main_menu, aMenu);

        return super.onCreateOptionsMenu(aMenu);
    }
    
    /**
     * Example: connected removes activate; connecting or preparing removes close, activate and
     * server location; a flatrate or premium flatrate license hides buy and serial input, while
     * any other or unknown license hides the serial number view.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu aMenu) {
    	
    	aMenu.clear();

		MenuInflater inflater;

    	String state = mFsm.getCurrentState();
    	if (!state.equals("no_inet_connection")) {
        	inflater = getMenuInflater();
    		inflater.inflate(R.menu.main_menu, aMenu);

    		if (state.equals("connected")) {
    			aMenu.removeItem(R.id.main_menu_activate_protection);
    		}
    		else {
    			aMenu.removeItem(R.id.main_menu_close_protection);

    			if (state.equals("connecting") || state.equals("preparing")) {
    				aMenu.removeItem(R.id.main_menu_activate_protection);
    				aMenu.removeItem(R.id.main_menu_location_of_shield_server);
    			}
    		}

			if (mLicenseStatus == null || (mLicenseStatus.type != LicenceType.FLATRATE
					&& mLicenseStatus.type != LicenceType.PREMIUM_FLATRATE)) {

				aMenu.removeItem(R.id.main_menu_serial_number);
			}
			else {
				MenuItem item = aMenu.findItem(R.id.main_menu_buy_item);
				if (item != null) {
					aMenu.removeItem(R.id.main_menu_buy_item);
					aMenu.removeItem(R.id.main_menu_serial_input);
				}
			}


		}
        else {
        	// In no_inet_connection the menu stays empty and the no-internet dialog is shown
        	// again.
        	onEnterNoInet();
        }

        return super.onPrepareOptionsMenu(aMenu);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = false;

		switch (item.getItemId()) {
			
			case R.id.main_menu_activate_protection:
				mRadarFragment.setState(RadarAnimatedView.STATE_CONNECTING, true);	// hint to the user who sees after pressing the
													// button for the split second while the system
													// is busy preparing the connection
				// connect command simulating a Button.onClick() callback
				onClickedConnect(null);

				result = true;
			break;
			case R.id.main_menu_close_protection:
				mRadarFragment.setState(RadarAnimatedView.STATE_OFF, true);
				// disconnect command simulating a Button.onClick() callback
				onClickedDisconnect(null);

				result = true;
			break;
			case R.id.main_menu_location_of_shield_server:
				ServerSelectionDialog.showDialog(getFragmentManager());
				result = true;
			break;
			case R.id.main_menu_settings:
				SettingsDialog.showDialog(getFragmentManager());
			break;
			case R.id.main_menu_buy_item:
				initiateBuySequence();
				result = true;
				break;
			// Shows mLicenseNumber in a dialog that can only be closed with its OK button.
			case R.id.main_menu_serial_number:
				LayoutInflater inflater = getLayoutInflater();
				View view = inflater.inflate(R.layout.dialog_serial_show, null);

				TextView tv = (TextView) view.findViewById(R.id.serial_text);

				tv.setText(mLicenseNumber);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				builder.setIcon(R.drawable.action_icon).setTitle(getString(R.string.serial_number)).setCancelable(false)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						}).setView(view);

				AlertDialog alert = builder.create();
				alert.show();
				result = true;
				break;
			case R.id.main_menu_serial_input:
				SerialNumberDialog.showDialog(getFragmentManager());
				result = true;
				break;
			case R.id.main_menu_get_windows:
				GetWindowsVersionDialog.showDialog(getFragmentManager(), R.string.dialog_get_windows_title);
				result = true;
				break;
			case R.id.main_menu_help_center:
				Utils.launchWebBrowser(this, getString(R.string.help_center_url));
				result = true;
				break;
			case R.id.main_menu_about:
				AboutDialog.showDialog(getFragmentManager());
				result = true;
				break;
		}

		return result;
	}

	/**
	 * Uninitialized billing starts setup, which then queries the inventory; ready billing queries
	 * right away. Either way onQueryInventoryFinished opens the dialog, and in any other billing
	 * state the flag stays set for the next successful query.
	 */
	public void initiateBuySequence() {

		buySequenceInitiated = true;

		if (mBilling.getState() == BillingState.UNINITIALIZED)
			mBilling.startSetup();
		else if (mBilling.getState() == BillingState.READY)
			mBilling.queryInventory(avaliableSkus);
	}
	
	/**
	 * When connected, the disconnect sets off the reconnect in the CONNECTED -> IDLE transition; a
	 * server address request for the new country is sent in either case.
	 */
	public void onServerCountrySelectionChanged() {
		
		if (mFsm.getCurrentState().equals("connected")) {
			reconnecting = true;
			onClickedDisconnect(null);
		}

		Request request = RequestFactory.getServerAddress(mLicenseNumber, mPrefs.getServerCountry().getCode());
		mRequestManager.execute(request, mApiCommListener);
		mRequestList.add(request);
	}

	/**
	 * A queued SKU is bought before the inventory is queried; on failure nothing is retried.
	 */
	@Override
	public void onIabSetupFinished(IabResult result) {

		if (result.isSuccess()) {
			if (!mPendingPurchases.isEmpty()) {
				mBilling.purshaseItem(this, mPendingPurchases.get(0));
				mPendingPurchases.remove(0);
			}
			else mBilling.queryInventory(avaliableSkus);
		} else {
			// handle failure to setup billing
			Log.e("BILLING", "onIabSetupFinished: something went wrong");
		}
	}

	public void buyProduct(String sku) {
		mBilling.purshaseItem(this, sku);
	}

	/**
	 * Without consumePurchases, the first owned SKU in array order becomes renewedPurchase; an
	 * unknown license stops the scan, and a license other than FLATRATE sends that purchase's
	 * token to extend it. With FLATRATE, the scan goes on to the next SKU.
	 */
	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

		if (result.isSuccess()) {
			if (buySequenceInitiated) {

				// mSkusDetails uses the same indexes as avaliableSkus, so PurchaseDialog receives
				// monthly first and yearly second.
				mSkusDetails = new SkuDetails[avaliableSkus.length];
				for (int i = 0; i < avaliableSkus.length; i++)
					mSkusDetails[i] = inventory.getSkuDetails(avaliableSkus[i]);

				PurchaseDialog.showDialog(getFragmentManager(), mSkusDetails);
				buySequenceInitiated = false;
			}

			// consumed in one go: billing drops a second consume while the first runs
			ArrayList<Purchase> owned = new ArrayList<Purchase>();
			for (String sku : avaliableSkus) {
				Purchase purchase = inventory.getPurchase(sku);
				if (purchase != null) {
					if (consumePurchases)
						owned.add(purchase);
					else {
						renewedPurchase = purchase;
						// license type is not known yet
						if (mLicenseStatus == null)
							return;
						if (mLicenseStatus.type != LicenceType.FLATRATE) {
							String uniqueId = Utils.getUniqueId(this);
							Request request = RequestFactory.extendLicense(uniqueId, mLicenseNumber, purchase.getToken(), null, sku);
							startApiRequest(request);
							return;
						}
					}
				}
			}
			if (!owned.isEmpty())
				mBilling.consumeItem(owned);
		} else {
			Log.e(TAG, "onQueryInventoryFinished: something went wrong");
		}

		// The early returns skip this line, but they are only reached when the flag is already
		// false.
		consumePurchases = false;
	}

	@Override
	public void onConsumeFinished(IabResult result, Purchase purchase) {
		Toast.makeText(this, "Item successfully consumed.", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onConsumeMultiFinished(List<IabResult> results, List<Purchase> purchases) {
	}

	/**
	 * Success sends the token and SKU to the server to extend the license, shows processing on the
	 * radar, and posts PURCHASE_COMPLETED, which only leaves limit_exceeded.
	 */
	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

		if (result != null && result.isSuccess()) {
			// update license on successful purchase
			String uniqueId = Utils.getUniqueId(this);
			Request request = RequestFactory.extendLicense(uniqueId, mLicenseNumber, purchase.getToken(), null, purchase.getSku());
			startApiRequest(request);
			mRadarFragment.onUpdateString(getString(R.string.processing_purchase_dialog), null);
			postEvent(Events.PURCHASE_COMPLETED);
		}
	}

	/**
	 * Extends the license with a serial number alone, so the purchase token and SKU are null.
	 */
	public void sendInputSerialExtendRequest(String serialNumber) {
		String uniqueId = Utils.getUniqueId(this);
		Request request = RequestFactory.extendLicense(uniqueId, mLicenseNumber, null, serialNumber, null);
		startApiRequest(request);
	}

	/**
	 * Sends the e-mail, the subscription choice and the license number with the device id.
	 */
	public void sendGetWindowsRequest(String email, boolean sub) {
		String uniqueId = Utils.getUniqueId(this);
		Request request = RequestFactory.getWindowsVersion(uniqueId, email, sub, mLicenseNumber);
		startApiRequest(request);
	}
}
