/*
 * The app's start on its host here, Robolectric, in place of the device's launcher: runs the
 * stand-in server, points the app's settings at it, starts the manifest's launcher activity as the
 * launcher does, and prints what the screen shows: its title, texts, buttons, list rows and dialog.
 * Run: mvn -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.velnoria.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() throws Exception {
        StandInServer server = new StandInServer(0, "22");
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("com.velnoria_preferences", Context.MODE_MULTI_PROCESS).edit()
                .putString("com.velnoria.server_url", server.url())
                .putString("com.velnoria.update_url", server.url() + "/version.txt").commit();
        // The update check answers before the screen is read.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> main = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("== " + activity.getTitle() + " (" + main.getSimpleName() + ")");
        System.out.println(String.join("\n", texts(activity.getWindow().getDecorView())));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            System.out.println(String.join("\n", texts(dialog.getWindow().getDecorView())));
        }
        server.stop();
    }

    /**
     * The text of each shown text view under view, in screen order, buttons in brackets.
     */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String text = ((TextView) view).getText().toString();
            texts.add(view instanceof Button ? "[" + text + "]" : text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
