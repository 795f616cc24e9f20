/*
 * A two-part toggle with a left half and a right half, each made of a background layout, a label
 * and a button from an inflated layout. Tapping a button runs setState, which gives each half its
 * on or off GradientDrawable and its selected or deselected text color, and then reports the side
 * to a listener held through a WeakReference. The four drawables are shared state: the constructor
 * loads and tints them with Globals.appHighlightColor, setBackgroundColors recolors them, and
 * setState places them on the views. Text colors are stored as strings and parsed only in
 * setState, so setTextColors must run before the first setState call or tap.
 */
package com.prirovia.audioengine.customviews;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.percent.PercentRelativeLayout;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.prirovia.audioengine.Globals;
import com.prirovia.audioengine.R;

import java.lang.ref.WeakReference;

public class SegmentControl extends PercentRelativeLayout {

    /**
     * Which half is selected; setState treats any value other than LEFT as RIGHT.
     */
    public enum SEGMENTCONTROLSTATE {
        LEFT,
        RIGHT
    }

    public interface SegmentControlListener {
        void segmentControlClicked(SegmentControl segmentControlView, SegmentControl.SEGMENTCONTROLSTATE state);
    }

    /**
     * Held weakly, so the control does not keep its listener alive; it is null until
     * setSegmentControlListener is called, and until then taps only change the state.
     */
    WeakReference<SegmentControlListener> segmentControlListener;
    SEGMENTCONTROLSTATE state;
    /**
     * Strings in a format that Color.parseColor accepts; they are parsed again on every setState
     * call.
     */
    String textOnColor, textOffColor;
    String backgroundOnColor, backgroundOffColor;
    /**
     * Each is cast to GradientDrawable wherever it is colored, so the segment_control drawable
     * resources must be shape drawables. These are mutated copies owned by this instance, one for
     * each half and state.
     */
    Drawable leftOn, leftOff, rightOn, rightOff;

    PercentRelativeLayout leftView, rightView;
    TextView leftTextView, rightTextView;
    Button leftButton, rightButton;
    /**
     * Lets the anonymous click listeners pass this control, because inside them this refers to the
     * listener.
     */
    final SegmentControl segmentControl = this;

    public SegmentControl(Context context) {
        super(context);
    }

    /**
     * Only this constructor inflates the layout, loads the drawables and wires the taps; the other
     * two leave every view and drawable field null.
     */
    public SegmentControl(Context context, AttributeSet attrs) {
        super(context, attrs);

        // In the layout editor the constructor stops here, before it inflates anything or reads
        // Globals.
        if(isInEditMode()) {
            return;
        }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.segment_control, this, true);

        leftView = (PercentRelativeLayout)findViewById(R.id.leftView);
        rightView = (PercentRelativeLayout)findViewById(R.id.rightView);
        leftTextView = (TextView)findViewById(R.id.leftTextView);
        rightTextView = (TextView)findViewById(R.id.rightTextView);
        leftButton = (Button)findViewById(R.id.leftButton);
        rightButton = (Button)findViewById(R.id.rightButton);

        // The getDrawable overload that takes a Theme exists from API 21; older devices use the
        // single-argument form.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            leftOn = Globals.resources.getDrawable(R.drawable.segment_control_left_on, Globals.activityContext.getTheme());
            leftOff = Globals.resources.getDrawable(R.drawable.segment_control_left_off, Globals.activityContext.getTheme());
            rightOn = Globals.resources.getDrawable(R.drawable.segment_control_right_on, Globals.activityContext.getTheme());
            rightOff = Globals.resources.getDrawable(R.drawable.segment_control_right_off, Globals.activityContext.getTheme());
        }
        else {
            leftOn = Globals.resources.getDrawable(R.drawable.segment_control_left_on);
            leftOff = Globals.resources.getDrawable(R.drawable.segment_control_left_off);
            rightOn = Globals.resources.getDrawable(R.drawable.segment_control_right_on);
            rightOff = Globals.resources.getDrawable(R.drawable.segment_control_right_off);
        }
        // Mutated, so the colors set on this control leave other controls' drawables alone.
        leftOn = leftOn.mutate();
        leftOff = leftOff.mutate();
        rightOn = rightOn.mutate();
        rightOff = rightOff.mutate();
        // Set default colors to our defaults
        ((GradientDrawable)leftOn).setColor(Globals.appHighlightColor);
        ((GradientDrawable)rightOn).setColor(Globals.appHighlightColor);
        ((GradientDrawable)leftOff).setColor(Color.TRANSPARENT);
        ((GradientDrawable)rightOff).setColor(Color.TRANSPARENT);
        ((GradientDrawable)leftOn).setStroke(2, Globals.appHighlightColor);
        ((GradientDrawable)leftOff).setStroke(2, Globals.appHighlightColor);
        ((GradientDrawable)rightOn).setStroke(2, Globals.appHighlightColor);
        ((GradientDrawable)rightOff).setStroke(2, Globals.appHighlightColor);

        // Both handlers set the state before they notify, so a listener that calls getState
        // already sees the tapped side; tapping the side already selected sends the same callback
        // again.
        leftButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                setState(SEGMENTCONTROLSTATE.LEFT);
                if(segmentControlListener != null) {
                    segmentControlListener.get().segmentControlClicked(segmentControl, SEGMENTCONTROLSTATE.LEFT);
                }
            }
        });
        rightButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                setState(SEGMENTCONTROLSTATE.RIGHT);
                if(segmentControlListener != null) {
                    segmentControlListener.get().segmentControlClicked(segmentControl, SEGMENTCONTROLSTATE.RIGHT);
                }
            }
        });
    }

    public SegmentControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // PUBLIC INTERFACE METHODS
    public void setSegmentControlListener(WeakReference<SegmentControlListener> listener) {
        segmentControlListener = listener;
    }

    public void setTextValues(String leftText, String rightText) {
        leftTextView.setText(leftText);
        rightTextView.setText(rightText);
    }

    /**
     * Only stores the strings: the labels keep their current colors until the next setState, and
     * an invalid string fails there with IllegalArgumentException.
     */
    public void setTextColors(String selectedColor, String deselectedColor) {
        textOnColor = selectedColor;
        textOffColor = deselectedColor;
    }

    /**
     * All five strings are parsed before any drawable changes, so an unparsable one throws and
     * leaves the colors as they were. The border width stays 2 pixels, the unit
     * GradientDrawable.setStroke uses. These drawables are the same objects setState hands to the
     * views.
     */
    public void setBackgroundColors(String leftOnColor, String leftOffColor, String rightOnColor, String rightOffColor, String borderColor) {
        int leftOnColorValue = Color.parseColor(leftOnColor);
        int leftOffColorValue = Color.parseColor(leftOffColor);
        int rightOnColorValue = Color.parseColor(rightOnColor);
        int rightOffColorValue = Color.parseColor(rightOffColor);
        int borderColorValue = Color.parseColor(borderColor);

        ((GradientDrawable)leftOn).setColor(leftOnColorValue);
        ((GradientDrawable)rightOn).setColor(rightOnColorValue);
        ((GradientDrawable)leftOff).setColor(leftOffColorValue);
        ((GradientDrawable)rightOff).setColor(rightOffColorValue);

        ((GradientDrawable)leftOn).setStroke(2, borderColorValue);
        ((GradientDrawable)leftOff).setStroke(2, borderColorValue);
        ((GradientDrawable)rightOn).setStroke(2, borderColorValue);
        ((GradientDrawable)rightOff).setStroke(2, borderColorValue);
    }

    /**
     * The size is in raw pixels, not sp: 30 gives 30 px labels on every screen density.
     */
    public void setTextSize(int textSize) {
        leftTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        rightTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    public void setState(SEGMENTCONTROLSTATE state) {
        // Any other value, null included, shows the right half as selected; the value is still
        // stored exactly as given.
        if(state == SEGMENTCONTROLSTATE.LEFT) {
            leftView.setBackground(leftOn);
            rightView.setBackground(rightOff);
            leftTextView.setTextColor(Color.parseColor(textOnColor));
            rightTextView.setTextColor(Color.parseColor(textOffColor));
        }
        else {
            leftView.setBackground(leftOff);
            rightView.setBackground(rightOn);
            leftTextView.setTextColor(Color.parseColor(textOffColor));
            rightTextView.setTextColor(Color.parseColor(textOnColor));
        }

        this.state = state;
    }

    /**
     * Null until setState runs, either from a tap or from a direct call.
     */
    public SEGMENTCONTROLSTATE getState() {
        return this.state;
    }
}
