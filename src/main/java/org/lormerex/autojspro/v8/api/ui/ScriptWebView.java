/*
 * A WebView subclass for scripts. Each constructor applies the same settings: wide viewport, zoom
 * controls, overview mode, JavaScript, automatic window opening and DOM storage. Each then
 * installs a default WebViewClient and WebChromeClient. __eval can be called from any thread: it
 * runs page JavaScript on the main thread and returns a V8Promise bound to the runtime given to
 * setRuntime, which EvaluateCallback resolves with the result string.
 */
package org.lormerex.autojspro.v8.api.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.AnyThread;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import app.lantato.V8Runtime;

import org.lormerex.autojspro.v8.util.V8Promise;

import appcontext.AppContextHolder;

@SuppressLint("SetJavaScriptEnabled")
@Keep
public final class ScriptWebView extends WebView {
	public V8Runtime runtime;

	public ScriptWebView(@NonNull Context context) {
		super(context);
		// Every constructor repeats this same settings block, so a change here has to be copied
		// into all five.
		super.getSettings().setUseWideViewPort(true);
		super.getSettings().setBuiltInZoomControls(true);
		super.getSettings().setLoadWithOverviewMode(true);
		super.getSettings().setJavaScriptEnabled(true);
		super.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		super.getSettings().setDomStorageEnabled(true);
		// With a WebViewClient set, links that are followed load inside this view instead of being
		// handed to another app.
		setWebViewClient(new WebViewClient());
		setWebChromeClient(new WebChromeClient());
	}

	public ScriptWebView(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		super.getSettings().setUseWideViewPort(true);
		super.getSettings().setBuiltInZoomControls(true);
		super.getSettings().setLoadWithOverviewMode(true);
		super.getSettings().setJavaScriptEnabled(true);
		super.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		super.getSettings().setDomStorageEnabled(true);
		setWebViewClient(new WebViewClient());
		setWebChromeClient(new WebChromeClient());
	}

	public ScriptWebView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		super.getSettings().setUseWideViewPort(true);
		super.getSettings().setBuiltInZoomControls(true);
		super.getSettings().setLoadWithOverviewMode(true);
		super.getSettings().setJavaScriptEnabled(true);
		super.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		super.getSettings().setDomStorageEnabled(true);
		setWebViewClient(new WebViewClient());
		setWebChromeClient(new WebChromeClient());
	}

	/**
	 * The four-argument WebView constructor it calls exists only from API 21.
	 */
	@RequiresApi(21)
	public ScriptWebView(
			@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes
	) {
		super(context, attrs, defStyleAttr, defStyleRes);
		super.getSettings().setUseWideViewPort(true);
		super.getSettings().setBuiltInZoomControls(true);
		super.getSettings().setLoadWithOverviewMode(true);
		super.getSettings().setJavaScriptEnabled(true);
		super.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		super.getSettings().setDomStorageEnabled(true);
		setWebViewClient(new WebViewClient());
		setWebChromeClient(new WebChromeClient());
	}

	public ScriptWebView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, boolean privateBrowsing) {
		super(context, attrs, defStyleAttr, privateBrowsing);
		super.getSettings().setUseWideViewPort(true);
		super.getSettings().setBuiltInZoomControls(true);
		super.getSettings().setLoadWithOverviewMode(true);
		super.getSettings().setJavaScriptEnabled(true);
		super.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		super.getSettings().setDomStorageEnabled(true);
		setWebViewClient(new WebViewClient());
		setWebChromeClient(new WebChromeClient());
	}

	/**
	 * Stays null until setRuntime is called. __eval fails without it.
	 */
	@NonNull
	public final V8Runtime getRuntime() {
		return runtime;
	}

	/**
	 * Call this before __eval, because each promise is created on this runtime.
	 */
	public final void setRuntime(@NonNull V8Runtime runtime) {
		this.runtime = runtime;
	}

	@AnyThread
	public final V8Promise __eval(@NonNull String code) {
		// The promise is created on the caller's thread before any posting, so it is returned at
		// once and resolved later, when the page result arrives.
		final V8Promise promise = new V8Promise(getRuntime());
		// WebView calls must run on the main thread; a thread with no Looper gets null here, which
		// never equals the main looper, so its call is posted.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			evaluateJavascript(code, new EvaluateCallback<>(promise));
		} else {
			// Each call posts its own runnable, so evaluations started off the main thread run in
			// the order they were posted.
			AppContextHolder.INSTANCE.getMainHandler().post(new Runnable() {
				@Override
				public final void run() {
					evaluateJavascript(code, new EvaluateCallback<>(promise));
				}
			});
		}
		return promise;
	}

	@Override
	public void loadUrl(@NonNull String url) {
		// Only delegates to WebView.loadUrl, with no added behaviour.
		super.loadUrl(url);
	}
}
