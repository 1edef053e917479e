/*
 * Runs one initiator through the app from the command line under Robolectric: it builds a view
 * intent from system properties, resolves it against the app's manifest and starts the activity it
 * resolves to. It then prints and confirms the outcome dialog, and prints the downloads queued,
 * the next activity started and whether the activity is finishing. Idling the main looper after
 * setup and after the click lets posted work run before each result is read.
 */
package com.samsung.app.playreadyui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * The start: does the system's part for one initiator and prints what the app does.
 * mvn -q test -Dtest=OpenInitiator -Dinitiator=URL [-Dtype=MIME] [-Dactivity=CLASS, as am start -n does]
 */
@RunWith(RobolectricTestRunner.class)
public class OpenInitiator {

    @Test
    public void open() throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW);
        // The type defaults to the initiator MIME type, so a bare -Dinitiator=URL is opened as an
        // initiator file.
        view.setDataAndType(Uri.parse(System.getProperty("initiator")),
                System.getProperty("type", "application/vnd.ms-playready.initiator+xml"));
        Application app = RuntimeEnvironment.getApplication();
        if (System.getProperty("activity") != null) {
            view.setClassName(app.getPackageName(), System.getProperty("activity"));
        }
        // With -Dactivity set the intent is explicit, so it resolves only if that class is
        // declared in this package; when nothing resolves, the run prints one line and ends.
        ResolveInfo resolved = app.getPackageManager().resolveActivity(view, 0);
        if (resolved == null) {
            System.out.println("No activity opens " + view);
            return;
        }
        // Loads the resolved class by name; asSubclass throws if it is not an Activity.
        Class<? extends Activity> type = Class.forName(resolved.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, view).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // Reads the alert dialog shown last during setup; its positive button is what a user would
        // press to act on the outcome.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("Dialog: " + shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        for (int i = 0; i < downloads.getRequestCount(); i++) {
            ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(i));
            System.out.println("Download: " + request.getUri() + " as " + request.getMimeType() + " to " + request.getDestination());
        }
        // Only the first activity started is printed.
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) {
            System.out.println("Started: " + started.getAction() + " " + started.getDataString());
        }
        System.out.println("Finished: " + activity.isFinishing());
    }
}
