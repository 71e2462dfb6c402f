// Stand-in for the Corona (Solar2D) engine's CoronaActivity. When created it becomes the activity that
// CoronaEnvironment.getCoronaActivity() returns, makes a CoronaRuntime, calls each listener's onLoaded,
// then runs the Lua script that the launching intent's data names, as the engine runs main.lua.
package com.ansca.corona;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import com.naef.jnlua.LuaState;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;

public class CoronaActivity extends Activity {
    public interface OnRequestPermissionsResultHandler {
        void onHandleRequestPermissionsResult(CoronaActivity activity, int requestCode,
                String[] permissions, int[] grantResults);
    }

    private final HashMap<Integer, OnRequestPermissionsResultHandler> permissionHandlers =
            new HashMap<Integer, OnRequestPermissionsResultHandler>();
    private int nextRequestCode = 1;

    /** Gives each handler its own request code; the answer to a request of that code reaches it. */
    public int registerRequestPermissionsResultHandler(OnRequestPermissionsResultHandler handler) {
        permissionHandlers.put(nextRequestCode, handler);
        return nextRequestCode++;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CoronaEnvironment.activity = this;
        CoronaRuntime runtime = new CoronaRuntime();
        for (CoronaRuntimeListener listener : CoronaEnvironment.listeners) {
            listener.onLoaded(runtime);
        }

        Uri script = getIntent().getData();
        if (script != null) {
            try {
                LuaState L = runtime.getLuaState();
                L.load(new String(Files.readAllBytes(Paths.get(script.getPath())), StandardCharsets.UTF_8), "main.lua");
                L.call(0, 0);
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + script, e);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        OnRequestPermissionsResultHandler handler = permissionHandlers.remove(requestCode);
        if (handler != null) {
            handler.onHandleRequestPermissionsResult(this, requestCode, permissions, grantResults);
        }
    }
}
