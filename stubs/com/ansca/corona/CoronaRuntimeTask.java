// Stand-in for the Corona (Solar2D) engine's CoronaRuntimeTask.
package com.ansca.corona;

public interface CoronaRuntimeTask {
    void executeUsing(CoronaRuntime runtime);
}
