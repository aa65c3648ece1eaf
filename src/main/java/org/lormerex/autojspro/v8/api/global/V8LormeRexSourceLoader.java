package org.lormerex.autojspro.v8.api.global;

import com.stardust.pio.PFiles;

import function.NoArgFunction;

import appcontext.AppContextHolder;

public final class V8LormeRexSourceLoader implements NoArgFunction {
	public static final V8LormeRexSourceLoader INSTANCE = new V8LormeRexSourceLoader();

	@Override
	public final String invoke() {
		// Reads the asset again on every call. v8LormeRexSource is the shared entry point.
		return PFiles.readAsset(AppContextHolder.INSTANCE.getContext().getAssets(), "v8/v8autojs.js");
	}
}
