package com.prirovia.audioengine.fragments;

import android.app.Fragment;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.prirovia.audioengine.Globals;
import com.prirovia.audioengine.R;

/**
 * The screens' base. Each constructor sets TAG, the name it is added under.
 */
public class BaseFragment extends Fragment {
    public String TAG;

    /**
     * The screens' gradient, a header title sized to the header's height, and a back button that
     * goes back. Runs once the layout has its size.
     */
    void setUpHeader(View layout, String title) {
        int[] colors = {Globals.backgroundTopColor, Globals.backgroundBottomColor};
        layout.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors));

        // Title text is 35% of the header height, as on the intro.
        float headerHeight = layout.findViewById(R.id.header).getHeight();
        TextView text = (TextView) layout.findViewById(R.id.title);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerHeight * .35f);
        text.setText(title);
        ((TextView) layout.findViewById(R.id.backText)).setTextSize(TypedValue.COMPLEX_UNIT_PX, headerHeight * .3f);

        layout.findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFragmentManager().popBackStack();
            }
        });
    }
}
