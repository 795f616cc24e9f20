/*
 * Shows the page at url under the screens' header once the layout has its size, with title and url
 * set by the caller before it is added.
 */
package com.prirovia.audioengine.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;

import com.prirovia.audioengine.Constants;
import com.prirovia.audioengine.R;

/**
 * A bundled HTML page under a header with the given title and a back button.
 */
public class WebViewFragment extends BaseFragment {
   /**
    * Read only in the one-time layout callback, so changes made after it has run are not shown.
    */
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

            setUpHeader(ourLayout, title);

            WebView browser = (WebView) ourLayout.findViewById(R.id.webView);
            // A transparent background lets the gradient set by setUpHeader show behind the page.
            browser.setBackgroundColor(Color.TRANSPARENT);
            browser.loadUrl(url);

            // Removed so the page is loaded once, not on each later layout pass.
            ourLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
         }
      });
      return view;
   }
}
