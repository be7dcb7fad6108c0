/*
 * Drives WymqttPlug through its page methods under Robolectric against an MQTT broker that must
 * already be listening on loopback port 1883. Before each test the paho MqttService is bound as an
 * Android host would bind it, and the module gets its instance. Ordinary paho MqttClient peers
 * stand in for other devices, and Calls objects act as the page's callbacks. Tests poll those
 * callbacks while idling the main looper. Afterwards init() and closing the peers leave no client
 * on the broker for the next test.
 */
package com.zenraro.wymqttplug;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs WymqttPlug as the uni-app runtime hosts it, against the mosquitto broker on loopback. */
@RunWith(RobolectricTestRunner.class)
public class WymqttPlugTest {
	private static final String BROKER = "tcp://127.0.0.1:1883";

	private final WymqttPlug plug = new WymqttPlug();
	/**
	 * res, info and msg are connect's three callbacks in that order: call results, connection
	 * events and incoming messages. cb takes per-call answers.
	 */
	private final Calls res = new Calls(), info = new Calls(), msg = new Calls(), cb = new Calls();
	private final List<MqttClient> peers = new ArrayList<>();

	@Before
	public void host() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class),
				Robolectric.setupService(MqttService.class).onBind(new Intent()));
		plug.mUniSDKInstance = new UniModule.Instance(app);
	}

	@After
	public void leaveNoClient() throws MqttException {
		// Drops the module's client quietly, as initTearsDownSilently shows, so no connection
		// under a reused clientId survives into the next test.
		plug.init();
		for (MqttClient peer : peers) {
			try {
				peer.disconnect();
			} catch (MqttException alreadyDropped) {
				// the taken-over peer may be gone already
			}
			peer.close(true);
		}
	}

	@Test
	public void connectReportsSuccessAndFirstConnection() throws Exception {
		plug.connect(params("c-connect"), res, info, msg);
		assertEquals(0, await(res, "连接成功").getIntValue("code"));
		JSONObject first = await(info, "首次成功");
		assertEquals(0, first.getIntValue("code"));
		assertEquals(0, first.getJSONObject("data").getIntValue("code"));
		assertEquals(BROKER, first.getJSONObject("data").getString("host"));
		// state() codes as the tests use them: 0 connected, 1 client present but not connected, 2
		// no client.
		assertEquals(0, state());
	}

	@Test
	public void reconnectAndConnectAgainUseTheSavedOptions() throws Exception {
		connected("c-reconnect");
		// await returns the first matching report in the list and never removes it, so an older
		// "连接成功" would satisfy the next await at once.
		res.got.clear();
		plug.reconnect();
		await(res, "连接成功");
		res.got.clear();
		// An empty parameter object still connects, using the options saved by the earlier
		// connect.
		plug.connect(new JSONObject(), res, info, msg);
		assertEquals(0, await(res, "连接成功").getIntValue("code"));
		assertEquals(0, state());
		plug.disconnect();
		res.got.clear();
		plug.reconnect();
		// Read right away without awaiting, so reconnect must answer before it returns. After
		// disconnect there is no client to reconnect.
		assertEquals(1, res.got.get(0).getIntValue("code"));
		assertEquals("未初始化client", res.got.get(0).getJSONObject("data").getString("info"));
	}

	@Test
	public void disconnectAndDestroyDropTheClient() throws Exception {
		// The same check runs for disconnect and then destroy. Each pass connects again with the
		// same clientId.
		for (Runnable drop : Arrays.<Runnable>asList(plug::disconnect, plug::destroy)) {
			info.got.clear();
			connected("c-drop");
			drop.run();
			JSONObject lost = await(info, "主动断线");
			assertEquals(1, lost.getIntValue("code"));
			assertEquals(0, lost.getJSONObject("data").getIntValue("code"));
			assertEquals(2, state());
		}
	}

	@Test
	public void initTearsDownSilently() throws Exception {
		connected("c-init");
		plug.subscribe("t/init", cb);
		await(cb, "订阅成功");
		info.got.clear();
		plug.init();
		// The peer publishes to the topic subscribed before init. About a second of settling must
		// then bring neither an event nor a message.
		peer("peer-init").publish("t/init", "x".getBytes(UTF_8), 1, false);
		settle();
		assertEquals(2, state());
		assertTrue(info.got.isEmpty());
		assertTrue(msg.got.isEmpty());
	}

	@Test
	public void publishSendsBase64Decoded_AndOtherPayloadsAsTheyAre() throws Exception {
		BlockingQueue<MqttMessage> arrived = new LinkedBlockingQueue<>();
		// The peer subscribes before the module connects, so nothing the module publishes is
		// missed.
		peer("peer-pub").subscribe("t/pub", 1, (topic, message) -> arrived.add(message));
		connected("c-pub");

		plug.publish("t/pub", "hello", cb);
		JSONObject sent = await(cb, "发布成功");
		assertEquals(0, sent.getIntValue("code"));
		assertEquals("hello", sent.getJSONObject("data").getString("payload"));
		MqttMessage plain = waitFor(arrived::poll);
		assertArrayEquals("hello".getBytes(UTF_8), plain.getPayload());
		// publish without a QoS sends at 0.
		assertEquals(0, plain.getQos());

		plug.publishqos("t/pub", "dGVzdA==", 1, cb);
		MqttMessage decoded = waitFor(arrived::poll);
		assertArrayEquals("test".getBytes(UTF_8), decoded.getPayload());
		assertEquals(1, decoded.getQos());
		// At QoS 0 paho's service can report delivery before it records the message, and then drops
		// the report; at QoS 1 the broker's answer comes later.
		assertTrue(await(info, "已发送").getJSONObject("data").getBooleanValue("state"));
	}

	@Test
	public void subscribedTopicsDeliverMessages() throws Exception {
		connected("c-sub");
		plug.subscribe("t/sub0", cb);
		assertEquals(0, await(cb, "订阅成功").getIntValue("code"));
		cb.got.clear();
		plug.subscribeqos("t/sub1", 1, cb);
		await(cb, "订阅成功");

		MqttClient peer = peer("peer-sub");
		peer.publish("t/sub0", "hello".getBytes(UTF_8), 0, false);
		peer.publish("t/sub1", new byte[] {(byte) 0xe4, (byte) 0xbd, (byte) 0xa0}, 1, false);
		// Messages are matched by topic because the two may arrive in either order.
		JSONObject text = await(msg, data -> "t/sub0".equals(data.getString("topic"))).getJSONObject("data");
		assertEquals("hello", text.getString("payload"));
		assertEquals("aGVsbG8=\n", text.getString("payloadbase64"));
		assertEquals(5, text.getIntValue("length"));
		JSONObject bytes = await(msg, data -> "t/sub1".equals(data.getString("topic"))).getJSONObject("data");
		assertEquals("5L2g\n", bytes.getString("payloadbase64"));
		assertEquals(3, bytes.getIntValue("length"));
	}

	@Test
	public void unsubscribedTopicDeliversNoMore() throws Exception {
		connected("c-unsub");
		plug.subscribe("t/unsub", cb);
		await(cb, "订阅成功");
		plug.unsubscribe("t/unsub", cb);
		assertEquals(0, await(cb, "取消成功").getIntValue("code"));
		// Sent at QoS 1 after unsubscribing. The module must still deliver nothing.
		peer("peer-unsub").publish("t/unsub", "x".getBytes(UTF_8), 1, false);
		settle();
		assertTrue(msg.got.isEmpty());
	}

	@Test
	public void takenOverClientIsReportedDropped_ThenReconnects_AndItsWillIsPublished() throws Exception {
		BlockingQueue<MqttMessage> wills = new LinkedBlockingQueue<>();
		peer("peer-will").subscribe("t/will", 1, (topic, message) -> wills.add(message));
		JSONObject params = params("c-events");
		params.put("automaticReconnect", true);
		params.put("will", JSON.parseObject("{\"topic\":\"t/will\",\"payload\":\"gone\"}"));
		plug.connect(params, res, info, msg);
		await(res, "连接成功");

		peer("c-events");
		JSONObject lost = await(info, "异常掉线");
		assertEquals(1, lost.getIntValue("code"));
		assertEquals(1, lost.getJSONObject("data").getIntValue("code"));
		assertNotNull(lost.getJSONObject("data").getString("msg"));
		assertArrayEquals("gone".getBytes(UTF_8), waitFor(wills::poll).getPayload());
		JSONObject back = await(info, "重连成功");
		assertEquals(0, back.getIntValue("code"));
		assertEquals(1, back.getJSONObject("data").getIntValue("code"));
	}

	@Test
	public void requiredFieldsAreCheckedInOrder_MissingOrEmpty() throws Exception {
		String[] fields = {"host", "clientId", "userName", "passWord"};
		for (int i = 0; i < fields.length; i++) {
			JSONObject params = params("c-fields");
			// Field i and all later fields are removed, while earlier ones stay set. For i = 1,
			// host is present and the rest are absent, so the answer must name clientId, first
			// while absent and then while "". This shows the checks run in the order host,
			// clientId, userName, passWord.
			for (int later = i; later < fields.length; later++) {
				params.remove(fields[later]);
			}
			for (String given : new String[] {null, ""}) {
				if (given != null) {
					params.put(fields[i], given);
				}
				res.got.clear();
				plug.connect(params, res, info, msg);
				assertEquals(2, res.got.get(0).getIntValue("code"));
				assertEquals(fields[i] + ".isEmpty", res.got.get(0).getJSONObject("data").getString("info"));
			}
		}
		// None of the rejected parameter sets may leave a client behind.
		assertEquals(2, state());
	}

	@Test
	public void callsWithoutAConnectionSayWhy() throws Exception {
		List<Consumer<UniJSCallback>> calls = Arrays.asList(
				c -> plug.publish("t/none", "x", c),
				c -> plug.publishqos("t/none", "x", 1, c),
				c -> plug.subscribe("t/none", c),
				c -> plug.subscribeqos("t/none", 1, c),
				c -> plug.unsubscribe("t/none", c));
		// With no client, every call answers at once with top-level code 1, data.code 2 and
		// "未初始化client".
		assertAnswers(calls, 2, "未初始化client");
		assertEquals(2, state());

		JSONObject params = params("c-unreachable");
		// A loopback port the test expects to refuse the connection.
		params.put("host", "tcp://127.0.0.1:1");
		plug.connect(params, res, info, msg);
		JSONObject failed = await(res, "连接失败");
		assertEquals(1, failed.getIntValue("code"));
		assertEquals("tcp://127.0.0.1:1", failed.getJSONObject("data").getString("host"));
		assertTrue(failed.getJSONObject("data").getString("msg").length() > 1);
		// A failed connect keeps its client unconnected. The same calls then answer data.code 1
		// with "未连接" instead.
		assertEquals(1, state());
		assertAnswers(calls, 1, "未连接");
	}

	private void assertAnswers(List<Consumer<UniJSCallback>> calls, int code, String why) {
		for (Consumer<UniJSCallback> call : calls) {
			Calls answer = new Calls();
			call.accept(answer);
			// Answers are read without waiting, so each call must reply before it returns.
			assertEquals(1, answer.got.get(0).getIntValue("code"));
			assertEquals(code, answer.got.get(0).getJSONObject("data").getIntValue("code"));
			assertEquals(why, answer.got.get(0).getJSONObject("data").getString("info"));
		}
	}

	private static JSONObject params(String clientId) {
		JSONObject params = new JSONObject();
		params.put("host", BROKER);
		params.put("clientId", clientId);
		params.put("userName", "u");
		params.put("passWord", "p");
		return params;
	}

	private void connected(String clientId) throws Exception {
		plug.connect(params(clientId), res, info, msg);
		await(res, "连接成功");
	}

	private int state() {
		Calls answer = new Calls();
		plug.isconnected(answer);
		return answer.got.get(0).getIntValue("code");
	}

	private MqttClient peer(String clientId) throws MqttException {
		// Memory persistence keeps the peer from writing files.
		MqttClient peer = new MqttClient(BROKER, clientId, new MemoryPersistence());
		peers.add(peer);
		peer.connect();
		return peer;
	}

	private static JSONObject await(Calls calls, String info) throws Exception {
		return await(calls, data -> info.equals(data.getString("info")));
	}

	private static JSONObject await(Calls calls, Predicate<JSONObject> data) throws Exception {
		// Reports without a data object are skipped.
		return waitFor(() -> calls.got.stream()
				.filter(report -> report.containsKey("data") && data.test(report.getJSONObject("data")))
				.findFirst().orElse(null));
	}

	/** Lets the main looper run, as Android would, until the check gives a result (10 s at most). */
	private static <T> T waitFor(Callable<T> check) throws Exception {
		// 1000 rounds of about 10 ms give the 10 s limit, plus the time spent idling.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			T found = check.call();
			if (found != null) {
				return found;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no result in 10 s");
	}

	private static void settle() throws InterruptedException {
		// About a second of idling, used before asserting that nothing arrived.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** A page's JS function: keeps what it receives, copied, since the module reuses its objects. */
	private static class Calls implements UniJSCallback {
		/**
		 * The module may call back on another thread while await streams over the list, so the
		 * list is copy-on-write.
		 */
		final List<JSONObject> got = new CopyOnWriteArrayList<>();

		@Override
		public void invoke(Object data) {
			got.add(JSON.parseObject(JSON.toJSONString(data)));
		}

		@Override
		public void invokeAndKeepAlive(Object data) {
			invoke(data);
		}
	}
}
