/*
 * Drives the main protection screen: a radar view with a draggable shield, a status bar whose
 * color and text follow the VPN state, and a scan of the local Wi-Fi subnet whose hosts are
 * plotted on the radar. Layout is fixed once in onPreDraw, which starts slide-in animations; until
 * the first of them ends, setState only records the state, and inAnimationEnded then applies it
 * through moveToConnecting, moveToConnected or moveToDisconnected. Dragging or tapping the shield
 * or radar calls MainActivity2 to connect or disconnect. VPN status lines arrive through
 * updateState, and connectivity changes arrive through a receiver registered between onResume and
 * onPause. A Wi-Fi broadcast schedules startDiscovering on mTimer, and DefaultDiscovery reports
 * each host to addHost, which records hostnames in a static list so a recreated view can redraw
 * them.
 */
package com.melvinia.onlineshield.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvinia.onlineshield.R;
import com.melvinia.onlineshield.communication.Const;
import com.melvinia.onlineshield.communication.ServerCountry;
import com.melvinia.onlineshield.exceptions.VPNOutOfCapacityException;
import com.melvinia.onlineshield.main.MainActivity2;
import com.melvinia.onlineshield.preferences.AppPreferences;
import com.melvinia.onlineshield.ui.view.RadarAnimatedView;
import com.melvinia.onlineshield.ui.view.TrafficStatusView;

import de.blinkt.openvpn.core.VpnStatus;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import network.DefaultDiscovery;
import network.Network.DiscoveryListener;
import network.Network.HostBean;
import network.Network.NetInfo;

public class RadarFragment extends Fragment implements ViewTreeObserver.OnPreDrawListener, DiscoveryListener,
		View.OnTouchListener, View.OnClickListener, VpnStatus.StateListener {

	private final static String TAG = "RadarFragment";
	/**
	 * Hostnames found by discovery, held in a static field so they outlive one fragment instance;
	 * addHost keeps duplicates out.
	 */
	private static ArrayList<String> hosts;
	/**
	 * True once discovery was scheduled for the Wi-Fi named previousWifiName. It is cleared on
	 * pause, on losing the connection and on switching to mobile, and each of these lets the next
	 * Wi-Fi broadcast scan again.
	 */
	private static boolean searchedForHosts;
	private final int ANIMATION_DURATION = 300;

	private String myIpAddress;
	private Drawable mRedShield;
	private Drawable mGreenShield;
	private Drawable mOrangeShield;
	private NetInfo net;
	private ConnectivityManager connMgr;

	/**
	 * Own address and the first and last address of its subnet as unsigned values, set by
	 * startDiscovering and handed to DefaultDiscovery.
	 */
	private long ip = 0;
	private long start = 0;
	private long end = 0;

	private DhcpInfo mDhcpInfo;
	private MainActivity2 mActivity;

	private View mView;
	private View mShieldView;

	/**
	 * Current state as one of RadarAnimatedView's STATE_ constants; setState, moveToConnecting and
	 * the click and touch handlers change it, and texts, colors and gestures all branch on it.
	 */
	private int onState;
	private Timer mTimer;
	/**
	 * Repeating bounce of the shield at the bottom, scheduled on mTimer by animateShieldBottom and
	 * cancelled whenever the shield is moved or grabbed.
	 */
	private TimerTask mBottomJumpingTask;
	private static final long IN_ANIMATION_DURATION = 1000;
	private static final long HINT_FADE_DELAY = 3000;
	private boolean isDragging;
	private boolean hintShown = false;
	/**
	 * Set when the first slide-in animation ends; until then setState moves no views.
	 */
	private boolean inAnimationEnded;
	private List<ObjectAnimator> pendingAnimations;
	private DefaultDiscovery mDiscoveryTask;
	private TimerTask mDiscoveryStartTask;
	/**
	 * Hosts whose point the radar refused; reset at every discovery start.
	 */
	private List<HostBean> hostsToAdd;
	private TrafficStatusView trafficStatusView;
	private Timer showHintTimer;
	private View hintToastView;

	private String previousWifiName;

	/**
	 * Like any setState call, this only records the state while the slide-in animation is still
	 * running.
	 */
	public void onVPNConnected() {
		this.setState(RadarAnimatedView.STATE_ON, true);
	}

	/**
	 * Runs before onCreateView, so mActivity, mTimer, connMgr and net exist before the receiver or
	 * discovery use them. The static host list is created only while still null, so later
	 * instances reuse it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mActivity = ((MainActivity2) getActivity());
		mTimer = new Timer();

		connMgr = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		net = new NetInfo(mActivity);
		if (hosts == null) {
			hosts = new ArrayList<String>();
		}

		mRedShield = getResources().getDrawable(R.drawable.red);
		mGreenShield = getResources().getDrawable(R.drawable.green);
		mOrangeShield = getResources().getDrawable(R.drawable.orange);
	}

	private void hideWarning() {
		mView.findViewById(R.id.warning).setVisibility(View.GONE);
	}

	private void showWarning() {
		mView.findViewById(R.id.warning).setVisibility(View.VISIBLE);
	}

	/**
	 * Undoes onResume: the receiver is unregistered, a pending discovery start is cancelled and a
	 * running one is stopped. Resetting searchedForHosts lets the first Wi-Fi broadcast after the
	 * next resume scan again, even on the same network.
	 */
	@Override
	public void onPause() {
		super.onPause();
		Log.e("FRAGMENT", "onPause");

		Log.i(TAG, "onPause hosts: " + hosts.size());

		mActivity.unregisterReceiver(receiver);
		((RadarAnimatedView) mView.findViewById(R.id.radar)).onPause();
		if (mDiscoveryStartTask != null)
			mDiscoveryStartTask.cancel();
		this.stopDiscovering();

		searchedForHosts = false;
	}

	/**
	 * Registers for connectivity and Wi-Fi changes until onPause. It repaints the bottom bar from
	 * onState: green for on, orange with the connecting text, and red for anything else.
	 */
	@Override
	public void onResume() {
		super.onResume();

		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		mActivity.registerReceiver(receiver, filter);

		int color;

		View bottomBar = mView.findViewById(R.id.protected_message);

		if (onState == RadarAnimatedView.STATE_ON) {
			color = R.color.bottom_green;

		} else if (onState == RadarAnimatedView.STATE_CONNECTING) {
			color = R.color.orange;

			TextView maintext = ((TextView) bottomBar.findViewById(R.id.protected_text));
			maintext.setText(this.getString(R.string.connecting));

		} else {
			color = R.color.bottom_red;
		}

		bottomBar.setBackgroundColor(getResources().getColor(color));

		mActivity.mApiCommListener.updateInformation();
		((RadarAnimatedView) mView.findViewById(R.id.radar)).onResume();
	}

	/**
	 * Reports loss or return of the internet connection to the activity. On Wi-Fi it schedules a
	 * subnet scan; on mobile it only updates the carrier name and the radar mode.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context ctxt, Intent intent) {
			final NetworkInfo ni = connMgr.getActiveNetworkInfo();
			// No active network, or one not fully connected, counts as offline.
			if (ni == null || ni.getDetailedState() != NetworkInfo.DetailedState.CONNECTED) {
				// Reset so the same wifi coming back is not skipped by the name check.
				searchedForHosts = false;
				mActivity.postEvent(MainActivity2.Events.NO_INET_CONNECTION);
				return;
			}
			mActivity.postEvent(MainActivity2.Events.INET_CONNECTION_BACK);

			int type = ni.getType();
			String ssid;
			if (type == ConnectivityManager.TYPE_WIFI) {
				// Reading Wi-Fi info fills net.ip and net.ssid, which are used below.
				net.getWifiInfo();
				myIpAddress = net.ip;

				ssid = net.ssid;
				// With no SSID nothing is scanned and searchedForHosts stays as it was.
				if (ssid != null) {
					// Skip when hosts were already searched on this same network
					if (searchedForHosts && net.ssid.equals(previousWifiName))
						return;

					WifiManager wifimanager = (WifiManager) ctxt.getSystemService(Context.WIFI_SERVICE);
					// Stored for startDiscovering, which passes it to DefaultDiscovery together
					// with the address range.
					mDhcpInfo = wifimanager.getDhcpInfo();

					previousWifiName = net.ssid;

					((RadarAnimatedView) mView.findViewById(R.id.radar)).setConnectionMobile(false);
					mActivity.mApiCommListener.setWifiName(net.ssid);
					net.getIp();

					// Discovery starts 2 s later on the timer thread. searchedForHosts is set now,
					// so the same network name arriving before then is skipped.
					mDiscoveryStartTask = new TimerTask() {
						@Override
						public void run() {
							startDiscovering();
						}
					};

					searchedForHosts = true;
					// mTimer runs the task on its own thread, so startDiscovering runs off the UI
					// thread 2000 ms from now.
					mTimer.schedule(mDiscoveryStartTask, 2000);

				}
			} else if (type == ConnectivityManager.TYPE_MOBILE) {
				// Leaving Wi-Fi clears the flag, so returning to any Wi-Fi, even the previous one,
				// scans again.
				searchedForHosts = false;
				net.getMobileInfo();
				mActivity.mApiCommListener.setMobileCarrierName(net.carrier);
				if (mView != null) {
					((RadarAnimatedView) mView.findViewById(R.id.radar)).setConnectionMobile(true);
				}
			}

		}
	};

	/**
	 * Saves whichever of carrier, SSID and IP are non-null into the license-status preferences,
	 * then writes the main and secondary status texts for the current state. With a null or blank
	 * IP the secondary text is left as it was, which moveToConnected, onTouch and onClick rely on
	 * by passing null.
	 */
	public void refreshServerInfo(String mobileCarrier, String ssid, String myIp) {
		// A detached fragment has no activity for preferences or resources.
		if (!this.isAdded()) {
			return;
		}

		SharedPreferences sp = getActivity().getSharedPreferences(Const.SharedPreferences.LICENSE_STATUS,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor e = sp.edit();

		if (mobileCarrier != null) {
			e.putString(Const.SharedPreferences.MOBILE_CARRIER, mobileCarrier);
		}
		if (ssid != null) {
			e.putString(Const.SharedPreferences.SSID, ssid);
		}
		if (myIp != null) {
			e.putString(Const.SharedPreferences.MY_IP, myIp);
		}
		e.commit();

		// Mobile only when a carrier is given and no SSID; for example a carrier with ssid null is
		// mobile, while both set counts as Wi-Fi.
		boolean isConnectionMobile = (mobileCarrier != null && ssid == null);
		String s = (myIp != null ? myIp.trim() : "");

		String country = null;
		// The server country suffix, a space and the name in parentheses, is added only when
		// country data is ready; otherwise country stays null and nothing is appended.
		if (ServerCountry.areCountriesReady()) {
			country = " (" + mActivity.mPrefs.getServerCountry().getName(mActivity) + ")";
		}

		String subString = "";
		String string = "";

		// Connecting wins over the connection type. States other than off and on leave both texts
		// empty.
		if (onState == RadarAnimatedView.STATE_CONNECTING) {
			string = getResources().getString(R.string.connecting);
		} else if (!isConnectionMobile) {
			if (onState == RadarAnimatedView.STATE_OFF) {
				string = getString(R.string.wifi_not_connected_main_text, ssid);
				subString = getString(R.string.wifi_not_connected_subtext, s);
			} else if (onState == RadarAnimatedView.STATE_ON) {
				string = getString(R.string.wifi_connected_main_text, ssid);
				subString = getString(R.string.wifi_connected_subtext, s);
				if (country != null) {
					subString += country;
				}
			}
		} else {
			if (onState == RadarAnimatedView.STATE_OFF) {
				string = getString(R.string.mobile_not_connected_main_text, mobileCarrier);
				// Mobile reuses the Wi-Fi subtext strings.
				subString = getString(R.string.wifi_not_connected_subtext, s);
			} else if (onState == RadarAnimatedView.STATE_ON) {
				string = getString(R.string.mobile_connected_main_text, mobileCarrier);
				subString = getString(R.string.wifi_connected_subtext, s);
				if (country != null) {
					subString += country;
				}
			}
		}

		TextView maintext = (TextView) mView.findViewById(R.id.protected_text);
		maintext.setText(string);

		TextView subtext = (TextView) mView.findViewById(R.id.protect_subtext);
		if (!s.equals("")) {
			subtext.setText(subString);
			subtext.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Records the new state. When adjust is true and the slide-in has finished, it cancels the
	 * bottom bounce and animates to the matching layout; otherwise inAnimationEnded replays it
	 * later.
	 */
	public void setState(int state, boolean adjust) {
		onState = state;

		// Can't mess with the positions until the in-animation has ended.
		if (adjust && inAnimationEnded) {
			if (mBottomJumpingTask != null) {
				mBottomJumpingTask.cancel();
				// purge drops the cancelled task from mTimer's queue.
				mTimer.purge();
			}

			if (onState == RadarAnimatedView.STATE_CONNECTING) {
				moveToConnecting();
			}

			else if (onState == RadarAnimatedView.STATE_ON) {
				moveToConnected();
			} else if (onState == RadarAnimatedView.STATE_OFF) {
				moveToDisconnected();
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putStringArrayList("hosts", hosts);
	}

	/**
	 * Replots every stored hostname on the new radar; unlike addHost, points the radar refuses are
	 * not queued here.
	 */
	private void updateDisplayHosts() {

		Log.i(TAG, "updateDisplaHosts: " + hosts.size());
		// Refresh the display
		final RadarAnimatedView animatedView = (RadarAnimatedView) mView.findViewById(R.id.radar);
		for (String host : hosts) {
			animatedView.addPoint(host);
		}
	}

	/**
	 * The radar starts in onState, and the pre-draw listener registered here lays out and animates
	 * the views once their sizes are known.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.radar_fragment_new, container, false);

		mView = view;
		((RadarAnimatedView) mView.findViewById(R.id.radar)).setInitialState(onState);
		mView.getViewTreeObserver().addOnPreDrawListener(this);
		mView.findViewById(R.id.shield_image).setOnTouchListener(this);
		mView.findViewById(R.id.shield_image).setOnClickListener(this);
		((RadarAnimatedView) mView.findViewById(R.id.radar)).addOnClickListener(this);
		this.trafficStatusView = (TrafficStatusView) mView.findViewById(R.id.traffic_view);
		this.mActivity = (MainActivity2) getActivity();

		if (hosts != null) {
			updateDisplayHosts();
		}

		hintShown = false;

		View purchaseButton = mView.findViewById(R.id.purchase_button);
		purchaseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.initiateBuySequence();
			}
		});

		// Replays the last VPN status line received while no view existed; the initial empty
		// status shows nothing.
		onUpdateString(lastStatus, lastLocalizedString);

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	// / MOVEMENTS HERE ////
	private void moveToConnecting() {
		if (this.isAdded()) {
			this.moveToTop();

			String code = getActivity().getSharedPreferences(AppPreferences.PREFERENCES_FILE, Context.MODE_PRIVATE)
					.getString(AppPreferences.KEY_SERVER_COUNTRY, "DE");

			TextView sectext = (TextView) mView.findViewById(R.id.protect_subtext);
			sectext.setText(this.mActivity.getString(R.string.connecting_to_country) + " "
					+ ServerCountry.fromCode(code).getName(getActivity()));

			// onState is set here as well, because onTouch calls this method directly without
			// setState.
			onState = RadarAnimatedView.STATE_CONNECTING;
			ImageView shield = (ImageView) mView.findViewById(R.id.shield_image);
			shield.setImageDrawable(this.mOrangeShield);
			View bottomBar = mView.findViewById(R.id.protected_message);

			bottomBar.setBackgroundColor(getResources().getColor(R.color.orange));

			TextView maintext = ((TextView) bottomBar.findViewById(R.id.protected_text));
			maintext.setText(this.getString(R.string.connecting));

			((RadarAnimatedView) mView.findViewById(R.id.radar)).setState(RadarAnimatedView.STATE_CONNECTING);
		}
	}

	/**
	 * Green layout: the main text is cleared and then rebuilt by refreshServerInfo from the stored
	 * carrier and SSID.
	 */
	private void moveToConnected() {
		if (this.isAdded()) {
			this.moveToTop();
			ImageView shield = (ImageView) mView.findViewById(R.id.shield_image);
			shield.setImageDrawable(this.mGreenShield);

			View bottomBar = mView.findViewById(R.id.protected_message);

			bottomBar.setBackgroundColor(getResources().getColor(R.color.bottom_green));

			TextView maintext = ((TextView) mView.findViewById(R.id.protected_text));
			maintext.setText("");

			SharedPreferences sp = getActivity().getSharedPreferences(Const.SharedPreferences.LICENSE_STATUS,
					Context.MODE_PRIVATE);

			// The IP stays null, so refreshServerInfo leaves the subtext unchanged.
			String mobile_carrier = sp.getString(Const.SharedPreferences.MOBILE_CARRIER, null);
			String ssid = sp.getString(Const.SharedPreferences.SSID, null);
			this.refreshServerInfo(mobile_carrier, ssid, null);

			((RadarAnimatedView) mView.findViewById(R.id.radar)).setState(RadarAnimatedView.STATE_ON);
		}
	}

	/**
	 * Red layout: the shield goes to the bottom, which also starts the bounce and shows the hint
	 * and the warning.
	 */
	private void moveToDisconnected() {

		if (this.isAdded()) {
			View bottomBar = mView.findViewById(R.id.protected_message);
			bottomBar.setBackgroundColor(getResources().getColor(R.color.bottom_red));

			this.moveToBottom();
			ImageView shield = (ImageView) mView.findViewById(R.id.shield_image);
			shield.setImageDrawable(mRedShield);

			((RadarAnimatedView) mView.findViewById(R.id.radar)).setState(RadarAnimatedView.STATE_OFF);
		}
	}

	public void showPurchaseButton() {
		View purchaseButton = mView.findViewById(R.id.purchase_button);
		fadeIn(purchaseButton);
	}

	public void hidePurchaseButton() {
		View purchaseButton = mView.findViewById(R.id.purchase_button);
		fadeOut(purchaseButton);
	}

	/**
	 * Runs on the first frame, when view sizes are known. It places the shield, phone, warning,
	 * subtext and purchase button, builds the slide-in animators and removes itself before
	 * starting them, so it runs only once. Returning true lets this frame draw.
	 */
	@Override
	public boolean onPreDraw() {
		mShieldView = mView.findViewById(R.id.shield_image_container);

		View progress = mView.findViewById(R.id.traffic_view);
		// Centers the shield on the top edge of the traffic view; with the traffic view at Y 900
		// and a shield 200 high, the shield's Y becomes 800.
		mShieldView.setY(progress.getY() - (mShieldView.getHeight() / 2));

		View phone = mView.findViewById(R.id.phone);
		// Scales the phone and warning to a fifth of the fragment width: with width 1080 and a
		// phone 432 px wide, desired is 216 by integer division and ratio is 0.5.
		float desired = mView.getWidth() / 5;
		float width = phone.getWidth();
		float ratio = desired / width;
		phone.setScaleX(ratio);
		phone.setScaleY(ratio);

		View warning = mView.findViewById(R.id.warning);
		warning.setScaleX(ratio);
		warning.setScaleY(ratio);

		View phoneContainer = mView.findViewById(R.id.phone_container);
		// Puts the phone container's top 1.5 of its heights above the bottom, leaving half its
		// height clear below it; moveToBottom returns it to the same Y.
		phoneContainer.setY(mView.getHeight() - phoneContainer.getHeight() * 1.5f);

		View hints = mView.findViewById(R.id.protect_subtext);
		hints.setVisibility(View.INVISIBLE);

		View purchaseButton = mView.findViewById(R.id.purchase_button);
		View radarView = mView.findViewById(R.id.radar);
		purchaseButton.setY(radarView.getHeight() - purchaseButton.getHeight());
		purchaseButton.setX(mView.getWidth() - purchaseButton.getWidth());
		// Hidden here and shown later by showPurchaseButton's fade-in.
		purchaseButton.setVisibility(View.INVISIBLE);

		computeAnimations();
		// Cleared before the animators start, so setState calls during the slide-in only record
		// the state.
		inAnimationEnded = false;
		mView.getViewTreeObserver().removeOnPreDrawListener(this);

		// All animators share one duration and start together, so the end of the first, the phone
		// container's, stands for the end of all.
		pendingAnimations.get(0).addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				inAnimationEnded();
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}
		});

		for (ObjectAnimator oa : pendingAnimations) {
			oa.start();
		}
		return true;
	}

	private void inAnimationEnded() {
		inAnimationEnded = true;
		setState(onState, true);
	}

	/**
	 * Each of the five views slides up by the same distance, the space from the phone container's
	 * top to the bottom of the fragment. With height 1800 and phone container Y 1500 the distance
	 * is 300, so a view at Y 900 starts at 1200.
	 */
	private void computeAnimations() {
		View phoneContainer = mView.findViewById(R.id.phone_container);
		View progressContainer = mView.findViewById(R.id.traffic_view);
		View shieldContainer = mView.findViewById(R.id.shield_image_container);
		View msgContainer = mView.findViewById(R.id.protected_message);
		View purchaseButton = mView.findViewById(R.id.purchase_button);

		float yH = mView.getHeight() - phoneContainer.getY();
		pendingAnimations = new LinkedList<ObjectAnimator>();
		pendingAnimations.add(getInAnimation(phoneContainer, yH));

		pendingAnimations.add(getInAnimation(progressContainer, yH));
		pendingAnimations.add(getInAnimation(msgContainer, yH));
		pendingAnimations.add(getInAnimation(shieldContainer, yH));
		pendingAnimations.add(getInAnimation(purchaseButton, yH));

	}

	/**
	 * Animates the view's Y from height below its current position back to that position over
	 * IN_ANIMATION_DURATION; the "Y" property maps to setY and getY.
	 */
	private ObjectAnimator getInAnimation(View v, float height) {
		v.clearAnimation();
		ObjectAnimator oa = ObjectAnimator.ofFloat(v, "Y", v.getY() + (height), v.getY());
		oa.setDuration(IN_ANIMATION_DURATION);
		return oa;
	}

	private void startDiscovering() {

		hostsToAdd = new LinkedList<HostBean>();
		ip = NetInfo.getUnsignedLongFromIp(net.ip);
		int shift = (32 - net.cidr);
		start = (ip >> shift << shift);
		end = (ip >> shift << shift) | ((1 << shift) - 1);
		Log.d(TAG, "Discovery started ip: " + net.ip);
		mDiscoveryTask = new DefaultDiscovery(this);
		mDiscoveryTask.setNetwork(ip, start, end, mDhcpInfo);
		mDiscoveryTask.execute();
	}

	@Override
	public void setProgress(int progress) {

	}

	/**
	 * Called by the discovery task for each host found. Results are dropped while myIpAddress is
	 * null and when the host is this device's own address. Hosts are keyed by hostname, so two
	 * addresses with the same name count as one.
	 */
	@Override
	public void addHost(HostBean hostBean) {
		if (myIpAddress != null && !myIpAddress.equals(hostBean.ipAddress)) {
			final RadarAnimatedView animatedView = (RadarAnimatedView) mView.findViewById(R.id.radar);
			// A host found again is already recorded and plotted. A new one is recorded even when
			// the radar rejects the point; rejected ones are queued in hostsToAdd.
			if (!hosts.contains(hostBean.hostname)) {
				hosts.add(hostBean.hostname);
				if (!animatedView.addPoint(hostBean.hostname)) {
					hostsToAdd.add(hostBean);
				}
			}
		}
	}

	/**
	 * Cancels the running discovery with interruption allowed; does nothing when none was started.
	 */
	@Override
	public void stopDiscovering() {
		Log.e("FRAGMENT", "stop discovering");
		if (mDiscoveryTask != null) {
			mDiscoveryTask.cancel(true);
		}

	}

	@Override
	public NetInfo getNetInfo() {
		return net;
	}

	/**
	 * Last status line and its string resource, kept so onCreateView can show them again on a new
	 * view.
	 */
	private Integer lastLocalizedString;
	private String lastStatus = "";

	/**
	 * Stores the status and, when attached, shows the localized label followed by the raw text; a
	 * label "Waiting" and s "x" give "Waiting x". Messages starting with the exiting, no-process
	 * or connected labels, and empty ones, leave the text as it was. View.post queues the update
	 * on the UI thread.
	 */
	public void onUpdateString(String s, Integer localizedString) {
        this.lastStatus = s;
        this.lastLocalizedString = localizedString;

        if (isAdded()) {
            String fullMessage;
            if (localizedString != null) {
                fullMessage = getString(lastLocalizedString) + " " + s;
            } else {
                fullMessage = lastStatus;
            }

            final TextView message = (TextView) mView.findViewById(R.id.protected_text);
            if (!fullMessage.startsWith(getString(R.string.state_exiting)) &&
                    !fullMessage.startsWith(getString(R.string.state_noprocess)) &&
                    !fullMessage.startsWith(getString(R.string.state_connected)) && !fullMessage.equals("")) {

                Log.e("STATE_STRING", fullMessage);
                message.post(new Runnable() {
                    @Override
                    public void run() {
                        message.setText(fullMessage);
                    }
                });
            }

        }
	}
	
	/**
	 * Drags the shield between a top and a bottom limit on the radar and, on release, connects,
	 * disconnects or snaps back. For a radar at Y 100 and 800 high with a shield 200 high: top =
	 * 100 + 400 - 80 = 420 and bottom = 100 + 800 - 120 = 780.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		View container = mView.findViewById(R.id.shield_image_container);
		View view = mView.findViewById(R.id.radar);
		float top = view.getY() + view.getHeight() / 2 - container.getHeight() * 0.4f;
		float bottom = view.getY() + view.getHeight() - container.getHeight() * 0.6f;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (hintToastView != null && hintToastView.isShown()) {
				if (showHintTimer != null) {
					showHintTimer.cancel();
				}
				fadeOut(hintToastView);
			}
			isDragging = true;
			if (mBottomJumpingTask != null) {
				container.clearAnimation();
				mBottomJumpingTask.cancel();
				mTimer.purge();
			}

			break;
		case MotionEvent.ACTION_MOVE:
			if (isDragging && onState != RadarAnimatedView.STATE_CONNECTING) {
				container.clearAnimation();
				float y = event.getRawY();
				// Raw screen Y minus the bar heights and half the shield keeps the shield's center
				// under the finger.
				float computedHeight = y - container.getHeight() / 2 - getTopOffset();

				if (computedHeight > bottom) {
					computedHeight = bottom;
				}
				if (computedHeight < top) {
					computedHeight = top;
				}

				container.setY(computedHeight);
				RadarAnimatedView radar = (RadarAnimatedView) view;
				// The radar's dome follows the shield's center.
				radar.setDomePosition(container.getHeight() / 2 + computedHeight);

			}
			break;
		case MotionEvent.ACTION_UP:
			// While connecting, a release does nothing and isDragging stays true.
			if (onState != RadarAnimatedView.STATE_CONNECTING) {
				isDragging = false;
				// A release below the radar's last quarter means bottom: with Y 100 and height
				// 800, mid is 700. A finger at 750 disconnects or stays off, and one at 650
				// connects or returns to the top.
				int mid = (int) view.getY() + view.getHeight() - (view.getHeight() / 4);
				if (event.getRawY() - getTopOffset() > mid) {
					if (onState == RadarAnimatedView.STATE_OFF) {
						// move back to bottom
						moveToBottom();
					} else {
						if (onState == RadarAnimatedView.STATE_CONNECTING) {
							mActivity.postEvent(MainActivity2.Events.PREPARATION_FAILURE);
							mActivity.postEvent(MainActivity2.Events.VPN_DISCONNECTED);
						} else {
							// Texts are rebuilt from the stored carrier and SSID before the state
							// changes to off.
							SharedPreferences sp = getActivity()
									.getSharedPreferences(Const.SharedPreferences.LICENSE_STATUS,
											Context.MODE_PRIVATE);

							String mobile_carrier = sp.getString(Const.SharedPreferences.MOBILE_CARRIER, null);
							String ssid = sp.getString(Const.SharedPreferences.SSID, null);
							this.refreshServerInfo(mobile_carrier, ssid, null);

							setState(RadarAnimatedView.STATE_OFF, true);
							mActivity.onClickedDisconnect(null);

						}
					}
				} else {
					if (onState == RadarAnimatedView.STATE_OFF) {
						// moveToConnecting sets onState itself before the activity is asked to
						// connect.
						moveToConnecting();
						mActivity.onClickedConnect(null);
					} else {
						moveToTop();
					}
				}
			}
		}

		// Returning false while the shield sits exactly at the bottom lets the view's own touch
		// handling run, so a tap there reaches onClick and plays one bounce.
		return container.getY() != bottom;
	}

	/**
	 * Hides any hint and animates the shield and dome to the same top limit onTouch uses. On low,
	 * medium and high density screens it also lifts the phone container to just above the radar's
	 * bottom; other densities leave the phone in place. The warning is hidden at the end.
	 */
	public void moveToTop() {
		if (this.isAdded()) {
			if (hintToastView != null && hintToastView.isShown()) {
				if (showHintTimer != null) {
					showHintTimer.cancel();
				}
				fadeOut(hintToastView);
			}

			final View container = mView.findViewById(R.id.shield_image_container);

			final RadarAnimatedView view = (RadarAnimatedView) mView.findViewById(R.id.radar);
			float top = view.getY() + view.getHeight() / 2 - container.getHeight() * 0.4f;

			ObjectAnimator positionAnimation = ObjectAnimator.ofFloat(container, "Y", container.getY(), top);
			positionAnimation.setDuration(ANIMATION_DURATION);
			positionAnimation.start();
			ObjectAnimator domePositionAnimation = ObjectAnimator.ofFloat(view, "DomePosition",
					container.getY() + container.getHeight() / 2, top + container.getHeight() / 2);
			domePositionAnimation.setDuration(ANIMATION_DURATION);
			domePositionAnimation.start();

			final ImageView phone = (ImageView) mView.findViewById(R.id.warning);
			final View phoneContainer = mView.findViewById(R.id.phone_container);
			// Target Y: radar bottom minus half the phone container, half the warning view and 30
			// px.
			final float y = view.getHeight() + view.getY() - phoneContainer.getHeight() / 2 - phone.getHeight() / 2
					- 30;

			switch (getResources().getDisplayMetrics().densityDpi) {
			case DisplayMetrics.DENSITY_MEDIUM:
			case DisplayMetrics.DENSITY_HIGH:
			case DisplayMetrics.DENSITY_LOW:
				ObjectAnimator phonePositionAnimation = ObjectAnimator.ofFloat(phoneContainer, "Y",
						phoneContainer.getY(), y);
				phonePositionAnimation.setDuration(ANIMATION_DURATION);
				phonePositionAnimation.start();
				break;
			default:
				break;
			}

			hideWarning();
		}
	}

	public void logViewInfo(View v, String name) {
		Log.e(TAG,
				name + "    X: " + v.getX() + " Y: " + v.getY() + " W: " + v.getWidth() + " H: " + v.getHeight());
	}

	/**
	 * Starts from the current alpha, so a view set to alpha 0 fades fully in; it is made visible
	 * at once while the fade runs.
	 */
	public void fadeIn(View v) {
		ObjectAnimator oa = ObjectAnimator.ofFloat(v, "Alpha", v.getAlpha(), 1);
		oa.setDuration(ANIMATION_DURATION);
		oa.start();
		v.setVisibility(View.VISIBLE);
	}

	/**
	 * The view becomes GONE only when the fade ends, so it keeps its space while fading.
	 */
	public void fadeOut(final View v) {
		ObjectAnimator oa = ObjectAnimator.ofFloat(v, "Alpha", v.getAlpha(), 0);
		oa.setDuration(ANIMATION_DURATION);
		oa.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				v.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}
		});
		oa.start();
	}

	/**
	 * Animates the shield and dome to the bottom limit and, unless the hint is already showing,
	 * schedules it to fade in above the shield after HINT_FADE_DELAY. On low, medium and high
	 * density screens it drops the phone container back to its onPreDraw position, then shows the
	 * warning.
	 */
	public void moveToBottom() {
		if (this.isAdded()) {
			final View container = mView.findViewById(R.id.shield_image_container);

			final RadarAnimatedView view = (RadarAnimatedView) mView.findViewById(R.id.radar);
			float bottom = view.getY() + view.getHeight() - container.getHeight() * 0.6f;

			animateShieldBottom(container, bottom);
			ObjectAnimator domePositionAnimation = ObjectAnimator.ofFloat(view, "DomePosition",
					container.getY() + container.getHeight() / 2, bottom + container.getHeight() / 2);
			domePositionAnimation.setDuration(ANIMATION_DURATION);
			domePositionAnimation.start();

			if (hintToastView == null || !hintToastView.isShown()) {
				final View hintView = getHintToastMessage();
				hintView.setY(bottom - hintView.getHeight());
				hintView.setX(mView.getWidth() / 2 - hintView.getWidth() / 2);
				// Each call makes a new Timer whose own thread runs the task, so the fade is
				// handed to the UI thread, and only while the fragment is still attached.
				showHintTimer = new Timer();
				showHintTimer.schedule(new TimerTask() {

					@Override
					public void run() {
						if (isAdded()) {
							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									fadeIn(hintView);
								}
							});

						}
					}
				}, HINT_FADE_DELAY);

				// Visible at alpha 0 right away, so isShown is already true and a second call
				// during the delay schedules no second hint.
				hintView.setVisibility(View.VISIBLE);
				hintView.setAlpha(0);
				hintShown = true;
			}

			final View phoneContainer = mView.findViewById(R.id.phone_container);
			final float y = mView.getHeight() - phoneContainer.getHeight() * 1.5f;

			switch (getResources().getDisplayMetrics().densityDpi) {
			case DisplayMetrics.DENSITY_MEDIUM:
			case DisplayMetrics.DENSITY_HIGH:
			case DisplayMetrics.DENSITY_LOW:
				ObjectAnimator phonePositionAnimation = ObjectAnimator.ofFloat(phoneContainer, "Y",
						phoneContainer.getY(), y);
				phonePositionAnimation.setDuration(ANIMATION_DURATION);
				phonePositionAnimation.start();
				break;
			default:
				break;
			}

			showWarning();
		}
	}

	/**
	 * Once the shield lands, any old bounce is replaced by one that starts after 1000 ms and
	 * repeats every 3000 ms. Each bounce runs for 800 ms through Y, Y-30, Y, Y-15, Y, taking Y at
	 * the moment it runs.
	 */
	private void animateShieldBottom(final View container, float bottom) {
		ObjectAnimator positionAnimation = ObjectAnimator.ofFloat(container, "Y", container.getY(), bottom);
		positionAnimation.setDuration(ANIMATION_DURATION);
		positionAnimation.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (mBottomJumpingTask != null) {
					mBottomJumpingTask.cancel();
					mTimer.purge();
				}
				mBottomJumpingTask = new TimerTask() {
					@Override
					public void run() {
						// mTimer's thread cannot animate views, so the bounce is posted to the UI
						// thread.
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ObjectAnimator oa = ObjectAnimator.ofFloat(container, "Y", container.getY(),
										container.getY() - 30, container.getY(), container.getY() - 15,
										container.getY());

								oa.setDuration(800);
								oa.start();
							}
						});
					}
				};

				mTimer.scheduleAtFixedRate(mBottomJumpingTask, 1000, 3000);
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}
		});
		positionAnimation.start();
	}

	/**
	 * Sum of the status bar height, 0 when the platform has no such dimension, and the action bar
	 * height; onTouch subtracts it from raw screen Y before comparing with view positions.
	 */
	public int getTopOffset() {
		int result = 0;
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result + getActivity().getActionBar().getHeight();
	}

	/**
	 * A tap on the radar toggles the state: off connects and on disconnects. The second check sees
	 * the state already changed by the first, so off becomes connecting and stops there, and a tap
	 * while connecting does nothing. The only other view registered here, the shield, replays one
	 * bounce at once.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.radar) {
			if (onState == RadarAnimatedView.STATE_OFF) {
				mActivity.onClickedConnect(v);
				setState(RadarAnimatedView.STATE_CONNECTING, true);
			}
			if (onState == RadarAnimatedView.STATE_ON) {
				mActivity.onClickedDisconnect(v);
				setState(RadarAnimatedView.STATE_OFF, true);
				SharedPreferences sp = getActivity().getSharedPreferences(Const.SharedPreferences.LICENSE_STATUS,
						Context.MODE_PRIVATE);

				String mobile_carrier = sp.getString(Const.SharedPreferences.MOBILE_CARRIER, null);
				String ssid = sp.getString(Const.SharedPreferences.SSID, null);
				this.refreshServerInfo(mobile_carrier, ssid, null);
			}
		} else {
			// run is called directly on this thread; it posts one bounce to the UI thread and
			// leaves the schedule unchanged.
			mBottomJumpingTask.run();
		}
	}

	/**
	 * INVISIBLE keeps the subtext's space, so the layout does not shift.
	 */
	public void clearSecondaryText() {
		TextView subtext = ((TextView) mView.findViewById(R.id.protect_subtext));
		subtext.setText("");
		subtext.setVisibility(View.INVISIBLE);
	}

	/**
	 * Passes usage and quota to the traffic view; when that throws VPNOutOfCapacityException, the
	 * activity gets LIMIT_EXCEEDED instead.
	 */
	public void setTrafficLeft(int used, int quota, String endOfPremiumPeriod, String mMyIp) {
		try {
			this.trafficStatusView.updateTrafficInfo(this.getActivity(), used, quota, endOfPremiumPeriod);
		} catch (VPNOutOfCapacityException e) {
			this.mActivity.postEvent(MainActivity2.Events.LIMIT_EXCEEDED);
		}
	}

	/**
	 * Also caches the view in hintToastView, which moveToTop, onTouch and moveToBottom check
	 * before fading it.
	 */
	public View getHintToastMessage() {
		this.hintToastView = mView.findViewById(R.id.hint_message);
		return this.hintToastView;
	}

	/**
	 * VPN state callback: lines sent while waiting for user input and messages starting with
	 * "Clear" are dropped. The rest go to onUpdateString with the resource id boxed, so the label
	 * is never null and is always put in front.
	 */
	@Override
	public void updateState(String state, String logmessage, int localizedResId, VpnStatus.ConnectionStatus level) {
        if (level != VpnStatus.ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT && !logmessage.startsWith("Clear")) {
            this.onUpdateString(logmessage, localizedResId);
        }
	}
}
