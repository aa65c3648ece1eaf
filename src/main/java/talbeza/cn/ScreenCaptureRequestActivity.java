/*
 * A pass-through activity: it opens the system screen-capture consent screen at once and relays
 * the user's answer, its result code and data, to whoever started it.
 */
package talbeza.cn;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

/**
 * Asks for screen-capture consent and finishes with the answer as its result.
 */
public class ScreenCaptureRequestActivity extends Activity {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        startActivityForResult(manager.createScreenCaptureIntent(), 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked; request 1 is the only one this activity makes.
        setResult(resultCode, data);
        finish();
    }
}
