/*
 * Shows a crash report screen built from the launching intent's "message" and "error" extras, with
 * a version line and the Android SDK level above them. onCreate inflates the layout and wires the
 * buttons before handleIntent fills the error view, which must exist by then. handleIntent also
 * keeps the full text in mError for the copy button. The exit button, back, copy and any failure
 * during setup all end in finishAffinity, which closes this activity and those below it in its
 * task.
 */
package talbeza.cn

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import app.R
import java.util.Locale
import util.Helpers

class BvtxuenuActivity : AppCompatActivity() {
    private lateinit var mError: String

    @SuppressLint("SetTextI18n")
private fun handleIntent() {
        val message = intent.getStringExtra("message")
        val error = intent.getStringExtra("error")
        // If an extra is missing, getStringExtra returns null and string concatenation writes
        // "null" in its place.
        mError = getDeviceMessage() + "\n" + message + "\n\n" + error
        val errorView = findViewById<TextView>(R.id.error)
        errorView.text = mError
    }

    private fun getDeviceMessage(): String {
        return String.format(Locale.getDefault(), "Version: %s\nAndroid: %d\n", 9101800, Build.VERSION.SDK_INT)
    }

    private fun setUpUI() {
        setContentView(R.layout.activity_crash_report)
        setUpToolbar()
        findViewById<Button>(R.id.exit).setOnClickListener{
            exit()
        }
        // mError is only read on click, by which time handleIntent has assigned it during
        // onCreate.
        findViewById<Button>(R.id.copy).setOnClickListener{ v ->
            copyToClip(mError)
            // Closing after 1000 ms rather than at once leaves the copy toast visible briefly.
            exitAfter(1000)
        }
    }

    private fun copyToClip(text: String) {
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("Debug", text)
        clipboard.setPrimaryClip(clip)
        Helpers.makeToast(this, R.string.text_already_copy_to_clip, Toast.LENGTH_SHORT).show()
    }

    private fun exitAfter(delay: Long) {
        // Each call creates a new Timer whose task fires once after the given delay in
        // milliseconds.
        java.util.Timer().schedule(object : java.util.TimerTask() {
            override fun run() {
                exit()
            }
        }, delay)
    }

    private fun setUpToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = getString(R.string.text_crash_report)
        setSupportActionBar(toolbar)
        supportActionBar!!.setHomeButtonEnabled(false)
    }

    override fun onBackPressed() {
        exit()
    }

    private fun exit() {
        finishAffinity()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // super.onCreate sits inside the try, so any throwable from inflation or intent handling
        // is logged under TAG and closes the screen.
        try {
            super.onCreate(savedInstanceState)
            setUpUI()
            handleIntent()
        } catch (e: Throwable) {
            Log.e(TAG, "", e)
            exit()
        }
    }

    companion object {
        private const val TAG = "CrashReportActivity"
    }
}
