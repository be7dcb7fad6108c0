// Stand-in for the uni-app runtime (DCloud's host program, which no registry serves): the JS
// function a page hands in for a callback parameter.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
	/** Calls the JS function once; the runtime then drops it. */
	void invoke(Object data);

	/** Calls the JS function and keeps it for later calls. */
	void invokeAndKeepAlive(Object data);
}
