package team.gramoxone.onthehook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import com.ansca.corona.CoronaActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * The host's part of the example, run by the README's start command: starts the app under
 * Robolectric (the Application from the manifest, then CoronaActivity) on the Lua script that
 * -Dscript names, answers a pending permission request as a user tapping Allow would, lets queued
 * and delayed work run, shows the app's log on the console and prints the notifications it posted.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void run() {
        ShadowLog.stream = System.out;
        Intent intent = new Intent(Intent.ACTION_MAIN).setData(Uri.fromFile(new File(System.getProperty("script"))));
        CoronaActivity activity = Robolectric.buildActivity(CoronaActivity.class, intent).setup().get();

        allowPermissionRequest(activity);
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            System.out.println("notification: " + n.extras.getString(Notification.EXTRA_TITLE) + " / "
                    + n.extras.getString(Notification.EXTRA_TEXT) + " (" + n.number + ")");
        }
    }

    /** Answers the permission request that Android shows, if any, as a tap on Allow would. */
    static void allowPermissionRequest(Activity activity) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request == null) { return; }
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        shadowOf(activity).grantPermissions(names);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[names.length]));
    }
}
