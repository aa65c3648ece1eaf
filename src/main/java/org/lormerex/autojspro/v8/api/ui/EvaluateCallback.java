/*
 * Hands the string that WebView.evaluateJavascript delivers to a V8Promise, resolving it once the
 * page returns a value.
 */
package org.lormerex.autojspro.v8.api.ui;

import android.webkit.ValueCallback;

import org.lormerex.autojspro.v8.util.V8Promise;

public final class EvaluateCallback<T> implements ValueCallback<String> {
	private final V8Promise promise;

	public EvaluateCallback(V8Promise promise) {
		this.promise = promise;
	}

	@Override
	public final void onReceiveValue(String value) {
		promise.resolve(value);
	}
}
