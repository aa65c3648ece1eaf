/*
 * Parcels its three strings in field order, name, script then path, and CREATOR reads them back in
 * that same order. Any of the three may be null.
 */
package com.stardust.lormerex.script;

import android.os.Parcel;
import android.os.Parcelable;

/** A script to run: its text, or the path of the file that holds it. */
public class ScriptSource implements Parcelable {
    public static final Creator<ScriptSource> CREATOR = new Creator<ScriptSource>() {
        @Override
        public ScriptSource createFromParcel(Parcel in) {
            // Arguments are evaluated left to right, so the three reads land in the name, script,
            // path order.
            return new ScriptSource(in.readString(), in.readString(), in.readString());
        }

        @Override
        public ScriptSource[] newArray(int size) {
            return new ScriptSource[size];
        }
    };

    public final String name;
    public final String script;
    /**
     * The file that is read when script is null, as for the project's main file.
     */
    public final String path;

    public ScriptSource(String name, String script, String path) {
        this.name = name;
        this.script = script;
        this.path = path;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(script);
        dest.writeString(path);
    }
}
