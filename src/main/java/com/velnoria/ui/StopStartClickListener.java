/*
 * Dialog button handler for UnstartedActivity. It sets isClickStart to false in
 * com.velnoria_preferences and then finishes the activity. It does the same for any button,
 * because which is never read.
 */
package com.velnoria.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

class StopStartClickListener implements DialogInterface.OnClickListener {

    final UnstartedActivity activity;

    StopStartClickListener(UnstartedActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        SharedPreferences preferences = activity.getSharedPreferences(
                "com.velnoria_preferences", Context.MODE_MULTI_PROCESS);
        Editor editor = preferences.edit();
        editor.putBoolean("isClickStart", false);
        // The flag is committed synchronously before finish() so it is saved before the activity
        // closes.
        editor.commit();
        activity.finish();
    }
}
