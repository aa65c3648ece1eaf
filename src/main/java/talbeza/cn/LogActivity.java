/*
 * Shows the log screen by inflating activity_log and putting a new LogFragment in its container
 * each time the activity is created, replacing whatever the container holds.
 */
package talbeza.cn;

import android.os.Bundle;

import com.stardust.app.LogLifecycleActivity;

import f2.LogFragment;

public final class LogActivity extends LogLifecycleActivity {
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_log);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, new LogFragment()).commit();
    }
}
