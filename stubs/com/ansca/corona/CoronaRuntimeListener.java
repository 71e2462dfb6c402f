// Stand-in for the Corona (Solar2D) engine's CoronaRuntimeListener: only the event this project uses.
package com.ansca.corona;

public interface CoronaRuntimeListener {
    /** Called once the runtime's Lua state exists, before the game's Lua script runs. */
    void onLoaded(CoronaRuntime runtime);
}
