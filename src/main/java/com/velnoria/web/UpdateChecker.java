/*
 * Reads the first line of a version file in the background and shows an update dialog on the UI
 * thread if that line is an integer greater than 22. The file's address is com.velnoria.update_url
 * from preferences, or a default address if that is not set.
 */
package com.velnoria.web;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import com.velnoria.R;

/*
    An AsyncTask that checks whether a newer app version is available
 */

public class UpdateChecker extends AsyncTask<String, Void, String> {

    Activity activity;

    public UpdateChecker(Activity activity) {
        this.activity = activity;
    }

    /**
     * The params are ignored. It returns the first line of the response, or "" if the URL is
     * malformed or the read fails, since both exceptions are swallowed.
     */
    protected String fetchLatestVersion(String... params) {
        String line = "";
        String latestVersion = line;
        BufferedReader in = null;

        try {
            URL url = new URL(PreferenceManager.getDefaultSharedPreferences(activity)
                    .getString("com.velnoria.update_url", "https://updates.example/version.txt"));
            in = new BufferedReader(new InputStreamReader(url.openStream()));
            String inputLine;
            if ((inputLine = in.readLine()) != null)
                line += inputLine;
            latestVersion = line;
        } catch (MalformedURLException me) {

        } catch (IOException ioe) {

        } finally {
            try {
                // The reader is closed on every path, and a failure while closing is ignored.
                if (in != null) in.close();
            } catch (IOException ioe) {
            }
        }

        return latestVersion;
    }

    protected void showUpdateDialog(String newestVersion) {
        try {
            // An empty or non-numeric string throws NumberFormatException, which is caught below,
            // so no dialog appears. For example, "23" shows the dialog and "22" does not.
            int versionInt = Integer.parseInt(newestVersion);
            if (versionInt > 22) {
                new AlertDialog.Builder(activity)
                        .setTitle("App Update")
                        .setMessage("Please go to Play Store to get the latest version.")
                        .setPositiveButton(android.R.string.ok, new UpdateDialogListener(this))
                        .setIcon(R.drawable.velnoria)
                        .show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String doInBackground(String... params) {
        return fetchLatestVersion(params);
    }

    @Override
    protected void onPostExecute(String result) {
        // onPostExecute runs on the UI thread, which is where the dialog has to be built and
        // shown.
        showUpdateDialog(result);
    }
}
