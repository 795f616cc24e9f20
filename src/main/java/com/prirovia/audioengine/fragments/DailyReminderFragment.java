/*
 * Shows and edits a once-a-day reminder: a time kept in UserDefaults as an "hour,minute" string
 * and an on/off flag that decides whether an alarm is scheduled. All view setup runs once, in a
 * global-layout callback, because text sizes, the picker scale and the panel offset come from
 * measured heights that are zero before layout. The picker panel (animatedView) slides up or down
 * by its own height, and pickerUp records where it is. Picker changes update hourOfDay and
 * minutes. Save stores them, cancel reloads the stored time, and the on/off switch schedules or
 * cancels the alarm with them.
 */
package com.prirovia.audioengine.fragments;

import android.animation.ValueAnimator;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.percent.PercentRelativeLayout;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;

import com.prirovia.audioengine.Constants;
import com.prirovia.audioengine.Globals;
import com.prirovia.audioengine.R;
import com.prirovia.audioengine.UserDefaults;
import com.prirovia.audioengine.customviews.SegmentControl;
import com.prirovia.audioengine.utilities.Utilities;

import java.lang.ref.WeakReference;

public class DailyReminderFragment extends BaseFragment implements SegmentControl.SegmentControlListener {
   public SlidingPercentRelativeLayout ourLayout;
   TimePicker timePicker;
   TextView timeText;
   /**
    * Hour on the 24-hour clock, as the picker reports it; minutes runs 0 to 59. pm is true
    * whenever hourOfDay is 12 or more.
    */
   int hourOfDay;
   int minutes;
   boolean pm;
   Button onOffButton;
   SegmentControl segmentControl;
   PercentRelativeLayout animatedView;
   /**
    * True while animatedView sits at its laid-out position, false while it is shifted down by its
    * own height.
    */
   boolean pickerUp;


   public DailyReminderFragment() {
      TAG = Constants.dailyReminderTag;
   }


   @Override
   public void onDestroy() {
      super.onDestroy();
   }


   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

      View viewFromTop = inflater.inflate(R.layout.fragment_daily_reminder, container, false);
      ourLayout = (SlidingPercentRelativeLayout) viewFromTop;

      // Given to the segment control as its listener, so the control holds only a weak link back
      // to this fragment.
      final WeakReference listenerReference = new WeakReference(this);

      // Alias the anonymous listeners below use to read and write this fragment's time fields.
      final DailyReminderFragment fragment = this;

      ViewTreeObserver observer = viewFromTop.getViewTreeObserver();
      // Heights are only known after layout, so setup waits for this callback and then removes
      // itself at the end so it runs a single time.
      observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
         @Override
         public void onGlobalLayout() {

            final View view = viewFromTop;
            int[] colors = {Globals.backgroundTopColor, Globals.backgroundBottomColor};
            GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            ourLayout.setBackground(gd);

            PercentRelativeLayout child = (PercentRelativeLayout) view.findViewById(R.id.reminderView);
            child.setBackgroundColor(Globals.groupColor);

            child = (PercentRelativeLayout) view.findViewById(R.id.doneView);
            child.setBackgroundColor(Globals.groupColor);

            child = (PercentRelativeLayout) view.findViewById(R.id.header);
            // The header height in pixels drives these sizes: a 100 px header gives a 40 px title
            // and 30 px back and time text.
            float convertedSize = child.getHeight();
            TextView text = (TextView)view.findViewById(R.id.headerText);
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, convertedSize * .4f);

            text = (TextView)view.findViewById(R.id.backText);
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, convertedSize * .3f);
            text = (TextView)view.findViewById(R.id.timeText);
            timeText = text;
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, convertedSize * .3f);

            // The second group of labels and buttons is sized from the doneView height instead of
            // the header.
            child = (PercentRelativeLayout) view.findViewById(R.id.doneView);
            convertedSize = child.getHeight();
            text = (TextView)view.findViewById(R.id.reminderText);
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, convertedSize * .36f);
            text = (TextView)view.findViewById(R.id.dailyReminderText);
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, convertedSize * .36f);

            Button button = (Button)view.findViewById(R.id.cancelButton);
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, convertedSize * .3f);
            button.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {

                  // Cancel slides the picker down, then throws away unsaved picker edits by
                  // reloading the stored time into the fields, the label and the picker.
                  animatePicker(false);

                  String storedTime = UserDefaults.INSTANCE.getNotificationsTime();
                  if(storedTime == null || storedTime.length() == 0) {
                     // With nothing stored, the time falls back to 18,0, which shows as 6:00 P.M.
                     storedTime = "18,0";
                  }
                  String[] pieces = storedTime.split(",");
                  fragment.hourOfDay = Integer.valueOf(pieces[0]);
                  fragment.minutes = Integer.valueOf(pieces[1]);
                  // Converts 24-hour to 12-hour for display: 18 becomes 6 P.M., 12 stays 12 P.M.,
                  // and 0 becomes 12 A.M., so 0:05 shows as "12:05 A.M.".
                  int crunchedHour = fragment.hourOfDay;
                  if(crunchedHour > 12) {
                     crunchedHour = crunchedHour - 12;
                  }
                  fragment.pm = (fragment.hourOfDay >= 12);
                  if(crunchedHour == 0) {
                     crunchedHour = 12;
                  }
                  String time = String.format("%d:%02d %s", crunchedHour, fragment.minutes, fragment.pm ? "P.M." : "A.M.");
                  timeText.setText(time);

                  // setHour and setMinute exist only from API 23 (M), so older devices use
                  // setCurrentHour and setCurrentMinute.
                  if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                     timePicker.setCurrentHour(fragment.hourOfDay);
                     timePicker.setCurrentMinute(fragment.minutes);
                  } else {
                     timePicker.setHour(fragment.hourOfDay);
                     timePicker.setMinute(fragment.minutes);
                  }
               }
            });

            button = (Button)view.findViewById(R.id.saveButton);
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, convertedSize * .3f);
            button.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {

                  // Minutes are written unpadded, so 7:05 is stored as "7,5". The split and parse
                  // on load read it back. The alarm is scheduled only while reminders are on.
                  String timeValue = String.format("%d,%d", fragment.hourOfDay, fragment.minutes);
                  UserDefaults.INSTANCE.setNotificationsTime(timeValue);
                  if (UserDefaults.INSTANCE.getNotificationsOn())
                     Utilities.setAlarm(fragment.hourOfDay, fragment.minutes, Globals.applicationContext);

                  // Same 24-to-12-hour conversion as on load, so the label shows the time just
                  // saved.
                  int crunchedHour = fragment.hourOfDay;
                  if(crunchedHour > 12) {
                     crunchedHour = crunchedHour - 12;
                  }
                  fragment.pm = (fragment.hourOfDay >= 12);
                  if(crunchedHour == 0) {
                     crunchedHour = 12;
                  }
                  String time = String.format("%d:%02d %s", crunchedHour, fragment.minutes, fragment.pm ? "P.M." : "A.M.");
                  timeText.setText(time);

                  animatePicker(false);

               }
            });

            View containerChild = view.findViewById(R.id.timeContainer);
            float containerHeight = containerChild.getHeight();
            timePicker = (TimePicker) view.findViewById(R.id.timePicker);
            float timePickerHeight = timePicker.getHeight();

            // Scales the picker to 90% of its container's height: a 300 px container and a 400 px
            // picker give 0.75 × 0.9 = 0.675.
            float scale = containerHeight / timePickerHeight;
            scale = scale * .9f;
            timePicker.setScaleX(scale);
            timePicker.setScaleY(scale);

            // Initial load, using the same parsing and 18,0 default as cancel.
            String storedTime = UserDefaults.INSTANCE.getNotificationsTime();
            if(storedTime == null || storedTime.length() == 0) {
               storedTime = "18,0";
            }
            String[] pieces = storedTime.split(",");
            fragment.hourOfDay = Integer.valueOf(pieces[0]);
            fragment.minutes = Integer.valueOf(pieces[1]);

            int crunchedHour = fragment.hourOfDay;
            if(crunchedHour > 12) {
               crunchedHour = crunchedHour - 12;
            }
            fragment.pm = (fragment.hourOfDay >= 12);
            if(crunchedHour == 0) {
               crunchedHour = 12;
            }
            String time = String.format("%d:%02d %s", crunchedHour, fragment.minutes, fragment.pm ? "P.M." : "A.M.");
            timeText.setText(time);

            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
               timePicker.setCurrentHour(fragment.hourOfDay);
               timePicker.setCurrentMinute(fragment.minutes);
            } else {
               timePicker.setHour(fragment.hourOfDay);
               timePicker.setMinute(fragment.minutes);
            }

            // Attached after the picker is set to the stored time. From here on, each picker
            // change writes into the fields.
            setTimerChangedListener();

            segmentControl = (SegmentControl) view.findViewById(R.id.onOffSegment);
            segmentControl.setBackgroundColors("#ff00ff00", "#ffa5a5a5", "#ffff0000", "#ffa5a5a5", "#ff000000");
            segmentControl.setTextValues("On", "Off");
            segmentControl.setTextColors("#ff000000", "#ffffffff");

            boolean fireNotifications = UserDefaults.INSTANCE.getNotificationsOn();
            // LEFT means reminders on and RIGHT means off, matching the stored flag.
            segmentControl.setState(fireNotifications ? SegmentControl.SEGMENTCONTROLSTATE.LEFT : SegmentControl.SEGMENTCONTROLSTATE.RIGHT);
            segmentControl.setSegmentControlListener(listenerReference);

            onOffButton = (Button) view.findViewById(R.id.onOffButton);
            // The button flips the segment, then passes the new state to segmentControlClicked, so
            // both controls take the same path.
            onOffButton.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {
                  if (segmentControl.getState() == SegmentControl.SEGMENTCONTROLSTATE.RIGHT) {
                     segmentControl.setState(SegmentControl.SEGMENTCONTROLSTATE.LEFT);
                  }
                  else {
                     segmentControl.setState(SegmentControl.SEGMENTCONTROLSTATE.RIGHT);
                  }
                  segmentControlClicked(segmentControl, segmentControl.getState());
               }
            });

            animatedView = (PercentRelativeLayout) view.findViewById(R.id.animatedView);

            // The panel starts up only when reminders are on. Otherwise it is moved down by its
            // height at once, with no animation, to match pickerUp being false.
            if(fireNotifications) {
               pickerUp = true;
            }

            // start with the picker down (off the screen)
            else {
               float startY = animatedView.getY();
               float changeValue = animatedView.getHeight();
               animatedView.setY(startY + changeValue);
               pickerUp = false;
            }

            button = (Button)view.findViewById(R.id.reminderButton);
            button.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {
                  // This button only opens the picker. Cancel, save or switching off close it.
                  if(!pickerUp) {
                     animatePicker(true);
                  }
               }
            });

            button = (Button) view.findViewById(R.id.backButton);
            button.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {
                  getFragmentManager().popBackStack();
               }
            });

            view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
         }
      });



      return viewFromTop;
   }


   @Override
   public void segmentControlClicked(SegmentControl segmentControl, SegmentControl.SEGMENTCONTROLSTATE state) {
      // RIGHT turns reminders off: it hides the picker, cancels the alarm and stores false. LEFT
      // schedules the alarm with the current field values, which may include picker edits that
      // were not saved.
      if(state == SegmentControl.SEGMENTCONTROLSTATE.RIGHT) {
         animatePicker(false);
         Utilities.cancelAlarm();
         UserDefaults.INSTANCE.setNotificationsOn(false);
      }
      else {
         animatePicker(true);
         Utilities.setAlarm(hourOfDay, minutes, Globals.applicationContext);
         UserDefaults.INSTANCE.setNotificationsOn(true);
      }
   }


   /**
    * Needs timePicker to be assigned already, which happens in the layout callback.
    */
   void setTimerChangedListener() {
      final DailyReminderFragment fragment = this;

      timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

         @Override
         public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
            fragment.hourOfDay = hourOfDay;
            fragment.minutes = minute;
            // Only the fields change here. The time label updates on save or cancel.
            fragment.pm = (fragment.hourOfDay >= 12);
         }
      });
   }


   /**
    * Moves the panel by its own height from its current Y: up subtracts, down adds. A request for
    * the position it is already in returns at once, so it is never moved twice in the same
    * direction.
    */
   void animatePicker(boolean up) {

      if(pickerUp && up) return;
      if(!pickerUp && !up) return;

      float startY = animatedView.getY();
      float changeValue = animatedView.getHeight();
      ValueAnimator animator = null;
      if(up) {
         animator = ValueAnimator.ofFloat(startY, startY - changeValue);
      }
      else {
         animator = ValueAnimator.ofFloat(startY, startY + changeValue);
      }
      // The slide takes 350 ms, and each frame sets the view's Y to the animated value.
      animator.setDuration(350);
      animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
         @Override
         public void onAnimationUpdate(ValueAnimator animation) {
            float animatedValue = (float)animation.getAnimatedValue();
            animatedView.setY(animatedValue);
         }
      });
      animator.start();
      // pickerUp changes as soon as the animation starts, not when it ends.
      pickerUp = up;
   }

}
