/*
 * Application entry point that first initializes shared components and then splits by process. The
 * non-script process binds to GlxaenService. The script process registers the LormeRex
 * implementation and then, while no project config is stored, loads it from assets, seeds script
 * encryption with a fingerprint and starts asset initialization on an IO coroutine. Every process
 * installs a crash handler targeting BvtxuenuActivity, and the low-memory callbacks request
 * garbage collection and a cache clean.
 */
package talbeza.cn;

import android.app.Application;

import com.stardust.lormerex.core.pref.Pref;
import com.stardust.lormerex.core.util.CrashHandler;
import com.stardust.lormerex.core.util.Processes;
import com.stardust.lormerex.engine.encryption.ScriptEncryption;
import com.stardust.lormerex.inrt.lormerex.LormeRex;
import com.stardust.lormerex.project.ProjectConfig;

import app.launch.AssetsInitCoroutine;
import app.launch.LaunchState;

import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.GlobalScope;

import u2.MemoryCleaner;

import v1.AppInitializer;

public final class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AppInitializer.INSTANCE.init(this);
        Pref.INSTANCE.get();
        if (!Processes.INSTANCE.isScriptProcess(this)) {
            GlxaenService.Companion.bindToService(this);
        } else {
            com.stardust.lormerex.LormeRex.setImplClass(this, LormeRex.class);
            LaunchState launchState = LaunchState.INSTANCE;
            // The setup runs only while no config is stored; LaunchState.job keeps the launched
            // coroutine so others can refer to it.
            if (LaunchState.projectConfig == null) {
                ProjectConfig.Companion companion = ProjectConfig.Companion;
                ProjectConfig config = companion.fromAssets(this, companion.configFileOfDir("project"));
                // A config missing from assets makes checkNotNull throw here, during onCreate.
                Intrinsics.checkNotNull(config);
                LaunchState.projectConfig = config;
                ScriptEncryption.Companion.initFingerprint(launchState.fingerprint());
                LaunchState.job = BuildersKt.launch(GlobalScope.INSTANCE, Dispatchers.getIO(), CoroutineStart.DEFAULT, new AssetsInitCoroutine(null));
            }
        }
        // Installed after both branches, so an exception thrown earlier in onCreate still goes to
        // the previous default handler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(BvtxuenuActivity.class));
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // MemoryCleaner runs between a GC request and runFinalization; System.gc only asks the VM
        // and does not force a collection.
        System.gc();
        MemoryCleaner.INSTANCE.clean();
        System.runFinalization();
    }

    @Override
    public void onTrimMemory(int level) {
        // Runs at every trim level, whatever the value of level.
        super.onTrimMemory(level);
        System.gc();
        MemoryCleaner.INSTANCE.clean();
        System.runFinalization();
    }
}
