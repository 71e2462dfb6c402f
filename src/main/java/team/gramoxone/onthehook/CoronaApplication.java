/*
 * Runs when the app starts, before any activity. It adds a listener that fires once per Corona
 * runtime, after its Lua state exists and before the game script runs. The listener builds a
 * YHCoronaPlugins for that runtime, turns on five flags, then registers the functions.
 */
package team.gramoxone.onthehook;

import android.app.Application;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;

/**
 * The app's start: registers every YHPlugins group in each Lua state the engine creates, before
 * main.lua runs.
 */
public class CoronaApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        CoronaEnvironment.addRuntimeListener(new CoronaRuntimeListener() {
            @Override
            public void onLoaded(CoronaRuntime runtime) {
                // getRealMetrics counts the full display, system bars included, so the height
                // passed to the plugins is the screen's whole pixel height.
                DisplayMetrics metrics = new DisplayMetrics();
                ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);

                YHCoronaPlugins plugins = new YHCoronaPlugins(runtime, metrics.heightPixels);
                plugins.addFlag(YHCoronaPlugins.FLAG.NETWORK);
                plugins.addFlag(YHCoronaPlugins.FLAG.NOTIFICATION);
                plugins.addFlag(YHCoronaPlugins.FLAG.ADMOB);
                plugins.addFlag(YHCoronaPlugins.FLAG.GPGS, runtime);
                plugins.addFlag(YHCoronaPlugins.FLAG.CUSTOM);
                // Called only after all five addFlag calls, so every flag is already set when the
                // functions are added.
                plugins.addFunctions(runtime);
            }
        });
    }
}
