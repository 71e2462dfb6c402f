// Replacement for JNLua's NamedJavaFunction: a Java function that LuaState.register puts under its name.
package com.naef.jnlua;

public interface NamedJavaFunction {
    String getName();

    /** Sees its arguments at 1..n and returns how many values from the top of its frame go back. */
    int invoke(LuaState luaState);
}
