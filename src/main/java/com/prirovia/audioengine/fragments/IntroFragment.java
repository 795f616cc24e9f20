/*
 * Shows the intro screen: a header, an optional title graphic and a bundled HTML page in a
 * WebView. isStartup picks one of two layouts. In startup mode the back controls are hidden, the
 * title sits in titleHeader and a rounded Begin button leads to the playlist screen. Otherwise the
 * back button pops the back stack and Begin is hidden. All setup runs once, in a global-layout
 * callback, because sizes come from measured heights.
 */
package com.prirovia.audioengine.fragments;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.percent.PercentRelativeLayout;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirovia.audioengine.Constants;
import com.prirovia.audioengine.Globals;
import com.prirovia.audioengine.R;
import com.prirovia.audioengine.activities.AppActivity;

public class IntroFragment extends BaseFragment {
   public boolean isStartup;
   /**
    * Header height measured on the first layout pass and then reused. Zero means it has not been
    * measured yet.
    */
   int headerHeight;

   public SlidingPercentRelativeLayout ourLayout;

   public IntroFragment() {
      TAG = Constants.introTag;
   }


   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

      View view = inflater.inflate(R.layout.fragment_intro, container, false);
      ourLayout = (SlidingPercentRelativeLayout) view;

      ViewTreeObserver observer = view.getViewTreeObserver();
      observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
         @Override
         public void onGlobalLayout() {

            int[] colors = {Globals.backgroundTopColor, Globals.backgroundBottomColor};

            GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            ourLayout.setBackground(gd);

            if(headerHeight == 0) {
               PercentRelativeLayout child = (PercentRelativeLayout) ourLayout.findViewById(R.id.header);
               headerHeight = child.getHeight();
            }

            // The title text is 35% of the header height, so an 80 px header gives 28 px text.
            float convertedSize = headerHeight * .35f;
            TextView text = (TextView) ourLayout.findViewById(R.id.title);
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, convertedSize);
            text.setText(Globals.introHeader);


            Button backButton = (Button)ourLayout.findViewById(R.id.backButton);
            TextView backText = (TextView)ourLayout.findViewById(R.id.backText);
            ImageView backImage = (ImageView) ourLayout.findViewById(R.id.backImage);
            ImageView titleImage = (ImageView) ourLayout.findViewById(R.id.titleImage);
            ImageView titleImage2 = (ImageView) ourLayout.findViewById(R.id.titleImage2);
            PercentRelativeLayout header = (PercentRelativeLayout) ourLayout.findViewById(R.id.header);
            PercentRelativeLayout titleHeader = (PercentRelativeLayout) ourLayout.findViewById(R.id.titleHeader);
            View separator = ourLayout.findViewById(R.id.separator);


            // In startup mode the header is made INVISIBLE, so it still takes up space, and the
            // title graphic goes on titleImage2. The other mode removes titleHeader and uses
            // titleImage.
            if(isStartup) {
               backButton.setVisibility(View.GONE);
               backText.setVisibility(View.GONE);
               backImage.setVisibility(View.GONE);
               header.setVisibility(View.INVISIBLE);

               if(Globals.useTitleGraphic) {
                  text.setVisibility(View.INVISIBLE);
                  titleImage2.setBackground(Globals.titleDrawable);
                  separator.setVisibility(View.INVISIBLE);
               }
               else {
                  titleImage2.setVisibility(View.INVISIBLE);
               }
            }
            else {
               titleHeader.setVisibility(View.GONE);
               backButton.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View view) {


                  getFragmentManager().popBackStack();

                  }
               });

               if(Globals.useTitleGraphic) {
                  text.setVisibility(View.INVISIBLE);
                  separator.setVisibility(View.INVISIBLE);

                  titleImage.setBackground(Globals.titleDrawable);
               }
               else {
                  titleImage.setVisibility(View.INVISIBLE);
               }
            }


            Button beginButton = (Button) ourLayout.findViewById(R.id.beginButton);
            if(isStartup) {
               GradientDrawable gradientDrawable = new GradientDrawable();
               // Half the button height makes a pill shape. The division is on integers, so a 45
               // px button gets a 22 px radius.
               float radius = beginButton.getHeight() / 2;
               gradientDrawable.setCornerRadius(radius);
               gradientDrawable.setColor(Globals.introButtonBackgroundColor);
               beginButton.setBackground(gradientDrawable);
               beginButton.setTextColor(Globals.introButtonTextColor);
               beginButton.setText("Begin");

               beginButton.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View view) {
                     ((AppActivity) Globals.activityContext).goToPlaylistFragmentFromIntro();
               }});
            }
            else {
               beginButton.setVisibility(View.GONE);
            }


            WebView browser = (WebView) ourLayout.findViewById(R.id.webView);
            // A transparent WebView lets the gradient background show behind the page.
            browser.setBackgroundColor(Color.TRANSPARENT);
            browser.setBackgroundResource(android.R.color.transparent);


            browser.setLayerType(View.LAYER_TYPE_HARDWARE, null);


            WebSettings browserSettings = browser.getSettings();
            // Lets the page use its own viewport width and zooms out so the content fits the view
            // width.
            browserSettings.setLoadWithOverviewMode(true);
            browserSettings.setUseWideViewPort(true);

            browser.loadUrl("file:///android_asset/html/Intro/Intro.html");


            ViewTreeObserver observer = ourLayout.getViewTreeObserver();
            // removeOnGlobalLayoutListener exists only from API 16 (JELLY_BEAN), so older devices
            // use the deprecated name.
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
               observer.removeGlobalOnLayoutListener(this);
            } else {
               observer.removeOnGlobalLayoutListener(this);
            }
         }
      });
      return view;
   }

}
