/*
 * Turns a throwable into the full stack-trace text from Android's Log.getStackTraceString, for
 * callers that need an exception as one string; the INSTANCE singleton holds no state.
 */
package org.lormerex.autojspro.v8.util;

import android.util.Log;

import androidx.annotation.Keep;

import kotlin.jvm.internal.Intrinsics;

@Keep
public final class JavaException {
    public static final JavaException INSTANCE = new JavaException();

    private JavaException() {
    }

    public static final String getMessage(Throwable exception) {
        Intrinsics.checkNotNullParameter(exception, "exception");
        String s = Log.getStackTraceString(exception);
        Intrinsics.checkNotNullExpressionValue(s, "getStackTraceString(exception)");
        return s;
    }
}
