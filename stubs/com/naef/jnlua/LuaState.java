// Replacement for JNLua's LuaState: hands the Lua work to LuaJ and keeps JNLua's stack rules for the
// members this project calls. Each Java function call gets its own frame holding its arguments at
// 1..n; strings pass as bytes both ways (Java strings as UTF-8), so binary data survives.
package com.naef.jnlua;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class LuaState {
    private final Globals globals = JsePlatform.standardGlobals();
    private ArrayList<LuaValue> stack = new ArrayList<LuaValue>();

    /** Puts the functions in the global table moduleName and leaves that table on the stack. */
    public void register(String moduleName, NamedJavaFunction[] functions) {
        LuaValue table = globals.get(moduleName);
        if (!table.istable()) {
            table = new LuaTable();
            globals.set(moduleName, table);
        }
        for (NamedJavaFunction function : functions) {
            table.set(function.getName(), wrap(function));
        }
        stack.add(table);
    }

    private LuaValue wrap(final NamedJavaFunction function) {
        return new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                ArrayList<LuaValue> caller = stack;
                stack = new ArrayList<LuaValue>();
                for (int i = 1; i <= args.narg(); i++) {
                    stack.add(args.arg(i));
                }
                try {
                    int count = function.invoke(LuaState.this);
                    return LuaValue.varargsOf(top(count).toArray(new LuaValue[0]));
                } finally {
                    stack = caller;
                }
            }
        };
    }

    private List<LuaValue> top(int count) {
        return stack.subList(Math.max(0, stack.size() - count), stack.size());
    }

    /** Pushes the compiled chunk as a function. */
    public void load(String chunk, String chunkName) {
        stack.add(globals.load(chunk, chunkName));
    }

    /** Calls the function below the top nargs values and pushes nresults of its results. */
    public void call(int nargs, int nresults) {
        List<LuaValue> call = top(nargs + 1);
        LuaValue function = call.get(0);
        Varargs args = LuaValue.varargsOf(call.subList(1, call.size()).toArray(new LuaValue[0]));
        call.clear();
        Varargs results = function.invoke(args);
        for (int i = 1; i <= nresults; i++) {
            stack.add(results.arg(i));
        }
    }

    public void pop(int count) {
        top(count).clear();
    }

    public void getGlobal(String name) {
        stack.add(globals.get(name));
    }

    public void pushNil() {
        stack.add(LuaValue.NIL);
    }

    public void pushBoolean(boolean b) {
        stack.add(LuaValue.valueOf(b));
    }

    public void pushNumber(double n) {
        stack.add(LuaValue.valueOf(n));
    }

    public void pushInteger(int n) {
        stack.add(LuaValue.valueOf(n));
    }

    public void pushString(String s) {
        pushString(s.getBytes(StandardCharsets.UTF_8));
    }

    public void pushString(byte[] bytes) {
        stack.add(LuaString.valueOf(bytes));
    }

    private LuaValue check(int index, String type) {
        LuaValue value = index <= stack.size() ? stack.get(index - 1) : LuaValue.NIL;
        if (type.equals("number") ? !value.isnumber() : !value.isstring()) {
            throw new LuaError("bad argument #" + index + " (" + type + " expected, got " + value.typename() + ")");
        }
        return value;
    }

    public double checkNumber(int index) {
        return check(index, "number").todouble();
    }

    public int checkInteger(int index) {
        return (int) checkNumber(index);
    }

    public byte[] checkByteArray(int index) {
        LuaString s = check(index, "string").strvalue();
        byte[] bytes = new byte[s.rawlen()];
        s.copyInto(0, bytes, 0, bytes.length);
        return bytes;
    }

    public String checkString(int index) {
        return new String(checkByteArray(index), StandardCharsets.UTF_8);
    }
}
