/*
 * Parcels as nothing: writeToParcel writes no bytes and createFromParcel reads none, so the
 * receiving side always gets a default instance.
 */
package com.stardust.lormerex.execution;

import android.os.Parcel;
import android.os.Parcelable;

/** Settings of one execution; it crosses the binder inside a ScriptExecutionTask. */
public class ExecutionConfig implements Parcelable {
    public static final Creator<ExecutionConfig> CREATOR = new Creator<ExecutionConfig>() {
        @Override
        public ExecutionConfig createFromParcel(Parcel in) {
            // Reads nothing, which matches the empty write, so any later reads from the same
            // parcel stay aligned.
            return new ExecutionConfig();
        }

        @Override
        public ExecutionConfig[] newArray(int size) {
            return new ExecutionConfig[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
