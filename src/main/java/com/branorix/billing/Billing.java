/*
 * Wraps an in-app billing helper in a small state machine so that setup, inventory queries,
 * purchases and consumption each run from their own state. Public methods only post events, and
 * the state an event leads to runs the matching helper call from its onEntry hook. The helper's
 * callback then posts a finish event that leads back to Ready before the result is passed to the
 * listener. The machine is built and started in the constructor in Uninitialized, and only Ready
 * has transitions for query, purchase and consume, so setup has to succeed first.
 */
package com.branorix.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.branorix.billing.events.BillingEvent;
import com.branorix.billing.events.EventConsumePurchase;
import com.branorix.billing.events.EventStartPurshase;
import com.branorix.billing.statemachine.Event;
import com.branorix.billing.statemachine.State;
import com.branorix.billing.statemachine.StateMachine;
import com.branorix.billing.statemachine.StateMachineLogger;
import com.branorix.billing.statemachine.Transition;
import com.branorix.billing.util.IabHelper;
import com.branorix.billing.util.IabResult;
import com.branorix.billing.util.Inventory;
import com.branorix.billing.util.Purchase;

import java.util.ArrayList;
import java.util.List;

public class Billing {
	
	private static final String TAG = Billing.class.getSimpleName();

	// The helper object
	private IabHelper mHelper;

	/**
	 * Request code given to every purchase flow; it is set after the machine starts, which works
	 * because it is read only when a purchase event is posted.
	 */
	private Integer mRequestCode;
	
	/**
	 * Optional receiver of results; every callback checks it for null before use, so it may be
	 * left unset.
	 */
	BillingListener mListener;
	private Context mContext;
	
	private StateMachine mFsm;
	
	/**
	 * Creates new instance of the billing object.
	 * 
	 * @param context A context to work in.
	 * @param listener A listener {@link BillingListener}.
	 * @param base64EncodedPublicKey The key.
	 * @param requestCode Request code for activity.
	 */
	public Billing(Context context, BillingListener listener, String base64EncodedPublicKey, int requestCode) {
		mContext = context;
		mListener = listener;
		mHelper = new IabHelper(mContext, base64EncodedPublicKey);
		mFsm = new StateMachine();
		
		// The helper and machine must exist before this call, which registers all states and
		// starts the machine in Uninitialized.
		createStateMachine();
		mRequestCode = requestCode;
	}
	
	/**
	 * Start setup.
	 */
	public void startSetup() {
		// Moves Uninitialized to Setup; a failed setup returns the machine to Uninitialized, where
		// this event is accepted again.
		mFsm.postEvent(BillingEvent.START_SETUP);
	}
	
	/**
	 * Start inventory query. Get all available purchases for given skus.
	 * @param skus A sequence of skues to query for.
	 */
	public void queryInventory(String[] skus) {
		// SKUs are copied into a Bundle list under "more_skus", the key onEnteredQueryInventory
		// reads back; for example {"a", "b"} becomes [a, b].
		Bundle b = new Bundle();
		ArrayList<String> list = new ArrayList<String>();
		
		for (String sku : skus) {
			list.add(sku);
		}
		b.putStringArrayList("more_skus", list);
		mFsm.postEvent(new Event(BillingEvent.QUERY_INVENTORY, b));
	}
	
	/**
	 * Start purchase flow. Proceed the given sku.
	 */
	public void purshaseItem(Activity activity, String sku) {
		// The activity, SKU and request code travel inside the event because onEnteredPurchase
		// needs them when the Purchase state is entered.
		mFsm.postEvent(new EventStartPurshase(BillingEvent.PURSHASE, activity, sku, mRequestCode));
    }

	/**
	 * Consume the given purchase.
	 */
	public void consumeItem(Purchase p) {
		mFsm.postEvent(new EventConsumePurchase(BillingEvent.CONSUME, p));
	}

	/**
	 * Consume the given purchases.
	 */
	public void consumeItem(List<Purchase> purchases) {
		// A single purchase takes the one-item consume path in onEnteredConsume, a list of two or
		// more takes the multi path, and an empty list makes that entry throw.
		mFsm.postEvent(new EventConsumePurchase(BillingEvent.CONSUME, purchases));
	}
	
	/**
	 * Convinience method to pass the result to util.IabHelper
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Passes the activity result to the helper unchanged and returns its answer; the purchase
		// flow was launched with mRequestCode.
		return mHelper.handleActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Get current state of the billing module.
	 */
	public BillingState getState() {
		// Each State carries its BillingState as its tag, set in createStateMachine, which is what
		// this cast relies on.
		return (BillingState) mFsm.getCurrentState().getTag();
	}

	/**
	 * The anonymous helper callbacks only forward to private methods of this class, so the finish
	 * logic sits in one place per operation.
	 */
	private IabHelper.OnIabSetupFinishedListener mSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
		public void onIabSetupFinished(IabResult result) {
			Billing.this.onIabSetupFinished(result);
		}
	};
	
	private void onIabSetupFinished(IabResult result) {
		// Success leads Setup to Ready, failure leads back to Uninitialized; the listener gets the
		// result in both cases.
		if (result.isSuccess()) {
			mFsm.postEvent(BillingEvent.SETUP_SUCCESS);
		} else {
			mFsm.postEvent(BillingEvent.SETUP_FAILURE);
		}
		
		if (mListener != null) {
			mListener.onIabSetupFinished(result);
		}
	}
	
	private final IabHelper.QueryInventoryFinishedListener mQueryInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Billing.this.onQueryInventoryFinished(result, inventory);
		}
	};
	
	private void onQueryInventoryFinished(IabResult result, Inventory inventory) {
		Log.d(TAG, "onQueryInventoryFinished(): " + result.isSuccess());
		// Posted whether or not the query succeeded, so Query always has its way back to Ready and
		// the success flag is only logged.
		mFsm.postEvent(BillingEvent.QUERY_INVENTORY_FINISHED);
		
		if (mListener != null) {
			mListener.onQueryInventoryFinished(result, inventory);
		}
	}
	
	private final IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
	    public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
	    {
	        Billing.this.onIabPurchaseFinished(result, purchase);        
	    }
	};	

	private final IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			// The helper passes the purchase before the result; the order is swapped here to match
			// onConsumeFinished and the listener.
			Billing.this.onConsumeFinished(result, purchase);
		}
	};
	
	private final IabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {
		
		@Override
		public void onConsumeMultiFinished(List<Purchase> purchases,
				List<IabResult> results) {
			
			// Results and purchases are swapped into the order the listener interface uses.
			Billing.this.onConsumeMultiFinished(results, purchases);
		}
	};
	
	private void onConsumeFinished(IabResult result, Purchase purchase) {
		Log.d(TAG, "onConsumeFinished(): " + result.isSuccess());
		// Single and multi consumption both post CONSUME_FINISHED, the only event that leaves
		// Consume, whatever the outcome.
		mFsm.postEvent(BillingEvent.CONSUME_FINISHED);
		
		if (mListener != null) {
			mListener.onConsumeFinished(result, purchase);
		}
	}
	
	private void onConsumeMultiFinished(List<IabResult> results,
			List<Purchase> purchases) {
		
		Log.d(TAG, "onConsumeMultiFinished() ");
		mFsm.postEvent(BillingEvent.CONSUME_FINISHED);
		
		if (mListener != null) {
			mListener.onConsumeMultiFinished(results, purchases);
		}
	}
	
	private void onIabPurchaseFinished(IabResult result, Purchase purchase) {
		Log.d(TAG, "onIabPurchaseFinished(): " + result.isSuccess());
		// Posted regardless of success, so a cancelled or failed purchase still returns the
		// machine to Ready.
		mFsm.postEvent(BillingEvent.PURCHASE_FINISHED);
		
		if (mListener != null) {
			mListener.onIabPurchaseFinished(result, purchase);
		}
	}
	
	private void createStateMachine() {
		// States are tagged with BillingState values for getState, and every state except
		// Uninitialized has an entry hook that calls the matching onEntered method.
		mFsm.addLogger(new StateMachineLogger(TAG));
		
		// define states
		State Uninitialized = new State("Uninitialized", BillingState.UNINITIALIZED);
		State Setup = new State("Setup", BillingState.SETUP) {
			public void onEntry(Event event) {
				Billing.this.onEnteredSetup(event);
			}
		};
		// Ready state is where you are able to consume item,
		// start query inventory and start puschase.
		State Ready = new State("Ready", BillingState.READY) { 
			public void onEntry(Event event) {
				Billing.this.onEnteredReady(event);
			}
		};
		State Query = new State("Query", BillingState.QUERY) {
			public void onEntry(Event event) {
				Billing.this.onEnteredQueryInventory(event);
			}
		};
		State Purchase = new State("Purchase", BillingState.PURCHASE) {
			public void onEntry(Event event) {
				Billing.this.onEnteredPurchase(event);
			}
		};
		State Consume = new State("Consume", BillingState.CONSUME) {
			public void onEntry(Event event) {
				Billing.this.onEnteredConsume(event);
			}
		};
		
		// add transition
		Transition tStartSetup = new Transition(BillingEvent.START_SETUP, Setup);
		// Uninitialized accepts only START_SETUP.
		Uninitialized.addTransition(tStartSetup);
		mFsm.addState(Uninitialized);
		
		Transition tSetupFaild = new Transition(BillingEvent.SETUP_FAILURE, Uninitialized);
		Transition tSetupOk = new Transition(BillingEvent.SETUP_SUCCESS, Ready);
		Setup.addTransition(tSetupOk);
		Setup.addTransition(tSetupFaild);
		mFsm.addState(Setup);
		
		// Ready is the only state with transitions into Query, Purchase and Consume, and each of
		// those has a single transition back to Ready on its finish event.
		Transition tStartQuery = new Transition(BillingEvent.QUERY_INVENTORY, Query);
		Transition tStartPurshase = new Transition(BillingEvent.PURSHASE, Purchase);
		Transition tConsumeStart = new Transition(BillingEvent.CONSUME, Consume);
		Ready.addTransition(tStartQuery);
		Ready.addTransition(tStartPurshase);
		Ready.addTransition(tConsumeStart);
		mFsm.addState(Ready);
		
		Transition tQueryInventoryOk = new Transition(BillingEvent.QUERY_INVENTORY_FINISHED, Ready);
		Query.addTransition(tQueryInventoryOk);
		mFsm.addState(Query);
		
		Transition tPurshaseOk = new Transition(BillingEvent.PURCHASE_FINISHED, Ready);
		Purchase.addTransition(tPurshaseOk);
		mFsm.addState(Purchase);
		
		Transition tConsumeOk = new Transition(BillingEvent.CONSUME_FINISHED, Ready);
		Consume.addTransition(tConsumeOk);
		mFsm.addState(Consume);

		// Set before start so the machine begins in Uninitialized.
		mFsm.setInitialState(Uninitialized);
		
		// and run
		mFsm.start();
	}

	// Methods to perform the real work triggered on transition between states
	
	private void onEnteredSetup(Event event) {
		Log.d(TAG, "onEnteredSetup(): " + event.toString());
		// Setup completes later through mSetupFinishedListener, which posts SETUP_SUCCESS or
		// SETUP_FAILURE.
		mHelper.startSetup(mSetupFinishedListener);
	}
	
	private void onEnteredReady(Event event) {
		Log.d(TAG, "onEnteredReady(): " + event.toString());
	}
	
	private void onEnteredPurchase(Event event) {
		// Only purshaseItem posts PURSHASE with this event type; any other event entering Purchase
		// is rejected because it carries no activity or SKU.
		if (!(event instanceof EventStartPurshase)) {
			throw new IllegalArgumentException("Expected event of type " +
					EventStartPurshase.class.toString());
		}
		
		EventStartPurshase sp = (EventStartPurshase) event;
		mHelper.launchPurchaseFlow(
				sp.getActivity(),
				sp.getSku(),
				sp.getRequestCode(),
				mPurchaseFinishedListener);
	}
	
	private void onEnteredConsume(Event event) {
		if (!(event instanceof EventConsumePurchase)) {
			throw new IllegalArgumentException("Expected event of type " +
					EventConsumePurchase.class.toString());
			
		}
		EventConsumePurchase sp = (EventConsumePurchase) event;
		
		// Dispatch on count: one purchase uses the single consume call and listener, more than one
		// uses the multi call, and zero is rejected.
		if (sp.size() == 1) { // one item to consume
			mHelper.consumeAsync(sp.getPurchases().get(0), mConsumeFinishedListener);
		} else if (sp.size() > 1) { // multiple items to consume
			mHelper.consumeAsync(sp.getPurchases(), mConsumeMultiFinishedListener);
		} else {
			throw new IllegalArgumentException("Expected at least one Purchase object.");
		}
	}
	
	private void onEnteredQueryInventory(Event event) {
		Log.d(TAG, "onEnteredQueryInventory(): " + event.toString());
		
		Bundle b = event.getExtras();
		// The SKU list comes from the Bundle built in queryInventory; the helper's callback later
		// posts QUERY_INVENTORY_FINISHED.
		mHelper.queryInventoryAsync(true, b.getStringArrayList("more_skus"), mQueryInventoryListener);
	}
}
