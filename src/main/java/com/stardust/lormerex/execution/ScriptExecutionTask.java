/*
 * Carries a script source, an optional in-process listener and a config. It parcels as the source
 * followed by the config.
 */
package com.stardust.lormerex.execution;

import android.os.Parcel;
import android.os.Parcelable;

import com.stardust.lormerex.script.ScriptSource;

/** What to run and how; the listener stays in this process and is not parcelled. */
public class ScriptExecutionTask implements Parcelable {
    public static final Creator<ScriptExecutionTask> CREATOR = new Creator<ScriptExecutionTask>() {
        @Override
        public ScriptExecutionTask createFromParcel(Parcel in) {
            // Reads must follow writeToParcel's order, source then config. The listener comes back
            // null, so a task received over the binder has no listener.
            return new ScriptExecutionTask(ScriptSource.CREATOR.createFromParcel(in), null,
                    ExecutionConfig.CREATOR.createFromParcel(in));
        }

        @Override
        public ScriptExecutionTask[] newArray(int size) {
            return new ScriptExecutionTask[size];
        }
    };

    private final ScriptSource source;
    /**
     * May be null, as in tasks built from a parcel or by AssetsInitCoroutine.
     */
    private final ScriptExecutionListener listener;
    private final ExecutionConfig config;

    public ScriptExecutionTask(ScriptSource source, ScriptExecutionListener listener, ExecutionConfig config) {
        this.source = source;
        this.listener = listener;
        this.config = config;
    }

    public ScriptSource getSource() {
        return source;
    }

    public ScriptExecutionListener getListener() {
        return listener;
    }

    public ExecutionConfig getConfig() {
        return config;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        source.writeToParcel(dest, flags);
        config.writeToParcel(dest, flags);
    }

    @Override
    public String toString() {
        // Uses the source's name; for example, a source named main.js gives
        // "ScriptExecutionTask(main.js)".
        return "ScriptExecutionTask(" + source.name + ")";
    }
}
