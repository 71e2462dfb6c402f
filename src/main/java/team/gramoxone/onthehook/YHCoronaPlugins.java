/*
 * Exposes Android services to a Corona Lua game as one Lua table named YHPlugins: ads,
 * game-services saves, delayed local notifications, a connectivity ping, files under external
 * storage, preference lookup, image rounding and gallery saving, and screen-ratio helpers. The
 * host first calls addFlag for each wanted group, since ADMOB and GPGS build their helpers there,
 * and then addFunctions, which reads the flags once and registers only the matching
 * NamedJavaFunction classes. The functions share instance state: the list of pending notification
 * handlers, the sender name the user is viewing, and the device height used to turn pixel sizes
 * into fractions. Most functions do nothing when there is no current Corona activity.
 */
package team.gramoxone.onthehook;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Inner Func_ classes read and write this instance's fields, so one instance must both own the
 * flags and serve every registered Lua call.
 */
public class YHCoronaPlugins {
    /**
     * Static so the task built in requestRefresh can reach the Lua state; the constructor sets it,
     * and every new instance replaces it.
     */
    private static CoronaRuntime runtime;

    /**
     * Built by addFlag(ADMOB) only; the ad functions rely on it because they are registered only
     * when that flag is present.
     */
    private Admob admob;
    /**
     * Built by addFlag(GPGS) only, and used by the gpgs Lua functions that the same flag enables.
     */
    private Gpgs gpgs;
    /**
     * Divisor for getBannerAdHeight and getNavigationBarHeight, which return heights as fractions
     * of this value rather than in pixels.
     */
    private int realDeviceHeight;
    /**
     * Consulted by _makeFunctions when addFunctions runs, so flags added after that call register
     * no further functions. Duplicates are kept, but contains still tests true once.
     */
    public ArrayList<FLAG> flags = new ArrayList<FLAG>();

    /**
     * Read when a scheduled notification fires, not when it is scheduled, so a later
     * setNowNameForNotification still suppresses an already pending notification.
     */
    public String custom_nowName = "";
    /**
     * Copy-on-write lets unscheduleNotification iterate this list while main-thread runnables
     * remove their own handlers, without a ConcurrentModificationException.
     */
    public List<Handler> notificates = new CopyOnWriteArrayList<Handler>();

    private ProgressDialog mLoadingDialog = null;

    /**
     * deviceHeight should be nonzero, because the two height functions divide by it.
     */
    public YHCoronaPlugins(CoronaRuntime runtime, int deviceHeight){
        YHCoronaPlugins.runtime = runtime;
        realDeviceHeight = deviceHeight;
    }

    /**
     * Call after all addFlag calls; the function set is fixed from the flags present at this
     * moment.
     */
    public void addFunctions(CoronaRuntime runtime){
        LuaState L = runtime.getLuaState();

        NamedJavaFunction[] luaFunctions = _makeFunctions();
        // register creates or fills the global table YHPlugins with one entry per getName() value
        // and leaves that table on the Lua stack.
        L.register("YHPlugins", luaFunctions);
        // Pops the table that register left behind so the stack is balanced for the caller.
        L.pop(1);
    }

    /**
     * Builds a fresh instance of each enabled function group in flag order; with no flags the
     * returned array is empty and the Lua table gets no functions.
     */
    private NamedJavaFunction[] _makeFunctions(){
        ArrayList<NamedJavaFunction> func = new ArrayList<NamedJavaFunction>();

        if(flags.contains(FLAG.ADMOB)){
            func.add(new Func_setBannerAd());
            func.add(new Func_getBannerAdHeight());
            func.add(new Func_showInterstitialAd());
        }

        if(flags.contains(FLAG.GPGS)){
            func.add(new Func_gpgsIsLogined());
            func.add(new Func_gpgsLogin());
            func.add(new Func_gpgsLogout());
            func.add(new Func_gpgsSave());
            func.add(new Func_gpgsLoad());
        }

        if(flags.contains(FLAG.NOTIFICATION)){
            func.add(new Func_scheduleNotification());
            func.add(new Func_unscheduleNotification());
        }

        if(flags.contains(FLAG.NETWORK)){
            func.add(new Func_isInternetConnected());
        }

        // CUSTOM adds the game-specific functions listed in customAdd.
        if(flags.contains(FLAG.CUSTOM)){
            customAdd(func);
        }

        return func.toArray(new NamedJavaFunction[func.size()]);
    }

    /**
     * Passes a null runtime, which reaches gpgs.init when the flag is GPGS.
     */
    public void addFlag(FLAG flag){
        addFlag(flag, null);
    }

    /**
     * Initialisation happens before the flag is recorded, and each call creates a new helper, so
     * adding ADMOB or GPGS twice replaces the earlier helper.
     */
    public void addFlag(FLAG flag, CoronaRuntime runtime){
        if(flag == FLAG.ADMOB){
            CoronaActivity c = CoronaEnvironment.getCoronaActivity();

            admob = new Admob();
            admob.init(c);
        }

        if(flag == FLAG.GPGS){
            CoronaActivity c = CoronaEnvironment.getCoronaActivity();

            gpgs = new Gpgs();
            // The third argument is the save name given to the helper; the Lua gpgsSave and
            // gpgsLoad calls pass only data or nothing.
            gpgs.init(runtime, c, "OTH_save_file.sav");
        }

        // NETWORK, NOTIFICATION and CUSTOM need no setup, so for them only this line runs.
        flags.add(flag);
    }

    /**
     * Adds the CUSTOM group; getPrefStr itself is not registered and is reached only through
     * getPreversionData.
     */
    private void customAdd(ArrayList<NamedJavaFunction> func){
        func.add(new Func_getPreversionData());
        func.add(new Func_setNowNameForNotification());

        func.add(new Func_restartApp());

        func.add(new Func_saveFile());
        func.add(new Func_loadFile());
        func.add(new Func_canLoadFile());
        func.add(new Func_requestPermission());

        func.add(new Func_readSaveTime());
        func.add(new Func_writeSaveTime());

        func.add(new Func_makePhotoImage());
        func.add(new Func_saveImageToMyPic());

        func.add(new Func_javaPrint());

        func.add(new Func_getNavigationBarHeight());

    }

    /**
     * Each value gates one group of Lua functions in _makeFunctions; ADMOB and GPGS also trigger
     * helper setup in addFlag.
     */
    public enum FLAG
    {
        NETWORK, NOTIFICATION, ADMOB, CUSTOM, GPGS,
    }

    // Calls the Lua global onRefresh with the given callback name on the Corona thread
    private void requestRefresh(final String callbackName) {
        // send queues the task for the Corona runtime thread, so Lua is called there and not on
        // the Android thread that delivered a permission result.
        runtime.getTaskDispatcher().send(new CoronaRuntimeTask() {
            @Override
            public void executeUsing(CoronaRuntime runtime) {
                // Uses the static field rather than the task's runtime parameter, which shadows
                // it.
                LuaState L = YHCoronaPlugins.runtime.getLuaState();
                try {
                    // Calls onRefresh(callbackName) with one argument and no results; a missing
                    // global makes call throw, which is caught and printed.
                    L.getGlobal("onRefresh");
                    L.pushString(callbackName);
                    L.call(1, 0);
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }


    /**
     * Lua call isInternetConnected() returns true when one ping succeeds; the call blocks the
     * calling thread until ping exits.
     */
    public class Func_isInternetConnected implements NamedJavaFunction{
        @Override
        public String getName() {
            return "isInternetConnected";
        }

        @Override
        public int invoke(LuaState luaState) {
            CoronaActivity c = CoronaEnvironment.getCoronaActivity();
            if(c == null) { return 1; }

            boolean result = false;
            try{
                // Runs the system ping binary for a single packet; an exec failure lands in the
                // IOException branch and leaves the result false.
                Process p = Runtime.getRuntime().exec("ping -c 1 google.com");
                // Exit code 0 means a reply came back; any other code, such as for an unreachable
                // host, gives false.
                int returnVal = p.waitFor();
                result = returnVal == 0;
            }catch (InterruptedException e){
                e.printStackTrace();
            }catch (IOException e){
                e.printStackTrace();
            }

            luaState.pushBoolean(result);
            return 1;
        }
    }

    /**
     * Lua call scheduleNotification(delayMs, name, title, text, count) posts a notification after
     * the delay, unless the user is viewing that name when it fires.
     */
    public class Func_scheduleNotification implements NamedJavaFunction{
        @Override
        public String getName() {
            return "scheduleNotification";
        }

        @Override
        public int invoke(LuaState luaState) {
            final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
            if(activity == null) { return 1; }


            // The delay is in milliseconds because it is passed to postDelayed; the cast to long
            // truncates fractions, so 1500.9 waits 1500 ms.
            double delay = luaState.checkNumber(1);
            final String realName = luaState.checkString(2);
            final String nameTitle = luaState.checkString(3);
            final String infoText = luaState.checkString(4);
            // Sent as the notification badge number after truncation to int.
            final double notReadCount = luaState.checkNumber(5);
            // A new handler per call lets unscheduleNotification cancel each pending notification
            // through its own handler.
            final Handler h = new Handler(Looper.getMainLooper());
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Resources res = activity.getResources();
                    // Current time truncated to int serves as the PendingIntent request code, so
                    // notifications built at different times get separate intents.
                    int rand = (int)System.currentTimeMillis();

                    // The name extra tells the relaunched activity which sender the notification
                    // belongs to.
                    Intent intent = new Intent(activity.getApplicationContext(), CoronaActivity.class);
                    intent.putExtra("name", realName);
                    // FLAG_UPDATE_CURRENT refreshes the extras if an intent with the same request
                    // code already exists.
                    PendingIntent pendingIntent = PendingIntent.getActivity(activity, rand,
                            intent, PendingIntent.FLAG_UPDATE_CURRENT);

                    NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

                    NotificationCompat.Builder builder;

                    // From Android O on a builder needs a channel; the channel id is the package
                    // name, so every call reuses one channel instead of adding another.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel channel = new NotificationChannel(activity.getPackageName(),
                                "온더훅", NotificationManager.IMPORTANCE_DEFAULT);
                        notificationManager.createNotificationChannel(channel);

                        builder = new NotificationCompat.Builder(activity, channel.getId());
                    }else{
                        builder = new NotificationCompat.Builder(activity);
                    }

                    // Auto-cancel removes the notification when tapped; DEFAULT_ALL applies the
                    // system sound, vibration and light defaults.
                    builder.setContentTitle(nameTitle)
                    .setContentText(infoText)
                    .setTicker("새 알림이 도착했습니다").setContentIntent(pendingIntent)
                    .setAutoCancel(true).setNumber((int) notReadCount)
                    .setWhen(System.currentTimeMillis()).setDefaults(Notification.DEFAULT_ALL);

                    builder.setSmallIcon(R.mipmap.ic_launcher);
                    builder.setLargeIcon(BitmapFactory.decodeResource(res, R.mipmap.ic_launcher));

                    // Category, priority and visibility are set only on Lollipop and later.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        builder.setCategory(Notification.CATEGORY_MESSAGE).setPriority(Notification.PRIORITY_HIGH)
                                .setVisibility(Notification.VISIBILITY_PUBLIC);
                    }

                    // Skip the notification while the user is already viewing this sender
                    int id = nameTitle.hashCode();
                    // The hash of the title is the notification id, so a newer notification with
                    // the same title replaces the one still shown.
                    if(!custom_nowName.equals(realName)) {
                        notificationManager.notify(id, builder.build());
                    }

                    // Removes the handler once it has fired, so the list holds only handlers still
                    // pending.
                    notificates.remove(h);
                }
            }, (long)delay);

            // Added after posting; the runnable cannot run before this line because it runs on the
            // main looper after the delay.
            notificates.add(h);
            return 1;
        }
    }

    /**
     * Lua call unscheduleNotification() cancels every notification still waiting; ones already
     * shown stay on screen.
     */
    public class Func_unscheduleNotification implements NamedJavaFunction{
        @Override
        public String getName() {
            return "unscheduleNotification";
        }

        @Override
        public int invoke(LuaState luaState) {
            CoronaActivity c = CoronaEnvironment.getCoronaActivity();
            if(c == null) { return 1; }

            // removeCallbacksAndMessages with null drops every pending runnable of that handler,
            // which is the single delayed notification.
            for(Handler h : notificates){
                h.removeCallbacksAndMessages(null);
            }

            // Clearing after cancelling leaves nothing for a fired runnable to remove.
            notificates.clear();
            return 1;
        }
    }

    /**
     * Lua call setBannerAd() forwards to the ad helper built by addFlag(ADMOB).
     */
    public class Func_setBannerAd implements NamedJavaFunction{
        @Override
        public String getName() {
            return "setBannerAd";
        }

        @Override
        public int invoke(LuaState luaState) {
            CoronaActivity c = CoronaEnvironment.getCoronaActivity();
            if(c == null) { return 1; }

            admob.setBannerAd();
            return 1;
        }
    }

    /**
     * Lua call getBannerAdHeight() returns the banner height divided by the device height given to
     * the constructor.
     */
    public class Func_getBannerAdHeight implements NamedJavaFunction{
        @Override
        public String getName() {
            return "getBannerAdHeight";
        }

        @Override
        public int invoke(LuaState luaState) {
            CoronaActivity c = CoronaEnvironment.getCoronaActivity();
            if(c == null) { return 1; }

            luaState.pushNumber(admob.getBannerAdHeight() / realDeviceHeight);
            return 1;
        }
    }

    /**
     * Lua call showInterstitialAd() forwards to the ad helper.
     */
    public class Func_showInterstitialAd implements NamedJavaFunction{
        @Override
        public String getName() {
            return "showInterstitialAd";
        }

        @Override
        public int invoke(LuaState luaState) {
            CoronaActivity c = CoronaEnvironment.getCoronaActivity();
            if(c == null) { return 1; }

            admob.showInterstitialAd();
            return 1;
        }
    }

    /**
     * Lua call gpgsIsLogined() returns the helper's sign-in state for the current activity.
     */
    public class Func_gpgsIsLogined implements NamedJavaFunction{
        @Override
        public String getName() {
            return "gpgsIsLogined";
        }

        @Override
        public int invoke(LuaState luaState) {
            CoronaActivity c = CoronaEnvironment.getCoronaActivity();
            if(c == null) { return 1; }

            luaState.pushBoolean(gpgs.isLogined(c));

            return 1;
        }
    }

    public class Func_gpgsLogin implements NamedJavaFunction{
        @Override
        public String getName() {
            return "gpgsLogin";
        }

        @Override
        public int invoke(LuaState luaState) {
            CoronaActivity c = CoronaEnvironment.getCoronaActivity();
            if(c == null) { return 1; }

            gpgs.login(c);

            return 1;
        }
    }

    public class Func_gpgsLogout implements NamedJavaFunction{
        @Override
        public String getName() {
            return "gpgsLogout";
        }

        @Override
        public int invoke(LuaState luaState) {
            CoronaActivity c = CoronaEnvironment.getCoronaActivity();
            if(c == null) { return 1; }

            gpgs.logoff(c);

            return 1;
        }
    }

    /**
     * Lua call gpgsSave(data) passes the Lua string's raw bytes to the helper, so binary content
     * is kept as is.
     */
    public class Func_gpgsSave implements NamedJavaFunction{
        @Override
        public String getName() {
            return "gpgsSave";
        }

        @Override
        public int invoke(LuaState luaState) {
            CoronaActivity c = CoronaEnvironment.getCoronaActivity();
            if(c == null) { return 1; }

            byte[] data = luaState.checkByteArray(1);

            gpgs.save(c, data);

            return 1;
        }
    }

    /**
     * Lua call gpgsLoad() starts a load through the helper and returns nothing directly.
     */
    public class Func_gpgsLoad implements NamedJavaFunction{
        @Override
        public String getName() {
            return "gpgsLoad";
        }

        @Override
        public int invoke(LuaState luaState) {
            CoronaActivity c = CoronaEnvironment.getCoronaActivity();
            if(c == null) { return 1; }

            gpgs.load(c);

            return 1;
        }
    }





    /**
     * Lua call restartApp() relaunches the game by scheduling the activity and ending the process.
     */
    public class Func_restartApp implements NamedJavaFunction{
        @Override
        public String getName() {
            return "restartApp";
        }

        @Override
        public int invoke(LuaState luaState) {
            CoronaActivity c = CoronaEnvironment.getCoronaActivity();
            if(c == null) { return 1; }

            // Schedule a relaunch shortly after, then kill the current process
            Context mContext = c.getApplicationContext();
            // Fixed request code paired with FLAG_CANCEL_CURRENT, so repeated restarts replace one
            // another's pending intent.
            int PendingId = 123456;
            Intent mIntent = new Intent(mContext, CoronaActivity.class);
            PendingIntent mPendingIntent = PendingIntent.getActivity(mContext, PendingId, mIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager mgr = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
            // The alarm fires 100 ms of wall-clock time later and starts the activity in a new
            // process.
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
            // The process is killed right after the alarm is set, so nothing after these lines
            // runs.
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);

            return 1;
        }
    }

    /**
     * Lua call saveFile(data, name) overwrites onthehook/name on external storage with data and
     * returns whether the write succeeded.
     */
    public class Func_saveFile implements NamedJavaFunction{
        @Override
        public String getName() {
            return "saveFile";
        }

        @Override
        public int invoke(LuaState luaState) {
            CoronaActivity c = CoronaEnvironment.getCoronaActivity();
            if(c == null) { return 1; }

            // requestPermissions only opens the system prompt and does not wait, so the write
            // below proceeds before the user answers.
            if (ContextCompat.checkSelfPermission(c, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(c, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
            }
            if (ContextCompat.checkSelfPermission(c, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(c, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
            }

            // mkdirs also creates missing parent folders; its result is not checked, and a failed
            // create shows up as an IOException on write.
            File saveDir = new File(Environment.getExternalStorageDirectory(), "onthehook/");
            if (!saveDir.exists()) { saveDir.mkdirs(); }

            String data = luaState.checkString(1);
            String name = luaState.checkString(2);

            String path = Environment.getExternalStorageDirectory()+"/onthehook/";
            File saveFile = new File(path, name);

            FileWriter fw;
            try {
                // false for the append flag truncates any existing file.
                fw = new FileWriter(saveFile, false);
                fw.write(data);
                fw.close();
                // true is pushed only on a successful write. On failure false is pushed.
                luaState.pushBoolean(true);
            } catch (IOException e) {
                e.printStackTrace();
                luaState.pushBoolean(false);
            }

            // Logs the full saved content under a debug tag.
            Log.d("OTH debug3", path+" "+name+" "+data);
            return 1;
        }
    }

    /**
     * Lua call loadFile(name) returns the text of onthehook/name, or nil when that file does not
     * exist.
     */
    public class Func_loadFile implements NamedJavaFunction{
        @Override
        public String getName() {
            return "loadFile";
        }

        @Override
        public int invoke(LuaState luaState) {
            CoronaActivity c = CoronaEnvironment.getCoronaActivity();
            if(c == null) { return 1; }

            if (ContextCompat.checkSelfPermission(c, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(c, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
            }
            if (ContextCompat.checkSelfPermission(c, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(c, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
            }

            File saveDir = new File(Environment.getExternalStorageDirectory(), "onthehook/");
            if (!saveDir.exists()) { saveDir.mkdirs(); }

            String name = luaState.checkString(1);

            String path = Environment.getExternalStorageDirectory()+"/onthehook/";
            File saveFile = new File(path, name);
            // Existence is checked before reading, which is how a missing file yields nil instead
            // of an empty string.
            if (saveFile.exists()) {
                String sentence = "";
                try {
                    StringBuffer strBuffer = new StringBuffer();
                    BufferedReader reader = new BufferedReader(new FileReader(saveFile));
                    // readLine strips line breaks, so joined content loses them: a file holding
                    // "a", newline, "b" comes back as "ab".
                    String line = reader.readLine();
                    while(line != null) {
                        strBuffer.append(line);
                        line = reader.readLine();
                    }
                    sentence = strBuffer.toString();

                    reader.close();
                } catch (Exception e){
                    e.printStackTrace();
                }

                // Pushes an empty string when reading fails. When the file does not exist, nil
                // is pushed.
                luaState.pushString(sentence);
                Log.d("OTH debug2", path+" "+name+" "+sentence);
            } else {
                luaState.pushNil();
            }

            return 1;
        }
    }

    /**
     * Lua call requestPermission() asks for each missing storage permission and has the game
     * refresh after each answer.
     */
    public class Func_requestPermission implements NamedJavaFunction{
        @Override
        public String getName() {
            return "requestPermission";
        }

        @Override
        public int invoke(LuaState luaState) {
            CoronaActivity c = CoronaEnvironment.getCoronaActivity();
            if(c == null) { return 1; }

            if (ContextCompat.checkSelfPermission(c, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // The activity hands out a request code tied to this handler, so the answer to
                // this specific request reaches it.
                int requestResponseCode = c.registerRequestPermissionsResultHandler(new CoronaActivity.OnRequestPermissionsResultHandler() {
                    @Override
                    public void onHandleRequestPermissionsResult(CoronaActivity coronaActivity, int requestResponseCode, String[] permissions, int[] grantResults) {
                        // Calls Lua onRefresh("popup") on the runtime thread whatever the user
                        // chose; the grant results are not inspected.
                        requestRefresh("popup");
                    }
                });

                ActivityCompat.requestPermissions(c, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestResponseCode);
            }
            // A second independent request, so when both permissions are missing onRefresh may be
            // called twice.
            if (ContextCompat.checkSelfPermission(c, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                int requestResponseCode = c.registerRequestPermissionsResultHandler(new CoronaActivity.OnRequestPermissionsResultHandler() {
                    @Override
                    public void onHandleRequestPermissionsResult(CoronaActivity coronaActivity, int requestResponseCode, String[] permissions, int[] grantResults) {
                        requestRefresh("popup");
                    }
                });

                ActivityCompat.requestPermissions(c, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, requestResponseCode);
            }

            return 1;
        }
    }

    /**
     * Lua call canLoadFile(name) returns whether onthehook/name exists, without reading it.
     */
    public class Func_canLoadFile implements NamedJavaFunction{
        @Override
        public String getName() {
            return "canLoadFile";
        }

        @Override
        public int invoke(LuaState luaState) {
            CoronaActivity c = CoronaEnvironment.getCoronaActivity();
            if(c == null) { return 1; }

            if (ContextCompat.checkSelfPermission(c, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(c, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
            }
            if (ContextCompat.checkSelfPermission(c, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(c, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
            }

            File saveDir = new File(Environment.getExternalStorageDirectory(), "onthehook/");
            if (!saveDir.exists()) { saveDir.mkdirs(); }

            String name = luaState.checkString(1);

            String path = Environment.getExternalStorageDirectory()+"/onthehook/";
            boolean exists = new File(path, name).exists();

            luaState.pushBoolean(exists);
            Log.d("OTH debug", path+" "+exists);

            return 1;
        }
    }

    /**
     * Lua call readSaveTime(index) returns the integer at that index in the JSON array stored in
     * onthehook/save.ini.
     */
    public class Func_readSaveTime implements NamedJavaFunction{
        @Override
        public String getName() {
            return "readSaveTime";
        }

        @Override
        public int invoke(LuaState luaState) {
            CoronaActivity c = CoronaEnvironment.getCoronaActivity();
            if(c == null) { return 1; }

            if (ContextCompat.checkSelfPermission(c, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(c, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
            }
            if (ContextCompat.checkSelfPermission(c, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(c, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
            }

            File saveDir = new File(Environment.getExternalStorageDirectory(), "onthehook/");
            if (!saveDir.exists()) { saveDir.mkdirs(); }

            // checkInteger raises a Lua error for a non-number argument before any file is
            // touched.
            int index = luaState.checkInteger(1);
            String path = Environment.getExternalStorageDirectory()+"/onthehook/";
            File iniFile = new File(path, "save.ini");
            // When save.ini is missing, empty or unreadable, nothing is pushed, unlike the nil
            // pushed for a bad index.
            if (iniFile.exists()) {
                String sentence = "";
                try {
                    StringBuffer strBuffer = new StringBuffer();
                    BufferedReader reader = new BufferedReader(new FileReader(iniFile));
                    String lineString = reader.readLine();
                    while(lineString != null) {
                        strBuffer.append(lineString);
                        lineString = reader.readLine();
                    }
                    sentence = strBuffer.toString();

                    reader.close();
                } catch (Exception e){
                    e.printStackTrace();
                }
                if(sentence != null && !sentence.isEmpty()) {
                    JSONArray array = null;
                    try {
                        array = new JSONArray(sentence);
                        // getInt throws JSONException when the index is out of range or the slot
                        // holds null or a non-number. nil is pushed in that case. A fresh file
                        // from writeSaveTime has null at index 0.
                        luaState.pushInteger(array.getInt(index));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        luaState.pushNil();
                    }
                }
            }

            return 1;
        }
    }

    /**
     * Lua call writeSaveTime(index, time) stores time at index in the JSON array in save.ini,
     * creating the file on first use.
     */
    public class Func_writeSaveTime implements NamedJavaFunction{
        @Override
        public String getName() {
            return "writeSaveTime";
        }

        @Override
        public int invoke(LuaState luaState) {
            CoronaActivity c = CoronaEnvironment.getCoronaActivity();
            if(c == null) { return 1; }

            if (ContextCompat.checkSelfPermission(c, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(c, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
            }
            if (ContextCompat.checkSelfPermission(c, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(c, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
            }

            File saveDir = new File(Environment.getExternalStorageDirectory(), "onthehook/");
            if (!saveDir.exists()) { saveDir.mkdirs(); }

            int index = luaState.checkInteger(1);
            int saveTime = luaState.checkInteger(2);

            String path = Environment.getExternalStorageDirectory()+"/onthehook/";
            File iniFile = new File(path, "save.ini");
            // Stays null when an existing file cannot be parsed or is empty, and then the file is
            // left untouched.
            JSONArray array = null;
            if (iniFile.exists()) {
                String sentence = "";
                try {
                    StringBuffer strBuffer = new StringBuffer();
                    BufferedReader reader = new BufferedReader(new FileReader(iniFile));
                    String lineString = reader.readLine();
                    while(lineString != null) {
                        strBuffer.append(lineString);
                        lineString = reader.readLine();
                    }
                    sentence = strBuffer.toString();

                    reader.close();
                } catch (Exception e){
                    e.printStackTrace();
                }
                if(sentence != null && !sentence.isEmpty()) {
                    try {
                        array = new JSONArray(sentence);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // New arrays get slots 1 to 3 set to -1; putting at index 1 on an empty array pads
                // index 0 with null, giving [null,-1,-1,-1].
                array = new JSONArray();
                try {
                    array.put(1, -1); array.put(2, -1); array.put(3, -1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if(array != null) {
                try {
                    // put grows the array with nulls as needed: writeSaveTime(5, 300) on
                    // [null,-1,-1,-1] gives [null,-1,-1,-1,null,300]; a negative index throws and
                    // the array is saved unchanged.
                    array.put(index, saveTime);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The whole array is written back on one line, which matches the line-joining
                // reads.
                String str = array.toString();

                FileWriter fw;
                try {
                    fw = new FileWriter(iniFile, false);
                    fw.write(str);
                    fw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return 1;
        }
    }

    /**
     * Lua call getPreversionData(key) returns the same as getPrefStr with the same arguments.
     */
    public class Func_getPreversionData implements NamedJavaFunction{
        @Override
        public String getName() {
            return "getPreversionData";
        }

        @Override
        public int invoke(LuaState luaState) {
            CoronaActivity c = CoronaEnvironment.getCoronaActivity();
            if(c == null) { return 1; }

            // Reuses the preference lookup on the same Lua stack, so argument 1 is the key and its
            // push becomes this call's result.
            return new Func_getPrefStr().invoke(luaState);
        }
    }

    /**
     * Lua call setNowNameForNotification(name) sets the sender name used to suppress notifications
     * that fire while it matches.
     */
    public class Func_setNowNameForNotification implements NamedJavaFunction{
        @Override
        public String getName() {
            return "setNowNameForNotification";
        }

        @Override
        public int invoke(LuaState luaState) {
            CoronaActivity c = CoronaEnvironment.getCoronaActivity();
            if(c == null) { return 1; }

            custom_nowName = luaState.checkString(1);
            return 1;
        }
    }

    /**
     * Reads argument 1 as a key in the ID_PREF2 preferences and returns its string, or an empty
     * string when the key is absent.
     */
    public class Func_getPrefStr implements NamedJavaFunction{
        @Override
        public String getName() {
            return "getPrefStr";
        }

        @Override
        public int invoke(LuaState luaState) {
            CoronaActivity c = CoronaEnvironment.getCoronaActivity();
            if(c == null) { return 1; }

            String str = luaState.checkString(1);
            SharedPreferences sp = c.getSharedPreferences("ID_PREF2", Context.MODE_PRIVATE);
            String result = sp.getString(str, "");
            luaState.pushString(result);

            return 1;
        }
    }

    /**
     * Lua call makePhotoImage(bytes) decodes an image, crops it to a circle and returns the PNG
     * bytes as a Lua string.
     */
    public class Func_makePhotoImage implements NamedJavaFunction{
        @Override
        public String getName() {
            return "makePhotoImage";
        }

        @Override
        public int invoke(LuaState luaState) {
            CoronaActivity c = CoronaEnvironment.getCoronaActivity();
            if(c == null) { return 1; }

            byte[] data = luaState.checkByteArray(1);

            // decodeByteArray returns null for bytes it cannot decode, and the null then reaches
            // getRoundedCornerBitmap.
            Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
            bm = getRoundedCornerBitmap(bm);

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 40 has no effect on the output.
            bm.compress(Bitmap.CompressFormat.PNG, 40, stream);
            byte[] byteArray = stream.toByteArray();

            // Frees the rounded copy's pixels once its bytes are in the stream.
            bm.recycle();
            // pushString with a byte array keeps the binary content, which Lua can then write to a
            // file.
            luaState.pushString(byteArray);
            return 1;
        }
    }

    /**
     * Lua call saveImageToMyPic(bytes) writes the image as a PNG under Pictures/onthehook and
     * returns a user-facing result message.
     */
    public class Func_saveImageToMyPic implements NamedJavaFunction{
        @Override
        public String getName() {
            return "saveImageToMyPic";
        }

        @Override
        public int invoke(LuaState luaState) {
            CoronaActivity c = CoronaEnvironment.getCoronaActivity();
            if(c == null) { return 1; }

            byte[] bytes = luaState.checkByteArray(1);

            if (ContextCompat.checkSelfPermission(c, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(c, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
            }
            if (ContextCompat.checkSelfPermission(c, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(c, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
            }

            File saveDir = new File(Environment.getExternalStorageDirectory(), "Pictures/");
            if (!saveDir.exists()) { saveDir.mkdirs(); }
            // The first mkdirs handles Pictures alone; this one creates the onthehook subfolder
            // inside it.
            saveDir = new File(Environment.getExternalStorageDirectory(), "Pictures/onthehook/");
            if (!saveDir.exists()) { saveDir.mkdirs(); }

            File saveFile = null;
            String imgName;
            try {
                long mNow = System.currentTimeMillis();
                Date mReDate = new Date(mNow);
                // The name is built from a 17-digit timestamp down to milliseconds, so saves in
                // different milliseconds get different files.
                SimpleDateFormat mFormat = new SimpleDateFormat("yyyyMMddhhmmssSSS");
                imgName = mFormat.format(mReDate);
                saveFile = new File( Environment.getExternalStorageDirectory(), "Pictures/onthehook/onthehook_"+imgName+".png" );

            } catch (Exception e) {
            }
            boolean isSuc = false;
            // A null file or an undecodable image skips the write and leads to the failure
            // message.
            if(saveFile != null && bytes != null) {
                Bitmap bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if(bm != null) {
                    try {
                        FileOutputStream out = new FileOutputStream(saveFile);
                        // The image is decoded and then re-encoded as PNG at full quality,
                        // whatever format the input bytes had.
                        bm.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.close();

                        // Make the saved image visible in the gallery
                        c.sendBroadcast(new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(saveFile)));

                        isSuc = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Success returns a message containing the saved path; any failure returns a fixed
            // retry message.
            if(isSuc){
                luaState.pushString("'"+saveFile.toString()+"'에 저장하였습니다.");
            }else{
                luaState.pushString("저장하는 중 문제가 발생했습니다. 다시 시도해주세요.");
            }
            return 1;
        }
    }

    /**
     * Returns a square ARGB bitmap whose side is the source width, keeping only the pixels inside
     * a circle and leaving the rest transparent.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
        // Both sides come from the width, so a 300x400 source gives a 300x300 result drawn from
        // its top 300 rows.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getWidth(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getWidth());
        final RectF rectF = new RectF(rect);
        // A corner radius of half the side turns the rounded rectangle into a full circle: width
        // 300 gives radius 150.
        final float roundPx = bitmap.getWidth()/2;

        paint.setAntiAlias(true);
        // Alpha 0 clears the canvas so pixels outside the circle stay transparent.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        // SRC_IN keeps source pixels only where the circle was painted, using the circle's alpha
        // as a mask.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // Source and destination rects are equal, so the bitmap is copied pixel for pixel with no
        // scaling.
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * Lua call javaPrint(text) writes text to the Android log under the OTH debug tag.
     */
    public class Func_javaPrint implements NamedJavaFunction{
        @Override
        public String getName() {
            return "javaPrint";
        }

        @Override
        public int invoke(LuaState luaState) {
            CoronaActivity c = CoronaEnvironment.getCoronaActivity();
            if(c == null) { return 1; }

            String str = luaState.checkString(1);
            Log.d("OTH debug", str);
            return 1;
        }
    }

    /**
     * Lua call getNavigationBarHeight() returns the system navigation bar height as a fraction of
     * the device height.
     */
    public class Func_getNavigationBarHeight implements NamedJavaFunction{
        @Override
        public String getName() {
            return "getNavigationBarHeight";
        }

        @Override
        public int invoke(LuaState luaState) {
            CoronaActivity c = CoronaEnvironment.getCoronaActivity();
            if(c == null) { return 1; }

            int barHeight = 0;
            // Looks up the platform dimension by name; getIdentifier returns 0 when no such
            // resource exists, which leaves the height at 0.
            int resourceId = c.getResources().getIdentifier("navigation_bar_height", "dimen","android");
            if (resourceId > 0) {
                barHeight = c.getResources().getDimensionPixelSize(resourceId);
            }

            // Float division keeps the fraction: a 126 px bar on a 2520 px device gives 0.05,
            // where integer division would give 0.
            luaState.pushNumber((float)barHeight / (float)realDeviceHeight);
            return 1;
        }
    }
}
