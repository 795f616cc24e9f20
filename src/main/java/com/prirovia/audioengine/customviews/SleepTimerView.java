/*
 * A sleep-timer picker with seven choice rows, each a button, a label and a check image, plus a
 * cancel button, all from an inflated layout. One shared click handler maps the tapped button to a
 * Constants.SLEEP_TIMER value, shows only that row's check, saves the value through
 * UserDefaults.INSTANCE and passes it to sleepTimerListener. Cancel calls dismissSleepTimerView
 * instead and saves nothing. The view lists and the metric row are filled only by the (Context,
 * AttributeSet) constructor. onMeasure sizes and colors all text once, based on the measured
 * height of the off row.
 */
package com.prirovia.audioengine.customviews;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.percent.PercentRelativeLayout;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirovia.audioengine.Constants;
import com.prirovia.audioengine.R;
import com.prirovia.audioengine.UserDefaults;

import java.util.ArrayList;

public class SleepTimerView extends PercentRelativeLayout {

    public interface SleepTimerListener {
        void onSleepTimerChosen(Constants.SLEEP_TIMER sleepTimerValue);
        void dismissSleepTimerView();
    }

    /**
     * The off row, read only for its height in onMeasure.
     */
    PercentRelativeLayout metricView;
    /**
     * Indexed by SLEEP_TIMER ordinal, so its order must match that enum.
     */
    ArrayList<ImageView> checkImages = new ArrayList<>();
    ArrayList<TextView> textViews = new ArrayList<>();
    TextView cancelText, titleText;
    /**
     * Must be set before any button is tapped, because every click path calls it.
     */
    public SleepTimerListener sleepTimerListener;
    /**
     * Zero means the text has not been sized yet; onMeasure keeps trying until it computes a
     * nonzero value.
     */
    int textHeight;

    public SleepTimerView(Context context) {
        super(context);
    }

    public SleepTimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.sleep_timer_segment, this, true);

        metricView = (PercentRelativeLayout) findViewById(R.id.off);
        Button offButton = (Button) findViewById(R.id.offButton);
        Button fiveButton = (Button) findViewById(R.id.fiveButton);
        Button tenButton = (Button) findViewById(R.id.tenButton);
        Button fifteenButton = (Button) findViewById(R.id.fifteenButton);
        Button thirtyButton = (Button) findViewById(R.id.thirtyButton);
        Button fortyFiveButton = (Button) findViewById(R.id.fortyFiveButton);
        Button hourButton = (Button) findViewById(R.id.hourButton);
        Button cancelButton = (Button) findViewById(R.id.cancelButton);

        ImageView offCheckImage = (ImageView) findViewById(R.id.offCheckImage);
        ImageView fiveCheckImage = (ImageView) findViewById(R.id.fiveCheckImage);
        ImageView tenCheckImage = (ImageView) findViewById(R.id.tenCheckImage);
        ImageView fifteenCheckImage = (ImageView) findViewById(R.id.fifteenCheckImage);
        ImageView thirtyCheckImage = (ImageView) findViewById(R.id.thirtyCheckImage);
        ImageView fortyFiveCheckImage = (ImageView) findViewById(R.id.fortyFiveCheckImage);
        ImageView hourCheckImage = (ImageView) findViewById(R.id.hourCheckImage);

        // The order matches checkImages below: off, five, ten, fifteen, thirty, forty-five, hour.
        textViews.add((TextView) findViewById(R.id.offText));
        textViews.add((TextView) findViewById(R.id.fiveText));
        textViews.add((TextView) findViewById(R.id.tenText));
        textViews.add((TextView) findViewById(R.id.fifteenText));
        textViews.add((TextView) findViewById(R.id.thirtyText));
        textViews.add((TextView) findViewById(R.id.fortyFiveText));
        textViews.add((TextView) findViewById(R.id.hourText));
        cancelText = (TextView) findViewById(R.id.cancelText);
        titleText = (TextView) findViewById(R.id.title);

        checkImages.add(offCheckImage);
        checkImages.add(fiveCheckImage);
        checkImages.add(tenCheckImage);
        checkImages.add(fifteenCheckImage);
        checkImages.add(thirtyCheckImage);
        checkImages.add(fortyFiveCheckImage);
        checkImages.add(hourCheckImage);

        // The button locals are captured, so each comparison checks identity against the views
        // from this inflation.
        OnClickListener listener = new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Stays off for a view that matches no button.
                    Constants.SLEEP_TIMER sleepTimerValue = Constants.SLEEP_TIMER.SLEEPTIMER_OFF;
                    if(view == offButton) {
                        sleepTimerValue = Constants.SLEEP_TIMER.SLEEPTIMER_OFF;
                    }
                    else if(view == fiveButton) {
                        sleepTimerValue = Constants.SLEEP_TIMER.SLEEPTIMER_5MINUTES;
                    }
                    else if(view == tenButton) {
                        sleepTimerValue = Constants.SLEEP_TIMER.SLEEPTIMER_10MINUTES;
                    }
                    else if(view == fifteenButton) {
                        sleepTimerValue = Constants.SLEEP_TIMER.SLEEPTIMER_15MINUTES;
                    }
                    else if(view == thirtyButton) {
                        sleepTimerValue = Constants.SLEEP_TIMER.SLEEPTIMER_30MINUTES;
                    }
                    else if(view == fortyFiveButton) {
                        sleepTimerValue = Constants.SLEEP_TIMER.SLEEPTIMER_45MINUTES;
                    }
                    else if(view == hourButton) {
                        sleepTimerValue = Constants.SLEEP_TIMER.SLEEPTIMER_ONEHOUR;
                    }
                    else if(view == cancelButton) {
                        // Cancel returns before the check marks, the saved value or the chosen
                        // callback are touched.
                        sleepTimerListener.dismissSleepTimerView();
                        return;
                    }
                    // The check marks are updated first, then the value is saved, then the
                    // listener is told, so the listener finds the view and the stored value
                    // already in agreement.
                    setCheckBoxVisibilities(sleepTimerValue);
                    UserDefaults.INSTANCE.setSleepTimerValue(sleepTimerValue);
                    sleepTimerListener.onSleepTimerChosen(sleepTimerValue);
                }
            }
        ;

        offButton.setOnClickListener(listener);
        fiveButton.setOnClickListener(listener);
        tenButton.setOnClickListener(listener);
        fifteenButton.setOnClickListener(listener);
        thirtyButton.setOnClickListener(listener);
        fortyFiveButton.setOnClickListener(listener);
        hourButton.setOnClickListener(listener);
        cancelButton.setOnClickListener(listener);
    }

    public SleepTimerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Hides every check, then shows the one at value.ordinal(). An ordinal above 6 throws
     * IndexOutOfBoundsException, since the list holds seven images. The mapping is right only
     * while Constants.SLEEP_TIMER declares its constants in the order in which checkImages was
     * filled.
     */
    public void setCheckBoxVisibilities(Constants.SLEEP_TIMER value) {
        for(ImageView image : checkImages) {
            image.setVisibility(View.GONE);
        }
        checkImages.get(value.ordinal()).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Sizing happens on the first measure that gives a nonzero result. While metricView still
        // reports a height of 0, 0.4 * 0 leaves textHeight at 0, and the next measure tries again.
        if(textHeight == 0) {
            // For example, a 50 px off row gives 20 px option labels.
            textHeight = (int) (0.4 * metricView.getHeight());
            for (TextView textView : textViews) {
                textView.setTypeface(textView.getTypeface(), Typeface.NORMAL);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textHeight);
                textView.setTextColor(Color.parseColor("#ff000000"));
            }
            // The compound assignment casts back to int and truncates: 20 becomes 22, and 15
            // becomes 16 (from 16.5). Cancel and the title use this larger size in bold. From here
            // on textHeight is nonzero, so this block never runs again.
            textHeight *= 1.1f;
            cancelText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textHeight);
            cancelText.setTypeface(cancelText.getTypeface(), Typeface.BOLD);
            cancelText.setTextColor(Color.parseColor("#ff404040"));
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textHeight);
            titleText.setTypeface(titleText.getTypeface(), Typeface.BOLD);
            titleText.setTextColor(Color.parseColor("#ff404040"));
        }
    }
}
