// The example start. It does the uni-app runtime's part for WymqttPlug under Robolectric (the
// Android host): binds the paho MqttService, hands the module its instance, and runs page calls
// read from standard input, one a line: a method's name and, where it takes any, a JSON array of
// its arguments. Each UniJSCallback parameter prints what it gets as "method.parameter json".
// It runs inside JUnit only because Robolectric does; it is not a test.
package com.zenraro.wymqttplug;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.android.service.MqttService;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PageHost {
	private static final String END = new String("end of input");

	public static void main(String[] args) {
		// Runs the @Test method run under the Robolectric runner. Its trace is printed if it
		// throws, and the exit status is 0 only when it completed.
		Result result = JUnitCore.runClasses(PageHost.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Hands the started MqttService's binder to any bindService for that component. Without
		// this, paho's Android client would have no service to bind to, because there is no real
		// Android system.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class),
				Robolectric.setupService(MqttService.class).onBind(new Intent()));
		WymqttPlug module = new WymqttPlug();
		module.mUniSDKInstance = new UniModule.Instance(app);

		BlockingQueue<String> lines = new LinkedBlockingQueue<>();
		// Standard input is read on its own thread because readLine blocks. The main thread must
		// keep idling the main looper so that callbacks posted there still run between lines.
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
				for (String line; (line = in.readLine()) != null; ) {
					lines.add(line);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Queued even after a read error, so the main loop always gets its end marker.
				lines.add(END);
			}
		});
		// Daemon, so a read still blocked on standard input does not keep the JVM alive.
		reader.setDaemon(true);
		reader.start();
		for (String line; (line = next(lines)) != END; ) {
			// Blank lines are skipped, and other lines are trimmed before parsing.
			if (!line.isBlank()) {
				call(module, line.trim());
			}
		}
	}

	/** Lets the main looper run for a second, then until the next line arrives. */
	private static String next(BlockingQueue<String> lines) throws InterruptedException {
		// Each line waits at least 100 ticks of about 10 ms, roughly a second, with the looper
		// idled on every tick. Only after that is the queue polled. Two lines pasted at once, such
		// as a connect and then a publish, therefore run about a second apart, giving asynchronous
		// answers time to print.
		for (int ticks = 0; ; ticks++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (ticks < 100) {
				Thread.sleep(10);
			} else {
				String line = lines.poll(10, TimeUnit.MILLISECONDS);
				if (line != null) {
					return line;
				}
			}
		}
	}

	/** Calls a @UniJSMethod by name, as the runtime does for a page. */
	private static void call(WymqttPlug module, String line) throws Exception {
		// "publishqos [\"t/a\",\"x\",1]" splits into the name publishqos and the array
		// ["t/a","x",1]. A line with no space calls the method with an empty array.
		int space = line.indexOf(' ');
		String name = space < 0 ? line : line.substring(0, space);
		JSONArray given = space < 0 ? new JSONArray() : JSON.parseArray(line.substring(space + 1));
		// getMethods lists only public methods. If several annotated methods share the name,
		// whichever it lists first is the one called.
		for (Method method : WymqttPlug.class.getMethods()) {
			if (method.getName().equals(name) && method.isAnnotationPresent(UniJSMethod.class)) {
				Parameter[] parameters = method.getParameters();
				Object[] args = new Object[parameters.length];
				int next = 0;
				// Callback parameters consume no array element; every other parameter takes the
				// next element, converted to its type. For publishqos(topic, payload, qos,
				// callback), ["t/a","x",1] fills the first three and the fourth gets a printer.
				// Any extra elements are ignored.
				for (int i = 0; i < parameters.length; i++) {
					if (parameters[i].getType() == UniJSCallback.class) {
						// Reflection reports parameter names as arg0, arg1 and so on unless the
						// class was compiled with -parameters, so the printed tag shows whichever
						// names are available.
						args[i] = printer(name + "." + parameters[i].getName());
					} else {
						args[i] = given.getObject(next++, parameters[i].getType());
					}
				}
				// Anything the method throws comes out wrapped and ends run. The test then fails,
				// main prints the trace and exits with 1.
				method.invoke(module, args);
				return;
			}
		}
		System.out.println(name + ": no such @UniJSMethod");
	}

	private static UniJSCallback printer(String tag) {
		return new UniJSCallback() {
			@Override
			public void invoke(Object data) {
				System.out.println(tag + " " + JSON.toJSONString(data));
			}

			@Override
			public void invokeAndKeepAlive(Object data) {
				// Here keeping a callback alive is the same as a single call, since the printer
				// never drops anything.
				invoke(data);
			}
		};
	}
}
