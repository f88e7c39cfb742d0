package com.sydadex.fastfield.utility;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

/**
 * Runs the rule and calculation scripts with Rhino, interpreted as on Android. setup, execute and
 * teardown must run on the same thread.
 */
public class JavascriptBridge {
    private static final String TAG = "JavascriptBridge";

    private Context mContext;
    private Scriptable mScope;

    /**
     * Evaluates the script into a new scope, so its functions can be run with execute.
     */
    public void setup(String script) {
        mContext = Context.enter();
        mContext.setOptimizationLevel(-1);
        mScope = mContext.initStandardObjects();
        try {
            mContext.evaluateString(mScope, script, "script", 1, null);
        } catch (Exception ex) {
            Utilities.logException(ex);
            Utilities.logError(TAG, "setup: " + ex.getMessage());
        }
    }

    /**
     * Calls the named function without arguments. Text comes back as a String and numbers as a
     * Double; Undefined when there is no such function, null when it fails.
     */
    public Object execute(String functionName) {
        try {
            Object function = mScope.get(functionName, mScope);
            if (!(function instanceof Function)) {
                return Undefined.instance;
            }
            Object result = ((Function) function).call(mContext, mScope, mScope, new Object[0]);
            if (result instanceof CharSequence) {
                return result.toString();
            }
            if (result instanceof Number) {
                return ((Number) result).doubleValue();
            }
            return result;
        } catch (Exception ex) {
            Utilities.logException(ex);
            Utilities.logError(TAG, "execute " + functionName + ": " + ex.getMessage());
            return null;
        }
    }

    public void teardown() {
        if (mContext != null) {
            Context.exit();
            mContext = null;
        }
    }

    /**
     * setup, execute and teardown in one call.
     */
    public Object evaluateScript(String script, String functionName) {
        try {
            setup(script);
            return execute(functionName);
        } finally {
            teardown();
        }
    }
}
