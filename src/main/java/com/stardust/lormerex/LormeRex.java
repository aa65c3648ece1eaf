package com.stardust.lormerex;

import android.content.Context;

import executor.ScriptExecutor;

/**
 * The app-wide entry point. The app names its implementation class once; getInstance creates it on
 * first use.
 */
public abstract class LormeRex {
    private static Class<? extends LormeRex> implClass;
    private static LormeRex instance;

    public final ScriptExecutor scriptEngineService = ScriptExecutor.instance;

    public static void setImplClass(Context context, Class<? extends LormeRex> clazz) {
        implClass = clazz;
    }

    public static synchronized LormeRex getInstance() {
        if (instance == null) {
            try {
                instance = implClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return instance;
    }
}
