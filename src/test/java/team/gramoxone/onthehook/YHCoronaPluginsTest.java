/*
 * Checks each YHPlugins function by calling it from Lua inside a Robolectric-started
 * CoronaActivity, then looking at Android's shadowed services: notifications, alarms, files,
 * preferences, logs, views and dialogs. startApp grabs the runtime's Lua state through a listener,
 * and lua() runs snippets in that state. idle() moves the main looper's clock forward so posted
 * and delayed work fires. Results are checked both by Lua asserts, which surface as Java
 * exceptions, and by JUnit asserts on the shadows.
 */
package team.gramoxone.onthehook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.naef.jnlua.LuaState;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.Permission;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Each job is called from Lua through the app as it starts: CoronaApplication, CoronaActivity, onLoaded. */
@RunWith(RobolectricTestRunner.class)
public class YHCoronaPluginsTest {
    private CoronaActivity activity;
    /**
     * The app's Lua state, set in onLoaded while setup() runs the activity's onCreate; it stays
     * null if no runtime is created.
     */
    private LuaState L;

    @Before
    public void startApp() {
        // The listener must be added before buildActivity, because onLoaded fires inside onCreate
        // and the list is walked only then.
        CoronaEnvironment.addRuntimeListener(new CoronaRuntimeListener() {
            @Override
            public void onLoaded(CoronaRuntime runtime) {
                L = runtime.getLuaState();
            }
        });
        activity = Robolectric.buildActivity(CoronaActivity.class).setup().get();
    }

    /** Runs Lua in the app's state; a failed Lua assert fails the test. */
    private void lua(String code) {
        // load pushes the compiled chunk and call(0, 0) runs it with no arguments and keeps no
        // results, so the stack ends where it began; a Lua error comes out of call as a LuaError.
        L.load(code, "test");
        L.call(0, 0);
    }

    private void idle(long ms) {
        // Advances the fake clock and runs every main-looper task due by then, including tasks
        // queued through the runtime's dispatcher.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String luaString(byte[] bytes) {
        StringBuilder s = new StringBuilder("\"");
        // Each byte becomes a three-digit decimal escape, so NULs and bytes above 127 survive
        // load; b & 0xff maps signed bytes to 0..255, e.g. -119 becomes \137.
        for (byte b : bytes) { s.append(String.format("\\%03d", b & 0xff)); }
        return s.append('"').toString();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void isInternetConnectedGivesFalseWithoutNetwork() {
        // == also compares types, so nil or 0 would fail here; only the boolean false passes.
        lua("assert(YHPlugins.isInternetConnected() == false)");
    }

    @Test
    public void scheduledNotificationIsPostedAfterItsDelay() {
        lua("YHPlugins.scheduleNotification(1000, 'lee', 'Lee', 'Are you there?', 3)");
        // The 999/1 split pins the boundary: nothing is posted at 999 ms, and the notification
        // appears exactly at 1000 ms.
        idle(999);
        assertTrue(notifications().isEmpty());
        idle(1);
        Notification n = notifications().get(0);
        assertEquals("Lee", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Are you there?", n.extras.getString(Notification.EXTRA_TEXT));
        // The fifth Lua argument becomes the notification's number.
        assertEquals(3, n.number);
    }

    @Test
    public void notificationOfTheSenderOnScreenAtFiringTimeIsSuppressed() {
        // The sender is marked as on screen after scheduling, so the check has to happen when the
        // notification fires, not when it is scheduled.
        lua("YHPlugins.scheduleNotification(1000, 'kim', 'Kim', 'hi', 1)"
                + " YHPlugins.setNowNameForNotification('kim')");
        idle(1000);
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void unscheduleNotificationLeavesNothingToPost() {
        lua("YHPlugins.scheduleNotification(1000, 'lee', 'Lee', 'a', 1)"
                + " YHPlugins.scheduleNotification(2000, 'park', 'Park', 'b', 1)"
                + " YHPlugins.unscheduleNotification()");
        // 5000 ms is well past both delays, so neither pending notification survives the
        // unschedule.
        idle(5000);
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void savedFileLoadsBack() {
        // A missing file gives false from canLoadFile and nil from loadFile. Saving into a folder
        // that does not exist gives false instead of creating the folder.
        lua("assert(YHPlugins.saveFile('hello world', 'a.txt') == true)"
                + " assert(YHPlugins.loadFile('a.txt') == 'hello world')"
                + " assert(YHPlugins.canLoadFile('a.txt') == true)"
                + " assert(YHPlugins.canLoadFile('never.txt') == false)"
                + " assert(YHPlugins.loadFile('never.txt') == nil)"
                + " assert(YHPlugins.saveFile('data', 'no-folder/c.txt') == false)");
        assertTrue(new File(Environment.getExternalStorageDirectory(), "onthehook/a.txt").exists());
    }

    @Test
    public void permissionAnswerReachesOnRefreshAfterTheCall() {
        // onRefresh counts only 'popup' events; none arrives while requestPermission is still
        // running.
        lua("popups = 0 function onRefresh(name) if name == 'popup' then popups = popups + 1 end end"
                + " YHPlugins.requestPermission() assert(popups == 0)");
        // Android takes one request at a time: the second one is cancelled at once.
        idle(0);
        lua("assert(popups == 1)");
        // Answers the pending request as Allow; the second popup arrives only once idle lets the
        // answer through.
        Launcher.allowPermissionRequest(activity);
        idle(0);
        lua("assert(popups == 2)");
    }

    @Test
    public void saveTimeSlotsReadBack() {
        // Slots are independent: writing slot 6 leaves slot 2 at 77, and a slot never written
        // reads -1.
        lua("YHPlugins.writeSaveTime(2, 77) assert(YHPlugins.readSaveTime(2) == 77)"
                + " assert(YHPlugins.readSaveTime(1) == -1)"
                + " YHPlugins.writeSaveTime(6, 5) assert(YHPlugins.readSaveTime(6) == 5)"
                + " assert(YHPlugins.readSaveTime(2) == 77)");
    }

    @Test
    public void makePhotoImageGivesASquarePngOfTheWidth() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The 20x30 source is taller than wide, so a square result must take the width as its
        // side.
        Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // u32 reads four bytes big-endian. In a PNG the 8-byte signature is followed by the IHDR
        // length and tag, which puts width at byte 17 and height at byte 21. A width of 20 is
        // bytes 0,0,0,20, which u32 turns into 20.
        lua("local out = YHPlugins.makePhotoImage(" + luaString(png.toByteArray()) + ")"
                + " local function u32(i) local a, b, c, d = out:byte(i, i + 3) return ((a * 256 + b) * 256 + c) * 256 + d end"
                + " assert(out:sub(1, 8) == '\\137PNG\\r\\n\\026\\n')"
                + " assert(u32(17) == 20 and u32(21) == 20)");
    }

    @Test
    public void saveImageToMyPicSavesAPngOrSaysItFailed() {
        // With invalid data rejected, decoding 'no image' fails, so the second call must return
        // the failure message.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        lua("saved = YHPlugins.saveImageToMyPic(" + luaString(png.toByteArray()) + ")"
                + " assert(YHPlugins.saveImageToMyPic('no image') == '저장하는 중 문제가 발생했습니다. 다시 시도해주세요.')");
        File[] pictures = new File(Environment.getExternalStorageDirectory(), "Pictures/onthehook").listFiles();
        // Exactly one file shows that the failed call wrote nothing; the first call's message must
        // name that file's path.
        assertEquals(1, pictures.length);
        lua("assert(saved == \"'" + pictures[0] + "'에 저장하였습니다.\")");
    }

    @Test
    public void javaPrintLogsAndNavigationBarHeightIsANumber() {
        lua("YHPlugins.javaPrint('hello log') assert(type(YHPlugins.getNavigationBarHeight()) == 'number')");
        // The Lua text is logged under the tag "OTH debug".
        assertEquals("hello log", ShadowLog.getLogsForTag("OTH debug").get(0).msg);
    }

    @Test
    public void missingArgumentRaisesALuaErrorAndTheAppGoesOn() {
        // saveFile called with one argument hits the index-2 check, which finds nil and raises
        // "bad argument #2 (string expected, got nil)"; pcall catches it. The next call succeeding
        // shows the state still works after the error.
        lua("local ok, err = pcall(YHPlugins.saveFile, 'data')"
                + " assert(not ok and err:find('bad argument #2'))"
                + " assert(YHPlugins.saveFile('data', 'b.txt') == true)");
    }

    @Test
    public void getPreversionDataReadsWhatThePreviousVersionStored() {
        // commit writes synchronously, so the value is in place before Lua reads it; a missing key
        // yields '' rather than nil.
        activity.getSharedPreferences("ID_PREF2", Context.MODE_PRIVATE).edit().putString("userId", "oth-42").commit();
        lua("assert(YHPlugins.getPreversionData('userId') == 'oth-42')"
                + " assert(YHPlugins.getPreversionData('never') == '')");
    }

    @Test
    public void restartAppSchedulesARelaunchThenEndsTheProcess() {
        final int[] exits = {0};
        // The manager counts exit attempts and throws instead of exiting. The throw unwinds
        // through Lua as a RuntimeException. checkPermission is a no-op so that setting and later
        // clearing the manager is allowed.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                exits[0]++;
                throw new SecurityException("exit");
            }

            @Override
            public void checkPermission(Permission perm) {}
        });
        try {
            lua("YHPlugins.restartApp()");
            fail("restartApp returned");
        } catch (RuntimeException expected) {
        } finally {
            // Removing the manager keeps later tests from having their exits blocked.
            System.setSecurityManager(null);
        }
        assertEquals(1, exits[0]);
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        // The relaunch alarm must be an RTC alarm set about 100 ms ahead, within 50 ms either way.
        assertEquals(System.currentTimeMillis() + 100, alarm.getTriggerAtMs(), 50);
        // The alarm's intent must resolve to an activity of this app.
        assertNotNull(activity.getPackageManager().resolveActivity(shadowOf(alarm.operation).getSavedIntent(), 0));
    }

    @Test
    public void bannerHeightIsZeroUntilTheBannerShows() {
        // The height is 0 before setBannerAd; setBannerAd then adds the banner through
        // runOnUiThread on the test's main thread.
        lua("assert(YHPlugins.getBannerAdHeight() == 0) YHPlugins.setBannerAd() ratio = YHPlugins.getBannerAdHeight()");
        View banner = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        // 50 dp in pixels: at density 2 that is 100.
        assertEquals(50 * metrics.density, banner.getLayoutParams().height, 0.5);
        // The Lua value is a ratio, banner pixels over the display's real pixel height; e.g. 100
        // px on a 2000 px screen gives 0.05.
        lua("assert(math.abs(ratio - " + (float) banner.getLayoutParams().height / metrics.heightPixels + ") < 1e-6)");
    }

    @Test
    public void interstitialAdShowsAFullScreenPlaceholder() {
        lua("YHPlugins.showInterstitialAd()");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void gpgsLoginStateFollowsLoginAndLogout() {
        lua("assert(YHPlugins.gpgsIsLogined() == false) YHPlugins.gpgsLogin()"
                + " assert(YHPlugins.gpgsIsLogined() == true) YHPlugins.gpgsLogout()"
                + " assert(YHPlugins.gpgsIsLogined() == false)");
    }

    @Test
    public void gpgsSavedGameLoadsBackToOnRefresh() {
        // The saved data holds a NUL byte to show binary data survives the round trip. loaded
        // stays nil at first because gpgsLoad answers through the dispatcher, after the call has
        // returned.
        lua("function onRefresh(name, data) loaded = name .. ':' .. data end"
                + " YHPlugins.gpgsLogin() YHPlugins.gpgsSave('save\\0data') YHPlugins.gpgsLoad()"
                + " assert(loaded == nil)");
        idle(0);
        // After idle(0) the queued task has called onRefresh with the name and the bytes saved
        // earlier.
        lua("assert(loaded == 'gpgsLoad:save\\0data')");
    }

    @Test
    public void gpgsSaveWhileSignedOutStoresNothing() {
        lua("YHPlugins.gpgsSave('lost')");
        // Without gpgsLogin no save file appears in the app's files folder.
        assertTrue(!new File(activity.getFilesDir(), "OTH_save_file.sav").exists());
    }
}
