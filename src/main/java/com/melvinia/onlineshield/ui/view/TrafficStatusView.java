/*
 * A compound view that shows how much of the traffic quota is left, as a bold "MB left" text, a
 * percentage and a progress bar. The constructor inflates the layout and restores the texts,
 * visibility and progress last written by saveViewValues, so a new instance starts from the last
 * known state. updateTrafficInfo either switches to the unlimited display or computes the
 * remaining share, fills the texts, animates the bar and turns the texts red near the limit. It
 * then persists the result. The show, hide and save helpers act only while the view is shown.
 */
package com.melvinia.onlineshield.ui.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvinia.onlineshield.R;
import com.melvinia.onlineshield.communication.Const;
import com.melvinia.onlineshield.exceptions.VPNOutOfCapacityException;

public class TrafficStatusView extends RelativeLayout {
    /**
     * Remaining percentage at or below which both texts turn red; CUTOFF_OFFSET is the level at or
     * below which updateTrafficInfo throws.
     */
    public static final int WARNING_OFFSET = 20;
    public static final int CUTOFF_OFFSET = 0;
    private static final long ANIMATION_DURATION = 500;
    /**
     * Length of the "MB" suffix that makeBoldMbValue appends, so the bold span also covers it.
     */
    private static final int MB_OFFSET = 2;

    ProgressBar progressBar;
    TextView trafficStatic;
    TextView trafficLeftPercentage;
    TextView trafficPremiumEnd;
    /**
     * Format string with one placeholder, filled with "<number>MB" by makeBoldMbValue.
     */
    private final String mbLeftText;

    public TrafficStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.traffic_view_layout, this, true);
        mbLeftText = context.getString(R.string.trafficStaticText);

        progressBar= (ProgressBar)findViewById(R.id.progress_bar);
        trafficStatic = (TextView)findViewById(R.id.trafficStaticText);
        trafficLeftPercentage = (TextView)findViewById(R.id.trafficLeftPercentage);
        trafficPremiumEnd = (TextView)findViewById(R.id.trafficPremiumEndText);

        // Reads the same five keys saveViewValues writes; on first use the texts are empty, the
        // premium line is hidden and the bar is full.
        SharedPreferences sp = context.getSharedPreferences(Const.SharedPreferences.TRAFFIC_STATUS, Context.MODE_PRIVATE);
        trafficStatic.setText(sp.getString("trafficStatic", ""));
        trafficLeftPercentage.setText(sp.getString("trafficLeftPercentage", ""));
        trafficPremiumEnd.setVisibility(sp.getInt("trafficPremiumEndVis", GONE));
        trafficPremiumEnd.setText(sp.getString("trafficPremiumEnd", ""));
        progressBar.setProgress(sp.getInt("progressBar", 100));
    }


    /**
     * Example: spent 300 of 1000 gives 70 percent left, white text and the normal drawable; spent
     * 850 gives 15, red text; spent 1000 gives 0, so the state is saved and the exception is
     * thrown.
     */
    public void updateTrafficInfo(Context context, int trafficSpent, int trafficAllowed, String premiumEndDate) throws VPNOutOfCapacityException{
        // The normal text colour, which the warning below turns red again.
        trafficStatic.setTextColor(getResources().getColor(R.color.white));
        trafficLeftPercentage.setTextColor(getResources().getColor(R.color.white));
        // -1 as allowed traffic means an unlimited (premium) account
        if (trafficAllowed == -1) {
            showPremiumStatus(context, premiumEndDate);
            saveViewValues(context);

        } else {
            hidePremiumStatus(context);

            // Remaining share, not spent share; it can go negative when spent exceeds allowed.
            int percentage = getPercentage(trafficSpent, trafficAllowed);

            setPercentages(trafficSpent, trafficAllowed, percentage);
            animateProgressBar(percentage);

            // Sets the target value at once so that saveViewValues, called right after, stores the
            // target rather than the value the animation starts from.
            progressBar.setProgress(percentage);

            if (percentage <= TrafficStatusView.WARNING_OFFSET) {
                trafficStatic.setTextColor(getResources().getColor(R.color.bottom_red));
                trafficLeftPercentage.setTextColor(getResources().getColor(R.color.bottom_red));

                if (percentage <= TrafficStatusView.CUTOFF_OFFSET) {
                    // Saved here because the throw skips the save at the end, and the zero state
                    // should still be restored next time.
                    saveViewValues(context);
                    throw new VPNOutOfCapacityException();
                }
            } else
                progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_bar));

            saveViewValues(context);
        }
    }


    /**
     * Clamps what is shown at zero when over the limit: allowed 1000 and spent 1200 give "0MB" and
     * "0% " instead of negative values.
     */
    private void setPercentages(int spent, int allowed, int percentage) {
        int trafficLeftInt = allowed - spent;

        if (percentage <= 0 || trafficLeftInt <= 0) {
            percentage = 0;
            trafficLeftInt = 0;
        }

        trafficStatic.setText(makeBoldMbValue(String.valueOf(trafficLeftInt)));
        trafficLeftPercentage.setText(percentage +"% ");
    }

    /**
     * Bolds the first occurrence of the number in the formatted text. With a format such as "%s
     * left" and "250", the result is "250MB left", and splitting on "250" gives a first part of
     * length 0. The span therefore runs from 0 to 0 + 3 + 2 = 5, covering "250MB".
     */
    private SpannableString makeBoldMbValue(String trafficLeft) {
        String resultString = String.format(mbLeftText, trafficLeft + "MB");
        String[] boldIndexArray = resultString.split(trafficLeft);

        SpannableString stringToDisplay = new SpannableString(resultString);

        if (boldIndexArray.length > 0) {
            int startOfSpan = boldIndexArray[0].length();
            // the bold span covers the number and the "MB" suffix
            int endOfSpan = startOfSpan + trafficLeft.length() + MB_OFFSET;
            StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
            stringToDisplay.setSpan(boldSpan, startOfSpan, endOfSpan, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return stringToDisplay;
    }

    /**
     * Resets the text to the raw format string; in updateTrafficInfo setPercentages replaces it
     * straight after.
     */
    private void hidePremiumStatus (Context context) {
        if (this.isShown()) {
            trafficPremiumEnd.setVisibility(GONE);
            trafficStatic.setText(context.getString(R.string.trafficStaticText));
        }
    }

    /**
     * Does nothing while the view is not shown, so updates made while hidden are not persisted;
     * commit writes synchronously.
     */
    private void saveViewValues(Context context) {
        if (this.isShown()) {
                SharedPreferences sp = context.getSharedPreferences(Const.SharedPreferences.TRAFFIC_STATUS, Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = sp.edit();
                edit.putString("trafficStatic", trafficStatic.getText().toString());
                edit.putString("trafficLeftPercentage", trafficLeftPercentage.getText().toString());
                edit.putInt("trafficPremiumEndVis", trafficPremiumEnd.getVisibility());
                edit.putString("trafficPremiumEnd", trafficPremiumEnd.getText().toString());
                edit.putInt("progressBar",  progressBar.getProgress());

                edit.commit();
        }
    }

    /**
     * The premium end date goes into the percentage field, and the bar is animated to full.
     */
    private void showPremiumStatus(Context context, String premiumEnd) {
        if (this.isShown()) {
            trafficStatic.setText(context.getString(R.string.trafficUnlimitedStaticText));

            trafficLeftPercentage.setText(premiumEnd);
            trafficPremiumEnd.setVisibility(View.VISIBLE);
            trafficPremiumEnd.setText(context.getString(R.string.trafficPremiumEnd) + " " );

            animateProgressBar(100);
            progressBar.setProgress(100);
        }
    }

    private void animateProgressBar(int percentage) {
        // Runs the bar's progress setter from its current value to the target over 500 ms.
        ObjectAnimator progressAnimation = ObjectAnimator.ofInt(progressBar, "progress", progressBar.getProgress(), percentage);
        progressAnimation.setDuration(ANIMATION_DURATION);
        progressAnimation.start();
    }

    /**
     * Example: 250 of 1000 gives 100 - 25 = 75. With max 0 the float division gives Infinity,
     * which casts to Integer.MAX_VALUE and yields a large negative result, whereas 0 of 0 gives
     * NaN, which casts to 0 and yields 100.
     */
    private int getPercentage(float len, int max) {
        return 100 - (int) (100.0f * len / max);
    }


}
