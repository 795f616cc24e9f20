/*
 * Lets this layout's horizontal position be read and set as a fraction of the view width plus side
 * margin.
 */
package com.prirovia.audioengine.fragments;

import android.content.Context;
import android.support.percent.PercentRelativeLayout;
import android.util.AttributeSet;

import com.prirovia.audioengine.Globals;

public class SlidingPercentRelativeLayout extends PercentRelativeLayout
{
    private final static String TAG = "com.prirovia.audioengine.fragments.SlidingPercentRelativeLayout";

    public SlidingPercentRelativeLayout(Context context)
    {
        super(context);
    }

    public SlidingPercentRelativeLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public float getXFraction()
    {
        return this.getX() / ((float)Globals.viewWidth + Globals.sideMargin);
    }

    public void setXFraction(float xFraction)
    {

        // With a 1000 px width and 40 px margin, 0.5 puts x at 520 and -1 at -1040; the getter
        // divides by the same sum, so the pair round-trips.
        float fullScreenWidth = (float)Globals.viewWidth + Globals.sideMargin;
        float xPos = fullScreenWidth * xFraction;
        this.setX(xPos);
    }
}
