/*
 * Handles the disagree button by finishing the activity that owns the agreement dialog.
 */
package com.velnoria.ui;

import android.view.View;

class ExitClickListener implements View.OnClickListener {

    final AgreementDialog dialog;

    ExitClickListener(AgreementDialog dialog) {
        this.dialog = dialog;
    }

    public void onClick(View v) {
        dialog.activity.finish();
    }
}
