/*
 * Runs once per received intent. It waits up to three times for a network connection, registers
 * the device if no uid is stored, and then uploads network info, RTT logs and error logs. Each
 * upload reads rows through VelnoRiaDbHelper and posts them as a JSON array in the form field
 * data. It marks the sent _id range only when the reply is exactly "success". The three uploads
 * run in that order and stop at the first failure, and last_upload_timestamp is written only when
 * all of them succeed.
 */
package com.velnoria.web;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import com.velnoria.database.VelnoRiaDbHelper;
import com.velnoria.util.CommonMethods;

/*
    An IntentService for uploading data to VelnoRia server once
    It tries to upload all of the data once a time when it is started
 */

public class OneTimeUploadService extends IntentService {

    private Context context;
    /**
     * Static, so it is shared by all instances. It is true while onHandleIntent is working, and an
     * intent that arrives then returns without doing anything.
     */
    private static volatile boolean uploading = false;

    public OneTimeUploadService() {
        super("VelnoRiaOneTimeUploadService");
        // The service is its own Context for preferences, the database and system services.
        context = this;
    }

    /**
     * The uid comes from the default preferences, not from com.velnoria_preferences.
     */
    private void uploadAll() {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        String uid = preferences.getString("uid", null);
        if (uid == null) {
            uid = registerDevice();
            // If registration fails, this run uploads nothing; the next intent tries to register
            // again.
            if (uid == null) return;

            Editor editor = preferences.edit();
            editor.putString("uid", uid);
            editor.commit();
        }

        // The && operators short-circuit: for example, if uploadRttLog returns false,
        // uploadErrorLog is never called and no timestamp is saved.
        if(uploadNetworkInfo(uid) && uploadRttLog(uid) && uploadErrorLog(uid)) {
            long uploadTime = System.currentTimeMillis();
            SharedPreferences.Editor e = preferences.edit();
            e.putLong("last_upload_timestamp", uploadTime);
            e.commit();
        }
    }

    /**
     * The server's address for path: the com.velnoria.server_url setting, or the app's server.
     */
    private String serverUrl(String path) {
        // The path is joined to the base as it is, so each path starts with a slash and the base
        // should not end with one.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("com.velnoria.server_url", "https://server.example") + path;
    }

    // uploads the pending network info records and marks them as uploaded
    private boolean uploadNetworkInfo(final String uid) {
        final String URL = serverUrl("/upload_network_info");
        try {
            VelnoRiaDbHelper dbHelper = new VelnoRiaDbHelper(context);
            ArrayList<Map<String,String>> networkInfos = dbHelper.getNetworkInfos();
            // An empty table counts as success so the RTT and error uploads still run.
            if(networkInfos.size() == 0) return true;
            String dataJson = CommonMethods.toJsonArray(networkInfos);

            HttpClient client = new DefaultHttpClient();
            HttpPost post = new HttpPost(URL);

            // The User-Agent is 22 and the uid joined by a hyphen; for example, uid abc gives
            // "22-abc".
            post.setHeader("User-Agent", String.format("%d-%s", 22, uid));
            List<NameValuePair> form = new ArrayList<NameValuePair>(2);
            form.add(new BasicNameValuePair("uid", uid));
            form.add(new BasicNameValuePair("data", dataJson));
            post.setEntity(new UrlEncodedFormEntity(form));
            HttpResponse response = client.execute(post);
            String strResp = EntityUtils.toString(response.getEntity(), "UTF-8");
            client.getConnectionManager().shutdown();
            if (strResp.equals("success")) {
                // The _id values of the first and last fetched rows are passed as the bounds of
                // the range to mark.
                dbHelper.markUploaded("network_info", networkInfos.get(0).get("_id"),
                        networkInfos.get(networkInfos.size() - 1).get("_id"));
                return true;
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached after any reply other than "success" or after an I/O error, and the rows stay
        // unmarked.
        return false;
    }

    /**
     * Posts device details to /register. It returns the uid taken from the reply, or null if the
     * reply lacks the marker or the request fails.
     */
    private String registerDevice() {
        final String URL = serverUrl("/register");
        String uid = null;
        String androidVersion = Build.VERSION.RELEASE;
        // ANDROID_ID is salted and hashed before it is sent, so the raw id never goes in the form.
        String deviceId = CommonMethods.hashWithSalt(Settings.Secure.getString(
                context.getContentResolver(), Settings.Secure.ANDROID_ID));
        String kernelVersion = System.getProperty("os.version");
        String deviceModel = CommonMethods.getDeviceModel();
        String countrySim = CommonMethods.getSimCountry(context);
        String countryNet = CommonMethods.getNetworkCountry(context);
        HttpClient client = new DefaultHttpClient();
        HttpPost post = new HttpPost(URL);

        // There is no uid yet, so the device model takes its place in the User-Agent, giving
        // "22-<model>".
        post.setHeader("User-Agent", String.format("%d-%s", 22, deviceModel));
        try {
            List<NameValuePair> form = new ArrayList<NameValuePair>();
            form.add(new BasicNameValuePair("device_id", deviceId));
            form.add(new BasicNameValuePair("device_name", deviceModel));
            form.add(new BasicNameValuePair("android_version", androidVersion));
            form.add(new BasicNameValuePair("kernel_version", kernelVersion));
            form.add(new BasicNameValuePair("country_sim", countrySim));
            form.add(new BasicNameValuePair("country_net", countryNet));
            post.setEntity(new UrlEncodedFormEntity(form));
            HttpResponse response = client.execute(post);
            String strResp = EntityUtils.toString(response.getEntity(), "UTF-8");

            // the key is wrapped as "ukey<key>ukey"
            if (strResp.indexOf("ukey") == 0
                    && strResp.indexOf("ukey", 4) != -1) {
                // Strips four characters from each end. For example, "ukeyAB12ukey" (length 12)
                // gives substring(4, 8) = "AB12". A reply of exactly "ukeyukey" gives an empty
                // string, which is not null, so it is stored as the uid.
                uid = strResp.substring(4, strResp.length() - 4);
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs in finally, so the connections are released whether the post succeeded or
            // failed.
            client.getConnectionManager().shutdown();
        }

        return uid;
    }

    /**
     * Uploads RTT logs in batches, reusing one client and post for every batch. After each marked
     * batch it fetches again, and it stops when a fetch comes back empty. A reply other than
     * "success", or an I/O error, returns false and leaves the remaining rows for a later run.
     */
    private boolean uploadRttLog(final String uid) {
        final String URL = serverUrl("/upload_rttlog");
        HttpClient client = new DefaultHttpClient();
        HttpPost post = new HttpPost(URL);
        post.setHeader("User-Agent", String.format("%d-%s", 22, uid));

        try {
            VelnoRiaDbHelper dbHelper = new VelnoRiaDbHelper(context);
            // The largest number of rows requested for each batch.
            int fetchSize = 45;
            ArrayList<Map<String,String>> logs = dbHelper.getRecentRttLogs(fetchSize);
            if(logs.size() == 0) return true;
            while (logs.size() > 0) {
                String dataJson = CommonMethods.toJsonArray(logs);
                List<NameValuePair> form = new ArrayList<NameValuePair>(2);
                form.add(new BasicNameValuePair("uid", uid));
                form.add(new BasicNameValuePair("data", dataJson));
                // The entity is replaced on every pass, so the same HttpPost can carry the next
                // batch.
                post.setEntity(new UrlEncodedFormEntity(form));
                HttpResponse response = client.execute(post);
                String strResp = EntityUtils.toString(response.getEntity(), "UTF-8");
                if (strResp.equals("success")) {
                    dbHelper.markUploaded("rttlog", logs.get(0).get("_id"),
                            logs.get(logs.size() - 1).get("_id"));
                    // The loop ends only when this fetch returns no rows, so rows that have been
                    // marked must no longer be returned here.
                    logs = dbHelper.getRecentRttLogs(fetchSize);
                } else {
                    return false;
                }
            }
            return true;
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            client.getConnectionManager().shutdown();
        }

        return false;
    }

    /**
     * Uses the same batching as uploadRttLog, but for error logs, marking them in the errlog
     * table.
     */
    private boolean uploadErrorLog(final String uid) {
        final String URL = serverUrl("/upload_errorlog");
        HttpClient client = new DefaultHttpClient();
        HttpPost post = new HttpPost(URL);
        post.setHeader("User-Agent", String.format("%d-%s", 22, uid));

        try {
            VelnoRiaDbHelper dbHelper = new VelnoRiaDbHelper(context);
            int fetchSize = 45;
            ArrayList<Map<String,String>> logs = dbHelper.getRecentErrorLogs(fetchSize);
            if(logs.size() == 0) return true;
            while (logs.size() > 0) {
                String dataJson = CommonMethods.toJsonArray(logs);
                List<NameValuePair> form = new ArrayList<NameValuePair>(2);
                form.add(new BasicNameValuePair("uid", uid));
                form.add(new BasicNameValuePair("data", dataJson));
                post.setEntity(new UrlEncodedFormEntity(form));
                HttpResponse response = client.execute(post);
                String strResp = EntityUtils.toString(response.getEntity(),
                        "UTF-8");
                if(strResp.equals("success")) {
                    dbHelper.markUploaded("errlog", logs.get(0).get("_id"),
                            logs.get(logs.size() - 1).get("_id"));
                    logs = dbHelper.getRecentErrorLogs(fetchSize);
                } else{
                    return false;
                }
            }
            return true;
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            client.getConnectionManager().shutdown();
        }

        return false;
    }

    /**
     * With no connection it sleeps 20 seconds on each of three attempts, then gives up after about
     * 60 seconds without uploading. When connected, it calls uploadAll once and leaves the loop
     * whatever the result.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if(uploading == false) {
            uploading = true;
            int repeatTime = 3;
            while(repeatTime > 0) {
                ConnectivityManager cm =
                        (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                boolean isConnected = activeNetwork != null &&
                                      activeNetwork.isConnected();
                if(isConnected) {
                    uploadAll();
                    break;
                } else {
                    // SystemClock.sleep ignores interrupts, so the worker thread is blocked for
                    // the full 20 seconds.
                    SystemClock.sleep(20000);
                }
                repeatTime--;
            }
            // Cleared after the loop so the next intent can start a run.
            uploading = false;
        }
    }
}
