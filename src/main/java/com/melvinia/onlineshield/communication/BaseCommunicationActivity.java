/*
 * Creates a RequestManager bound to CommunicationService in onCreate. After that, startApiRequest
 * executes each request with the listener that mApiCommListener holds at that moment, and appends
 * the request to mRequestList.
 */
package com.melvinia.onlineshield.communication;

import android.app.Activity;
import android.os.Bundle;

import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import com.melvinia.onlineshield.main.ApiData;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity base that sends DataDroid requests through CommunicationService; the results go to
 * mApiCommListener, which the subclass sets.
 */
public abstract class BaseCommunicationActivity extends Activity {

	protected RequestManager mRequestManager;
	protected List<Request> mRequestList;
	public ApiData mApiCommListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created only here, so startApiRequest must not run before onCreate, or mRequestManager
		// is still null.
		mRequestManager = new RequestManager(this, CommunicationService.class);
		mRequestList = new ArrayList<Request>();
	}

	public void startApiRequest(Request request) {
		// The listener reference is passed at call time, so assigning mApiCommListener later does
		// not change where an already executed request reports.
		mRequestManager.execute(request, mApiCommListener);
		// Added after execute, so the list holds every request started by this activity instance;
		// nothing here removes entries.
		mRequestList.add(request);
	}
}
