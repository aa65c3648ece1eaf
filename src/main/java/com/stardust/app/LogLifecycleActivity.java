/*
 * Logs each creation and destruction after the superclass has done its own work. The tag is the
 * runtime subclass's simple name, so each activity logs under its own name.
 */
package com.stardust.app;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

/** An activity that logs its creation and destruction. */
public abstract class LogLifecycleActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(getClass().getSimpleName(), "onCreate");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(getClass().getSimpleName(), "onDestroy");
    }
}
