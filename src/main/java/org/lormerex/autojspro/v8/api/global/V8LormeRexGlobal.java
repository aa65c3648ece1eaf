/*
 * Exposes Java-side objects to scripts running in a V8 runtime. It holds the PlutoJS instance and
 * its runtime, plus a static map of component class names keyed by string. BuiltInObjects builds
 * the objects scripts call: UI, accessibility and application globals, an engine service, a script
 * service and image-processing helpers, along with its own copy of that map. EngineService is an
 * inner class and reads the enclosing engine field when it is called, so myEngine returns null
 * until something assigns that field. Imgproc takes native OpenCV Mat addresses as decimal strings
 * and loads OpenCV before each native call.
 */
package org.lormerex.autojspro.v8.api.global;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.annotation.Keep;

import com.stardust.lormerex.core.image.CvExt;
import com.stardust.lormerex.engine.ScriptEngine;
import com.stardust.lormerex.execution.ExecutionConfig;
import com.stardust.lormerex.execution.ScriptExecution;
import com.stardust.lormerex.execution.ScriptExecutionTask;
import com.stardust.lormerex.runtime.api.Images;
import com.stardust.lormerex.script.ScriptSource;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import org.lormerex.autojspro.v8.PlutoJS;
import org.lormerex.autojspro.v8.api.accessibility.AccessibilityGlobals;
import org.lormerex.autojspro.v8.api.app.ApplicationGlobals;
import org.lormerex.autojspro.v8.j2v8.ScriptEmitter;
import org.lormerex.autojspro.v8.j2v8.V8Function;
import org.lormerex.autojspro.v8.j2v8.V8Object;
import org.lormerex.autojspro.v8.util.V8Promise;
import org.opencv.android.Utils;
import org.opencv.core.Point;

import talbeza.cn.GlxaenService;
import talbeza.cn.MbnrndiReceiver;
import talbeza.cn.NotificationListenerService;
import talbeza.cn.RnuoActivity;
import talbeza.cn.ScreenCaptureRequestActivity;

import appcontext.AppContextHolder;

import lazy.LazyValue;
import lazy.LazyValues;

import executor.ScriptExecutor;

import app.lantato.V8Runtime;

public final class V8LormeRexGlobal {
	public static final SourceHolder sourceHolder = new SourceHolder();
	public final PlutoJS plutoJS;
	public final V8Runtime runtimeContext;
	/**
	 * These three fields are public, mutable and not set by the constructor; they stay null until
	 * assigned from outside.
	 */
	public V8Object v8Object;
	public V8Function v8Function;
	public ScriptEngine<?> engine;

	/**
	 * The text comes from V8LormeRexSourceLoader, which reads the asset v8/v8autojs.js.
	 */
	public static final LazyValue<String> v8LormeRexSource = LazyValues.of(V8LormeRexSourceLoader.INSTANCE);

	//各组件的类名，按键名存放。
	public static final ConcurrentHashMap<String, Object> nativeClassNames = new ConcurrentHashMap<>();

	static {
		// Values come from getName, so they are fully qualified names that follow any rename of
		// these classes; the keys are what scripts look up in BuiltInObjects.properties.
		nativeClassNames.put("class.screen_capture_request_activity", ScreenCaptureRequestActivity.class.getName());
		nativeClassNames.put("class.notification_broadcast_receiver", MbnrndiReceiver.class.getName());
		nativeClassNames.put("class.notification_listener_service", NotificationListenerService.class.getName());
	}

	public V8LormeRexGlobal(PlutoJS plutoJS) {
		this.plutoJS = plutoJS;
		// The runtime is read once here, so runtimeContext keeps this value even if
		// plutoJS.runtime is later reassigned; EngineService reads plutoJS.runtime again on each
		// call instead.
		this.runtimeContext = plutoJS.runtime;
	}

	/**
	 * Must stay an inner class, because it creates EngineService, which needs the enclosing
	 * V8LormeRexGlobal.
	 */
	@Keep
	public final class BuiltInObjects {
		public final UI ui;
		public final AccessibilityGlobals accessibilityGlobals;
		public final ApplicationGlobals applicationGlobals;
		public final Context androidContext;
		public final HashMap<String, Object> properties;
		public final EngineService engineService;
		public final ScriptService scriptService;
		public final Imgproc imgproc;

		public BuiltInObjects(PlutoJS plutoJS) {
			this.ui = new UI(plutoJS);
			this.accessibilityGlobals = new AccessibilityGlobals(plutoJS);
			this.applicationGlobals = new ApplicationGlobals(plutoJS);
			// The context comes from the app-wide holder, not from plutoJS.
			this.androidContext = AppContextHolder.INSTANCE.getContext();
			// A fresh HashMap copy, so script writes to properties never reach the shared static
			// map, and entries added to nativeClassNames later do not show up here.
			this.properties = new HashMap<>(nativeClassNames);
			this.engineService = new EngineService();
			this.scriptService = new ScriptService();
			this.imgproc = new Imgproc();
		}

		public final String version() {
			return "Pro 9.0.18-0";
		}
	}

	@Keep
	public static final class UI {
		public UI(PlutoJS plutoJS) {
			this.plutoJS = plutoJS;
		}

		private final PlutoJS plutoJS;

		public final V8Promise startWebActivity(V8Object emitter, V8Object syncEmitter, V8Function emit, V8Object options) {
			// A missing statusBarColor stays null instead of being parsed; an unparsable one makes
			// Color.parseColor throw IllegalArgumentException.
			final String statusBarColor = options.getString("statusBarColor");
			final RnuoActivity.WebActivityOptions webActivityOptions = new RnuoActivity.WebActivityOptions(
					options.getString("initialUrl"),
					statusBarColor == null ? null : Integer.valueOf(Color.parseColor(statusBarColor)),
					options.getString("title"));

			//两个发射器共用同一个复制出的emit函数。
			// It is made after the options are read, so a bad color leaves no handle behind.
			final V8Function twinEmit = emit.twin();

			// Each emitter object gets its own twin, but both ScriptEmitters receive the same
			// twinEmit; the returned promise is whatever RnuoActivity.Companion.start gives back.
			final ScriptEmitter asyncEmitter = new ScriptEmitter(plutoJS.runtime, emitter.twin(), twinEmit);
			return RnuoActivity.Companion.start(plutoJS, asyncEmitter,
					new ScriptEmitter(plutoJS.runtime, syncEmitter.twin(), twinEmit), webActivityOptions);
		}
	}

	@Keep
	public static final class ScriptService {
		/**
		 * Does nothing when GlxaenService.instance is null. stopForeground(true) also removes
		 * the notification.
		 */
		public final void setForeground(boolean foreground) {
			// The static instance is read once into a local, so the null check and the call act on
			// the same object.
			final GlxaenService service = getService();
			if (service != null) {
				if (foreground) {
					service.startForegroundNotification();
				} else {
					service.stopForeground(true);
				}
			}
		}

		private final GlxaenService getService() {
			return GlxaenService.instance;
		}
	}

	@Keep
	public final class EngineService {
		public final ExecutionConfig newExecutionConfig() {
			return new ExecutionConfig();
		}

		/**
		 * The flag only chooses which of the two executor stop calls runs.
		 */
		public final void stopAll(boolean async) {
			if (async)
				ScriptExecutor.instance.stopAllAsync();
			else
				ScriptExecutor.instance.stopAllSync();
		}

		/**
		 * Forwards to the shared ScriptExecutor singleton; getRunningEngines likewise returns the
		 * engine manager's set as it is.
		 */
		public final ScriptExecution execute(ScriptExecutionTask task) {
			return ScriptExecutor.instance.execute(task);
		}

		public final Set<ScriptEngine<ScriptSource>> getRunningEngines() {
			return ScriptExecutor.instance.engineManager.getEngines();
		}

		public final ScriptEngine<?> myEngine() {
			return engine;
		}

		public final Executor executor() {
			return plutoJS.runtime.executor;
		}

		public final V8Runtime.MessageHandler handler() {
			return plutoJS.runtime.handler;
		}
	}

	@Keep
	public static final class Imgproc {
		/**
		 * Long.parseLong throws NumberFormatException on a bad address; the bitmap is a new
		 * ARGB_8888 buffer of width×height that the Mat's pixels are written into, and false turns
		 * off alpha premultiplication.
		 */
		public final Bitmap matToBitmap(String addr, int width, int height) throws IllegalAccessException, InvocationTargetException {
			initIfNeeded();

			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			nMatToBitmap2.invoke(null, new Object[]{Long.parseLong(addr), bitmap, false});
			return bitmap;
		}

		/**
		 * Each element is unboxed with a cast: a non-Integer throws ClassCastException and a null
		 * throws NullPointerException; for example points [5, 7, 9] becomes xx {5, 7, 9}, and an
		 * empty array gives an empty xx.
		 */
		public final Point findMultiColorsOfMat(String mat, int originColor, Object[] points, int rgA, int rgB, int rg, int rgG, int rgD, int rgE, int rgF) {
			initIfNeeded();

			int[] xx = new int[points.length];
			int i = 0;

			int length = points.length;
			int i1 = 0;


			for (Object point; i < length; i++) {
				point = points[i];

				// i and i1 advance together, so xx keeps the same order as points.
				xx[i1++] = (Integer) point;
			}

			return CvExt.nativeFindMultiColorsOfMat(Long.parseLong(mat), originColor, xx, rgA, rgB, rg, rgG, rgD, rgE, rgF);
		}

		public final Point findColorOfMat(String mat, int rgA, int rg, int rgB, int rgG, int rgD, int rgE) {
			initIfNeeded();
			return CvExt.nativeFindColorOfMat(Long.parseLong(mat), rgA, rg, rgB, rgG, rgD, rgE);
		}

		/**
		 * Every public Imgproc method calls this first, so OpenCV is loaded before any native
		 * call.
		 */
		public final void initIfNeeded() {
			Images.initOpenCvIfNeeded();
		}

		private static final Method nMatToBitmap2;

		static {
			// The lookup runs once, at class load; if it fails, class initialization fails, and
			// later uses of Imgproc throw NoClassDefFoundError.
			try {
				Method methodEx = Utils.class.getDeclaredMethod("nMatToBitmap2", Long.TYPE, Bitmap.class, Boolean.TYPE);
				// Needed because nMatToBitmap2 is not public in OpenCV's Utils.
				methodEx.setAccessible(true);
				nMatToBitmap2 = methodEx;
			} catch (Throwable th) {
				throw sneakyThrow(th);
			}
		}

		//不经包装地重新抛出任意异常。
		@SuppressWarnings("unchecked")
		private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
			// The cast is unchecked and erased, so checked exceptions pass through undeclared; the
			// RuntimeException return type lets callers write throw sneakyThrow(th) so the
			// compiler treats the block as ending there.
			throw (T) thrown;
		}

		/**
		 * Holds no state; the private constructor keeps this the only instance.
		 */
		public static final ImgprocCompanion Companion = new ImgprocCompanion();

		public static final class ImgprocCompanion {
			private ImgprocCompanion() {
			}
		}
	}

	//v8LormeRexSource的伴生对象。
	public static final class SourceHolder {
		public SourceHolder() {
		}
	}
}
