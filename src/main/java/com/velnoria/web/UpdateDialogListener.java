/*
 * When the update dialog's button is pressed, opens the store's details page for this app; the
 * UpdateChecker's activity supplies the package name and starts the intent.
 */
package com.velnoria.web;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * The update dialog's OK: takes the user to the app's page in the store.
 */
class UpdateDialogListener implements DialogInterface.OnClickListener {

    final UpdateChecker checker;

    UpdateDialogListener(UpdateChecker checker) {
        this.checker = checker;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent store = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + checker.activity.getPackageName()));
        checker.activity.startActivity(store);
    }
}
