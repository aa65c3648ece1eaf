/*
 * A hand-written suspend lambda: invoke builds a fresh instance through create and runs
 * invokeSuspend, which does all its work in one step without suspending. It copies the asset tree
 * into files/project, builds a ScriptSource for the main script named by
 * LaunchState.projectConfig, and queues the task with GlxaenService.runWhenConnected so it runs
 * once the service is bound. LaunchState.projectConfig must be set before this runs.
 */
package app.launch;

import android.content.Context;
import android.content.res.AssetManager;

import com.stardust.lormerex.execution.ExecutionConfig;
import com.stardust.lormerex.execution.ScriptExecutionTask;
import com.stardust.lormerex.script.ScriptSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

import android.os.RemoteException;
import appcontext.AppContextHolder;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import talbeza.cn.GlxaenService;

/**
 * Copies the bundled project (assets "project/") into the app's files and runs its main script
 * through the script service.
 */
public final class AssetsInitCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public AssetsInitCoroutine(Continuation<? super AssetsInitCoroutine> completion) {
        super(2, (Continuation) completion);
    }

    @Override
    public Object invokeSuspend(Object result) {
        // A failed previous result is rethrown before any work starts.
        ResultKt.throwOnFailure(result);
        Context context = AppContextHolder.INSTANCE.obtainContext();
        File dir = new File(context.getFilesDir(), "project");
        try {
            copyAssets(context.getAssets(), "project", dir);
        } catch (IOException e) {
            // The IO failure is rethrown unchecked so it fails the coroutine, and files copied so
            // far stay on disk.
            throw new UncheckedIOException(e);
        }
        String main = LaunchState.projectConfig.getMain();
        // No script text is given, so the engine reads the file at the path; for example, main
        // "main.js" gives files/project/main.js.
        ScriptSource source = new ScriptSource(main, null, new File(dir, main).getPath());
        ScriptExecutionTask task = new ScriptExecutionTask(source, null, new ExecutionConfig());
        GlxaenService.runWhenConnected(service -> {
            try {
                service.execute(task, false);
            } catch (RemoteException e) {
                // A RemoteException is only printed, and the block still returns Unit.
                e.printStackTrace();
            }
            return Unit.INSTANCE;
        });
        return Unit.INSTANCE;
    }

    /**
     * Recursive: an asset path that lists no children is copied as a file, and otherwise as a
     * directory whose children are copied under target.
     */
    private static void copyAssets(AssetManager assets, String path, File target) throws IOException {
        String[] children = assets.list(path);
        if (children == null || children.length == 0) {
            target.getParentFile().mkdirs();
            try (InputStream in = assets.open(path); OutputStream out = new FileOutputStream(target)) {
                in.transferTo(out);
            }
            return;
        }
        target.mkdirs();
        for (String child : children) {
            copyAssets(assets, path + "/" + child, new File(target, child));
        }
    }

    @Override
    public Continuation<Unit> create(Object value, Continuation<?> completion) {
        return (Continuation) new AssetsInitCoroutine((Continuation) completion);
    }

    @Override
    public Object invoke(Object scope, Object completion) {
        // create ignores the scope argument, and invokeSuspend starts with Unit as its previous
        // result.
        return ((AssetsInitCoroutine) (Continuation) create(scope, (Continuation<?>) completion)).invokeSuspend(Unit.INSTANCE);
    }
}
