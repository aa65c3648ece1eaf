/*
 * Runs a bound service whose RemoteService binder accepts script execution tasks. A task either
 * starts through LormeRex's scriptEngineService, returning the execution id, or, when hidden, is
 * posted as a floating task if overlay permission allows. onCreate registers the preference
 * listener, initializes the global key observer and starts the foreground notification when
 * "key_foreground_service" is true; onDestroy unregisters the listener and drops foreground state.
 * The companion holds process-wide state: the live instance, the connected remoteService, blocks
 * queued until a connection exists, and whitelistCallbacks answered by an "rs.wl" broadcast.
 * loadEngineByName resolves ScriptEngineFactory objects by class name and caches them.
 */
package talbeza.cn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.stardust.lormerex.LormeRex
import com.stardust.lormerex.core.inputevent.GlobalKeyObserver
import com.stardust.lormerex.core.notification.ScriptNotification
import com.stardust.lormerex.core.pref.Pref
import com.stardust.lormerex.execution.ScriptExecutionTask
import util.Helpers
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.HashMap
import java.util.LinkedList
import app.floating.runFloatingTask
import callbacks.ResultCallback
import display.ScreenConfig
import engine.ScriptEngineFactory
import appcontext.AppContextHolder
import permission.canDrawOverlaysOrDenied
import app.PrefChangeListener
import app.R
import app.RemoteCallback
import app.RemoteService

class GlxaenService : Service() {
    @JvmField
    val prefListener: SharedPreferences.OnSharedPreferenceChangeListener = PrefChangeListener(this)
    @JvmField
    val binder: RemoteService.Stub = object : RemoteService.Stub() {
        // Returns -1 both for the hidden path and when execution throws, so a caller gets no
        // execution id in either case.
        override fun execute(task: ScriptExecutionTask, hide: Boolean): Int {
            if (hide) {
                // The floating task runs later through AppContextHolder.post; the binder call
                // returns without waiting for it.
                AppContextHolder.post {
                    if (canDrawOverlaysOrDenied(this@GlxaenService)) {
                        runFloatingTask(
                            this@GlxaenService,
                            task
                        )
                    }
                }

                return -1;
            }
            try {
                return LormeRex.getInstance().scriptEngineService.execute(task).id
            } catch (e: Exception) {
                e.printStackTrace();
            }
            return -1;
        }

        // Only one callback is held; each call replaces the previous one.
        override fun setCallback(callback: RemoteCallback) {
            this@GlxaenService.callback = callback;
        }


    }
    fun updateForeground(enabled: Boolean) {
        if (enabled) {
            startForegroundNotification()
        } else {
            // Passing true also removes the foreground notification.
            stopForeground(true)
        }
    }
    fun startForegroundNotification() {
        // Notification channels exist only from API 26, so older devices skip channel creation and
        // use the builder alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager?
            val name = getString(R.string.foreground_notification_channel_name)
            val description = getString(R.string.foreground_notification_channel_name)
            val mChannel =
                NotificationChannel(foregroundChannelId, name, NotificationManager.IMPORTANCE_DEFAULT)
            mChannel.description = description
            mChannel.enableLights(false)
            notificationManager!!.createNotificationChannel(mChannel)

        }
        // The !! throws if the package has no launch activity; the flags bring an existing task
        // forward or start a new one when tapped.
        val intent = packageManager
            .getLaunchIntentForPackage(
                packageName
            )!!.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED or Intent.FLAG_ACTIVITY_NEW_TASK)
            .setPackage(null);
        val launcherIcon = ScriptNotification.getLauncherIcon(this);
        val mBuilder = NotificationCompat.Builder(this, foregroundChannelId)
            .setContentTitle(
                getString(
                    R.string.foreground_notification_title,
                    getApplicationInfo().loadLabel(
                        packageManager
                    )
                )
            )
            .setContentText(getString(R.string.foreground_notification_text))
            .setContentIntent(
                PendingIntent.getActivity(
                    this, 10000, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )
            .setSmallIcon(launcherIcon)
            .setWhen(System.currentTimeMillis())
            .setChannelId(foregroundChannelId)
            .setVibrate(LongArray(0))
            .setNotificationSilent()
        val notification: Notification = mBuilder.build()
        // A fixed id of 7001 means repeated calls update one notification rather than adding more.
        startForeground(7001, notification)
    }

    override fun onBind(intent: Intent?): IBinder? {
        return binder
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        ScreenConfig.getInstance().update(newConfig)
    }

    override fun onCreate() {
        super.onCreate();
        AppContextHolder.init(getApplication());
        Pref.get().registerOnSharedPreferenceChangeListener(prefListener);
        GlobalKeyObserver.initIfNeeded();
        if (Pref.get().getBoolean("key_foreground_service", false)) {
            startForegroundNotification();
        }
        // instance is published only after setup has finished.
        instance = this;

    };
    override fun onDestroy() {
        stopForeground(true);
        Pref.get().unregisterOnSharedPreferenceChangeListener(prefListener);
        super.onDestroy();
        instance = null;

    }


    @JvmField
    var callback: RemoteCallback? = null;

    @JvmField
    val classCache: MutableMap<String, ScriptEngineFactory> = HashMap();
    /**
     * The cache used is that of the service argument, not this. A first call for a name loads the
     * class and stores the factory; later calls with that name return the stored object. If
     * Class.forName throws, the exception propagates and nothing is cached.
     */
    fun loadEngineByName(service: GlxaenService, engine: String): ScriptEngineFactory {
        var engineClass: ScriptEngineFactory? = service.classCache[engine];

        if (engineClass != null) {
            return engineClass;
        }

        val clazz: Class<*> = Class.forName(engine);
        // A public static final field of the class's own type holds its singleton; otherwise a new instance is created
        val instanceField: Field? = clazz.fields.firstOrNull {
            it.type == clazz
                    && Helpers.hasModifier(it, Modifier.PUBLIC)
                    && Helpers.hasModifier(it, Modifier.STATIC)
                    && Helpers.hasModifier(it, Modifier.FINAL)
        }
        // newInstance needs an accessible no-argument constructor; the !! fails if the static
        // field holds null, and the cast throws if the object is not a ScriptEngineFactory.
        engineClass = (if (instanceField == null) clazz.newInstance() else instanceField.get(null)!!) as ScriptEngineFactory;

        service.classCache[engine] = engineClass;

        return engineClass;
    }
    companion object {
        @JvmField
        var instance: GlxaenService? = null;
        @JvmField
        var remoteService: RemoteService? = null;
        /**
         * Built from the class name plus ".foreground", so every call uses the same channel.
         */
        @JvmField
        val foregroundChannelId: String = GlxaenService::class.java.name + ".foreground"
        @JvmField
        val pendingCallbacks: LinkedList<(RemoteService) -> Unit> = LinkedList()
        fun bindToService(context: Context) {
            context.bindService(
                Intent(context, GlxaenService::class.java),
                com.stardust.lormerex.RemoteServiceConnection(context),
                Context.BIND_AUTO_CREATE
            )
        }
        @JvmStatic
        fun runWhenConnected(block: (RemoteService) -> Unit) {
            val service = AppContextHolder.obtainContext();
            // When connected, the block runs at once and its exceptions are printed, not rethrown.
            // Otherwise it waits in pendingCallbacks, and a fresh bindService is requested on each
            // such call.
            if (remoteService != null) {
                try {
                    block(remoteService!!);
                } catch (e: Exception) {
                    e.printStackTrace();
                }
            } else {
                pendingCallbacks.add(block);
                bindToService(service.applicationContext);
            }
        }
        @JvmField
        var whitelistCallbacks: ArrayList<ResultCallback<List<String>>> = ArrayList()
        /**
         * Runs when the companion is first accessed, registering one non-exported receiver per
         * process. It uses the context from AppContextHolder, which must be obtainable by then.
         */
        init {
            ContextCompat.registerReceiver(AppContextHolder.obtainContext(), object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent) {
                    // Every waiting callback gets the same "wl" list, which is empty if the extra
                    // is missing. The list is then cleared, so each callback is answered by one
                    // broadcast at most.
                    for (callback in whitelistCallbacks) {
                        callback.call(intent.getStringArrayListExtra("wl") ?: listOf());
                    }
                    whitelistCallbacks.clear();
                }
            }, IntentFilter("rs.wl"), ContextCompat.RECEIVER_NOT_EXPORTED);
        }
}


}
