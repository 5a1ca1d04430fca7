// Stand-in for DataDroid's Request: a request type and its parameters, carried to the
// RequestService inside an Intent.
package com.foxykeep.datadroid.requestmanager;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public final class Request implements Parcelable {

    public static final Parcelable.Creator<Request> CREATOR = new Parcelable.Creator<Request>() {
        @Override
        public Request createFromParcel(Parcel in) {
            Request request = new Request(in.readInt(), in.readBundle(Request.class.getClassLoader()));
            request.mMemoryCacheEnabled = in.readInt() != 0;
            return request;
        }

        @Override
        public Request[] newArray(int size) {
            return new Request[size];
        }
    };

    private final int mRequestType;
    private final Bundle mParams;
    private boolean mMemoryCacheEnabled;

    public Request(int requestType) {
        this(requestType, new Bundle());
    }

    private Request(int requestType, Bundle params) {
        mRequestType = requestType;
        mParams = params;
    }

    public int getRequestType() {
        return mRequestType;
    }

    public void put(String key, String value) {
        mParams.putString(key, value);
    }

    public void put(String key, boolean value) {
        mParams.putBoolean(key, value);
    }

    public String getString(String key) {
        return mParams.getString(key);
    }

    public boolean getBoolean(String key) {
        return mParams.getBoolean(key);
    }

    /**
     * The flag is only stored and parcelled, since this stub's RequestManager never reads it;
     * DataDroid's RequestManager keeps results in memory when it is set.
     */
    public void setMemoryCacheEnabled(boolean enabled) {
        mMemoryCacheEnabled = enabled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mRequestType);
        dest.writeBundle(mParams);
        dest.writeInt(mMemoryCacheEnabled ? 1 : 0);
    }
}
