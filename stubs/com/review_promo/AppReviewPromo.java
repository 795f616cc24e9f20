/*
 * Stand-in for the review-promo library, which no registry serves: it counts the app's starts
 * and, from a given start on, asks for a review until the user answers Rate.
 */
package com.review_promo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class AppReviewPromo {
    final Context context;
    final int firstPromoStart;

    public AppReviewPromo(Context context, int firstPromoStart) {
        this.context = context;
        this.firstPromoStart = firstPromoStart;
    }

    /**
     * Counts this start; asks from the given start on, until Rate has been answered.
     */
    public void ShowPromoDialog() {
        final SharedPreferences prefs = context.getSharedPreferences("AppReviewPromo", Context.MODE_PRIVATE);
        if (prefs.getBoolean("rated", false))
            return;
        int starts = prefs.getInt("starts", 0) + 1;
        prefs.edit().putInt("starts", starts).apply();
        if (starts < firstPromoStart)
            return;

        new AlertDialog.Builder(context)
                .setTitle("Enjoying the app?")
                .setMessage("Would you rate it in the store?")
                .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean("rated", true).apply();
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + context.getPackageName())));
                    }
                })
                .setNegativeButton("Later", null)
                .show();
    }
}
