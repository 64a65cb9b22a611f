package com.pelreza.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app: MainActivity in Robolectric, its host, against the version server that
 * app.update.server names (see README). Prints what the update dialog shows at each step and plays
 * the user's and the system's parts on the way to the installer: Update now is tapped, the
 * download is fetched from its URL, and the unknown-sources permission is granted in settings.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        ActivityController<MainActivity> controller = Host.launch();
        MainActivity activity = controller.get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null) {
            System.out.println("No update is offered.");
        } else {
            System.out.println("Update dialog: " + Host.texts(dialog));
            Host.tap(dialog, R.string.app_update_now);
            System.out.println("Update now: " + Host.texts(dialog));
            Host.finishDownload(activity, 0, Host.fetch(0));
            System.out.println("Downloaded: " + Host.texts(dialog));
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null
                    && Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(started.getAction())) {
                System.out.println("Settings opened: " + started.getDataString());
                shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
                controller.pause().resume();
                System.out.println("Permission granted: " + Host.texts(dialog));
                started = shadowOf(activity).getNextStartedActivity();
            }
            if (started != null) {
                System.out.println("Started: " + started.getAction() + " "
                        + started.getDataString() + " " + started.getType());
            }
        }
        controller.pause().stop().destroy();
    }
}
