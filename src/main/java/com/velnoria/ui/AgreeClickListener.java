/*
 * Handles the agree button of the agreement dialog. It stores the is_agree flag as true in the
 * com.velnoria_preferences file and then closes the dialog.
 */
package com.velnoria.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.view.View;

class AgreeClickListener implements View.OnClickListener {

    final AgreementDialog dialog;

    AgreeClickListener(AgreementDialog dialog) {
        this.dialog = dialog;
    }

    public void onClick(View v) {
        SharedPreferences preferences = dialog.context.getSharedPreferences(
                "com.velnoria_preferences", Context.MODE_MULTI_PROCESS);
        Editor editor = preferences.edit();
        editor.putBoolean("is_agree", true);
        // commit() writes synchronously, so the flag is saved before the dialog is dismissed.
        editor.commit();
        dialog.dismiss();
    }
}
