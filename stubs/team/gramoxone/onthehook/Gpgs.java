// Stand-in for Play Games sign-in and saved games: login signs in at once, with no account screen, and
// a file of the saved game's name in the app's files folder stands in for the cloud save.
package team.gramoxone.onthehook;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.naef.jnlua.LuaState;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class Gpgs {
    private CoronaRuntime runtime;
    private String saveName;
    private boolean logined = false;

    public void init(CoronaRuntime runtime, CoronaActivity c, String saveName) {
        this.runtime = runtime;
        this.saveName = saveName;
    }

    public boolean isLogined(CoronaActivity c) {
        return logined;
    }

    public void login(CoronaActivity c) {
        logined = true;
    }

    public void logoff(CoronaActivity c) {
        logined = false;
    }

    public void save(CoronaActivity c, byte[] data) {
        if (!logined) { return; }
        try {
            Files.write(new File(c.getFilesDir(), saveName).toPath(), data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Hands the saved game to Lua later, as onRefresh("gpgsLoad", data) on the runtime's thread. */
    public void load(CoronaActivity c) {
        if (!logined) { return; }
        File file = new File(c.getFilesDir(), saveName);
        byte[] data = new byte[0];
        try {
            if (file.exists()) { data = Files.readAllBytes(file.toPath()); }
        } catch (IOException e) {
            e.printStackTrace();
        }
        final byte[] loaded = data;
        runtime.getTaskDispatcher().send(new CoronaRuntimeTask() {
            @Override
            public void executeUsing(CoronaRuntime runtime) {
                LuaState L = runtime.getLuaState();
                try {
                    L.getGlobal("onRefresh");
                    L.pushString("gpgsLoad");
                    L.pushString(loaded);
                    L.call(2, 0);
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }
}
