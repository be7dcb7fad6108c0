// Stand-in for the uni-app runtime (DCloud's host program, which no registry serves): only what
// WymqttPlug calls. The host creates the module and sets mUniSDKInstance before any page call.
package io.dcloud.feature.uniapp.common;

import android.content.Context;

public abstract class UniModule {
	public Instance mUniSDKInstance;

	/** The page instance the runtime hands a module: it gives the Android context. */
	public static class Instance {
		private final Context context;

		public Instance(Context context) {
			this.context = context;
		}

		public Context getContext() {
			return context;
		}
	}
}
