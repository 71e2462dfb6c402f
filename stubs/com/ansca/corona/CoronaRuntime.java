// Stand-in for the Corona (Solar2D) engine's CoronaRuntime: one Lua state and its task dispatcher.
package com.ansca.corona;

import com.naef.jnlua.LuaState;

public class CoronaRuntime {
    private final LuaState luaState = new LuaState();
    private final CoronaRuntimeTaskDispatcher taskDispatcher = new CoronaRuntimeTaskDispatcher(this);

    public LuaState getLuaState() {
        return luaState;
    }

    public CoronaRuntimeTaskDispatcher getTaskDispatcher() {
        return taskDispatcher;
    }
}
