// Stand-in for the Corona (Solar2D) engine's CoronaEnvironment: only the members this project calls.
package com.ansca.corona;

import java.util.ArrayList;

public final class CoronaEnvironment {
    static CoronaActivity activity;
    static final ArrayList<CoronaRuntimeListener> listeners = new ArrayList<CoronaRuntimeListener>();

    private CoronaEnvironment() {}

    public static void addRuntimeListener(CoronaRuntimeListener listener) {
        listeners.add(listener);
    }

    public static CoronaActivity getCoronaActivity() {
        return activity;
    }
}
