/*
 * Opens a web screen for a script and reports its lifecycle back to that script. start stores the
 * script's runtime, two emitters, its options and a new promise under a fresh id, then launches
 * the activity with that id and returns the promise. onCreate finds the entry, builds the screen
 * from the options and resolves the promise with the activity. Later callbacks pass events through
 * emit: first to the synchronous emitter, whose result can consume a back press, and then to the
 * asynchronous one. The entry stays in the shared map until a finishing activity is destroyed.
 */
package talbeza.cn

import android.content.Intent
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import androidx.annotation.Keep
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import app.lantato.R
import app.lantato.V8Runtime
import appcontext.AppContextHolder
import com.google.android.material.appbar.AppBarLayout
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.lormerex.autojspro.v8.PlutoJS
import org.lormerex.autojspro.v8.api.ui.ScriptWebView
import org.lormerex.autojspro.v8.j2v8.V8EventEmitter
import org.lormerex.autojspro.v8.j2v8.V8Exception
import org.lormerex.autojspro.v8.util.V8Promise

@Keep
class RnuoActivity : AppCompatActivity() {
    private lateinit var view: View;
    /**
     * Set only in onCreate, after the startup entry is found.
     */
    private lateinit var runtime: V8Runtime;
    private lateinit var v8Emitter: V8EventEmitter
    private lateinit var v8SyncEmitter: V8EventEmitter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Zero is the fallback when the extra is missing, and start never hands out zero, so the
        // lookup then fails and the screen closes.
        val id = intent.getIntExtra(EXTRA_ID, 0)
        var startupInfo = synchronized(activityStartupInfo) { activityStartupInfo.get(id) }
        if (startupInfo == null) {
            finish()
            return
        }
        view = View.inflate(this, R.layout.activity_script_web, null)
        setContentView(view)
        // Components unpack in the declaration order of ActivityStartupParams.
        val (promise, pluto, emitter, syncEmitter, opt) = startupInfo

        val color = opt.statusBarColor;
        if (color != null) {
            window.statusBarColor = color
        }

        val title = opt.title
        if (title != null) {
            // Without a title, the app bar and toolbar stay as the layout defines them.
            findViewById<AppBarLayout>(R.id.appbar).also { it.visibility = View.VISIBLE };
            findViewById<Toolbar>(R.id.toolbar).also { it.title = title }
            setSupportActionBar(findViewById(R.id.toolbar))
        }
        // The web view uses the script's own runtime and loads a page only when initialUrl is set.
        findViewById<ScriptWebView>(R.id.web).also {
            it.runtime = pluto.runtime
            opt.initialUrl?.let(it::loadUrl)
        }
        runtime = pluto.runtime
        v8Emitter = emitter
        v8SyncEmitter = syncEmitter
        // The promise resolves only after the views and fields are set, so the script gets an
        // activity whose __getViews already works.
        promise.resolve(this)
    }

    // Returns the result of the synchronous listeners, then notifies the asynchronous ones in the given scope.
    private fun emit(event: String, vararg args: Any?, scope: CoroutineScope = lifecycleScope): Any? {
        // A screen closed at once for a missing id has no script to tell.
        if (!::v8SyncEmitter.isInitialized) return null
        try {
            // runBlocking holds the calling thread, the main thread for lifecycle callbacks, until
            // the synchronous listeners return.
            val r = runBlocking { v8SyncEmitter.emit(event, *args) }
            scope.launch { v8Emitter.emit(event, *args) }
            return r
        } catch (e: V8Exception) {
            e.printStackTrace()
            // A failing listener closes the activity; one that fails while it closes is not told
            // again.
            if (!isFinishing) finish()
            return null
        }
    }

    /**
     * The order is root view, web view, app bar, toolbar.
     */
    fun __getViews(): Array<View> = arrayOf(view, findViewById<ScriptWebView>(R.id.web), findViewById<AppBarLayout>(R.id.appbar), findViewById<Toolbar>(R.id.toolbar))

    override fun finish() {
        super.finish()
        // Because super.finish runs first, isFinishing is already true if the "finish" listener
        // fails, so emit does not finish again.
        emit("finish")
    }

    override fun onBackPressed() {
        // Only a Boolean true consumes the press; any other value, including null after a failure,
        // goes on to the default handling.
        if (emit("back_pressed") == true) {
            return
        }
        super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        // A closed screen gives up its entry; one destroyed to be recreated keeps it.
        if (isFinishing) synchronized(activityStartupInfo) { activityStartupInfo.remove(intent.getIntExtra(EXTRA_ID, 0)) }
        // lifecycleScope is cancelled by now, so the asynchronous listeners are launched in
        // GlobalScope instead.
        emit("destroy", scope = GlobalScope)
    }

    override fun onResume() {
        super.onResume()
        emit("resume")
    }


    data class WebActivityOptions(
        val initialUrl: String?,
        val statusBarColor: Int?,
        val title: String?
    )
    companion object {
        private const val EXTRA_ID = "id"
        /**
         * incrementAndGet makes the first id 1, and each call gets a distinct id even when calls
         * run at the same time.
         */
        private val nextActivityId = AtomicInteger()
        // Startup parameters waiting for their activity, keyed by the id passed in the launch intent
        private val activityStartupInfo = SparseArray<ActivityStartupParams>()

        @JvmStatic
        fun start(
            plutoJS: PlutoJS,
            emitter: V8EventEmitter,
            syncEmitter: V8EventEmitter,
            options: WebActivityOptions
        ): V8Promise {
            val promise = V8Promise(plutoJS.runtime)

            val id = nextActivityId.incrementAndGet()
            synchronized(activityStartupInfo) { activityStartupInfo.put(id, ActivityStartupParams(promise, plutoJS, emitter, syncEmitter, options)) }
            val context = AppContextHolder.context ?: AppContextHolder.obtainContext()
            // FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity start the screen.
            context.startActivity(
                Intent(context, RnuoActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(EXTRA_ID, id)
            )
            // The promise is returned before the activity exists and resolves in its onCreate.
            return promise
        }
        data class ActivityStartupParams(
            val promise: V8Promise,
            val plutoJS: PlutoJS,
            val emitter: V8EventEmitter,
            val syncEmitter: V8EventEmitter,
            val options: WebActivityOptions
        )
    }
}
