package com.prirovia.audioengine.fragments;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.prirovia.audioengine.Constants;
import com.prirovia.audioengine.Globals;
import com.prirovia.audioengine.R;

/**
 * A bundled HTML page under a header with the given title and a back button.
 */
public class WebViewFragment extends BaseFragment {
   public String title, url;

   public SlidingPercentRelativeLayout ourLayout;

   public WebViewFragment() {
      TAG = Constants.webViewTag;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

      View view = inflater.inflate(R.layout.fragment_web_view, container, false);
      ourLayout = (SlidingPercentRelativeLayout) view;

      ourLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
         @Override
         public void onGlobalLayout() {

            int[] colors = {Globals.backgroundTopColor, Globals.backgroundBottomColor};
            ourLayout.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors));

            // Title text is 35% of the header height, as on the intro.
            float headerHeight = ourLayout.findViewById(R.id.header).getHeight();
            TextView text = (TextView) ourLayout.findViewById(R.id.title);
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerHeight * .35f);
            text.setText(title);
            ((TextView) ourLayout.findViewById(R.id.backText)).setTextSize(TypedValue.COMPLEX_UNIT_PX, headerHeight * .3f);

            Button backButton = (Button) ourLayout.findViewById(R.id.backButton);
            backButton.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {
                  getFragmentManager().popBackStack();
               }
            });

            WebView browser = (WebView) ourLayout.findViewById(R.id.webView);
            browser.setBackgroundColor(Color.TRANSPARENT);
            browser.loadUrl(url);

            ourLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
         }
      });
      return view;
   }
}
