package com.melvinia.onlineshield.ui;

import android.app.Fragment;

/**
 * Both callbacks receive the fragment that raised the event.
 */
public interface OnStateChangedListener {

    /**
     * Called when the animation has been started
     *
     * @param animationFragment
     */
    public void onStart(Fragment animationFragment);

    /**
     * Called when the connection process has been canceled
     *
     * @param source
     */
    public void onCancel(Fragment source);

}
