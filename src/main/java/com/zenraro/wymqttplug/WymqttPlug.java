/*
 * Bridges a uni-app JavaScript page to an MQTT broker through the Paho Android client. connect
 * reads a JSON option object, validates it in init_param, builds a single static client and starts
 * an asynchronous connect. Results go to three JavaScript callbacks stored as fields: rescallback
 * gets connect attempts, infocallback gets connection and delivery events, and msgcallback gets
 * incoming messages. publish, subscribe and unsubscribe need a connected client and answer through
 * their own per-call callback, with code 0 for success and 1 for failure. disconnect, destroy and
 * init drop the client so that the next connect builds a new one.
 */
package com.zenraro.wymqttplug;

import android.util.Base64;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.concurrent.ScheduledExecutorService;
import java.util.regex.Pattern;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.android.service.MqttTraceHandler;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class WymqttPlug extends UniModule {
	/**
	 * Log tag for this module's own messages; Paho trace lines use the tag "Trace" instead.
	 */
	private static  String TAG = "WymqttPlug";

	/**
	 * Reused for every connection and delivery event: each event overwrites "code" and "data", so
	 * the object always holds only the latest event when it is handed to infocallback.
	 */
	private JSONObject info = new JSONObject();
	private UniJSCallback infocallback;

	/**
	 * Reused for every incoming message; overwritten in messageArrived before msgcallback is
	 * invoked.
	 */
	private JSONObject msg = new JSONObject();
	private UniJSCallback msgcallback;

	/**
	 * Reused for connect results and for init_param validation errors, both sent to rescallback.
	 */
	private JSONObject res = new JSONObject();
	private UniJSCallback rescallback;

	private ScheduledExecutorService scheduler;

	/**
	 * Shared result object for publish, publishqos, subscribe, subscribeqos and unsubscribe; each
	 * call or listener overwrites "code" and "data" before invoking its own callback.
	 */
	private JSONObject json = new JSONObject();

	/**
	 * Copy of host taken only after validation passes, so connection events report the last host
	 * that was actually used to build options.
	 */
	private String finalHost = "";
	private String host = "";
	private String clientId = "";

	/**
	 * Static, so one client is shared by every instance of this module; null means none has been
	 * built or it was torn down, and connect, the publish and subscribe methods, and
	 * connectionLost all branch on that.
	 */
	private static MqttAndroidClient mqttAndroidClient;
	/**
	 * Built by init_param on a fresh connect and reused unchanged by reconnect.
	 */
	private MqttConnectOptions mqttConnectOptions;


	/**
	 * Stores the three callbacks first so that even the reconnect path reports to the ones passed
	 * in this call. When a client already exists, paramJsonObject is ignored and the old host,
	 * clientId and options are reused; new settings only take effect after disconnect, destroy or
	 * init has nulled the client.
	 */
	@UniJSMethod(uiThread = false)
	public void connect(JSONObject paramJsonObject, UniJSCallback rescallback,
			UniJSCallback infocallback, UniJSCallback msgcallback) {
		this.rescallback = rescallback;
		this.infocallback = infocallback;
		this.msgcallback = msgcallback;
		if (mqttAndroidClient != null) {
			reconnect();
			return;
		} else {
			// On false, init_param has already sent a code 2 result naming the missing key, so
			// nothing more is reported here.
			boolean flag = init_param(paramJsonObject, rescallback);
			if(!flag){
				return;
			}
			if (mqttAndroidClient != null) {
				try {
					IMqttToken token = mqttAndroidClient.disconnect();
					Log.i(TAG,"token" + token.toString());
				} catch (MqttException e) {
					Log.i(TAG,"发生错误");
					e.printStackTrace();
				}
			}
			// The callback is set before connect so that connectComplete and messageArrived
			// already fire for the first connection.
			mqttAndroidClient = new MqttAndroidClient(mUniSDKInstance.getContext(), host, clientId);
			mqttAndroidClient.setCallback(mqttcallbackExtended);

			// Routes Paho's internal trace output to the Android log.
			mqttAndroidClient.setTraceCallback(new MqttTraceHandler() {
				@Override
				public void traceDebug(String s, String s1) {
					Log.i("Trace", "s->" + s + "<===>s1->" + s1);
				}

				@Override
				public void traceError(String s, String s1) {
					Log.i("Trace", "s->" + s + "<===>s1->" + s1);
				}

				@Override
				public void traceException(String s, String s1, Exception e) {
					Log.i(
							"Trace",
							"s->" + s + "<===>s1->" + s1 + "<===>s1->"
									+ e.toString());
				}

			});
			// Both branches make the same connect call and differ only in the log line; with
			// automatic reconnect on, Paho reconnects by itself after a loss and reports it
			// through connectComplete with reconnect set to true.
			if (!mqttConnectOptions.isAutomaticReconnect()) {
				Log.i("startReconnect()",
						"mqttConnectOptions.isAutomaticReconnect() == false");
				try {
					// connect is asynchronous: success or failure arrives later in
					// imqttactionListener, and this catch only covers errors thrown before the
					// attempt starts.
					mqttAndroidClient.connect(mqttConnectOptions, null,
							imqttactionListener);
				} catch (MqttException e) {
					// Synchronous failure: code 1, with data.info holding the failure text and
					// data.msg holding the exception message.
					res.put("code", 1);
					JSONObject dataJson = new JSONObject();
					res.put("data", dataJson);
					dataJson.put("info", "连接失败");
					dataJson.put("msg", e.getMessage());
					if (null != rescallback) {
						rescallback.invokeAndKeepAlive(res);
					}
					Log.i(TAG, "连接失败：" + e.getMessage());
					e.printStackTrace();
				}
			} else {
				Log.i("not startReconnect()",
						"mqttConnectOptions.isAutomaticReconnect() == true");
				try {
					mqttAndroidClient.connect(mqttConnectOptions, null,
							imqttactionListener);
				} catch (MqttException e) {
					res.put("code", 1);
					JSONObject dataJson = new JSONObject();
					res.put("data", dataJson);
					dataJson.put("info", "连接失败");
					dataJson.put("msg", e.getMessage());
					if (null != rescallback) {
						rescallback.invokeAndKeepAlive(res);
					}
					Log.i(TAG, "连接失败：" + e.getMessage());
					e.printStackTrace();
				}
			}
		}
	}


	/**
	 * 初始化参数
	 */
	private boolean init_param(JSONObject paramJsonObject ,UniJSCallback callback){
		// host and clientId are reset so that values from an earlier call cannot survive a missing
		// key. host, clientId, userName and passWord are all required and are checked in that
		// order; the first empty one ends the call. For example, {host, clientId} without userName
		// sends code 2 with data.info "userName.isEmpty" and returns false, leaving
		// mqttConnectOptions as it was.
		host = "";
		clientId = "";
		String userName = "";
		String passWord = "";

		if(paramJsonObject.containsKey("host")){
			host = paramJsonObject.getString("host");
		}

		if(paramJsonObject.containsKey("clientId")){
			clientId = paramJsonObject.getString("clientId");
		}
		if(paramJsonObject.containsKey("userName")){
			userName = paramJsonObject.getString("userName");
		}
		if(paramJsonObject.containsKey("passWord")){
			passWord = paramJsonObject.getString("passWord");
		}

		// Errors go through the rescallback field, not the callback parameter; connect assigns
		// that field from the same argument before calling here.
		if (host.isEmpty()) {
			res.put("code", 2);
			JSONObject dataJson = new JSONObject();
			res.put("data", dataJson);
			dataJson.put("info", "host.isEmpty");
			if(null != rescallback){
				rescallback.invokeAndKeepAlive(res);
			}
			return false ;
		}
		if (clientId.isEmpty()) {
			res.put("code", 2);
			JSONObject dataJson = new JSONObject();
			res.put("data", dataJson);
			dataJson.put("info", "clientId.isEmpty");
			if(null != rescallback){
				rescallback.invokeAndKeepAlive(res);
			}
			return false;
		}
		if (userName.isEmpty()) {
			res.put("code", 2);
			JSONObject dataJson = new JSONObject();
			res.put("data", dataJson);
			dataJson.put("info", "userName.isEmpty");
			if (null != rescallback) {
				rescallback.invokeAndKeepAlive(res);
			}
			return false;
		}
		if (passWord.isEmpty()) {
			res.put("code", 2);
			JSONObject dataJson = new JSONObject();
			res.put("data", dataJson);
			dataJson.put("info", "passWord.isEmpty");
			if (null != rescallback) {
				rescallback.invokeAndKeepAlive(res);
			}
			return false;
		}

		// Fresh options on each call, so a will or setting from an earlier connect does not carry
		// over; keys that are absent keep Paho's defaults, which the log lines below show.
		mqttConnectOptions = new MqttConnectOptions();
		if (!userName.isEmpty())
			mqttConnectOptions.setUserName(userName);
		if (!passWord.isEmpty())
			mqttConnectOptions.setPassword(passWord.toCharArray());

		if(paramJsonObject.containsKey("keepAliveInterval")){

			// Paho interprets the keep-alive interval and the connection timeout in seconds.
			mqttConnectOptions.setKeepAliveInterval(paramJsonObject.getIntValue("keepAliveInterval"));
		}
		Log.i(TAG,"keepAliveInterval" + mqttConnectOptions.getKeepAliveInterval());

		if(paramJsonObject.containsKey("connectionTimeout")){
			mqttConnectOptions.setConnectionTimeout(paramJsonObject.getIntValue("connectionTimeout"));
		}
		Log.i(TAG,"connectionTimeout" + mqttConnectOptions.getConnectionTimeout());

		if(paramJsonObject.containsKey("automaticReconnect")){
			mqttConnectOptions.setAutomaticReconnect(paramJsonObject.getBooleanValue("automaticReconnect"));
		}
		Log.i(TAG,"automaticReconnect" + mqttConnectOptions.isAutomaticReconnect());

		if(paramJsonObject.containsKey("cleanSession")){
			mqttConnectOptions.setCleanSession(paramJsonObject.getBooleanValue("cleanSession"));
		}
		Log.i(TAG,"cleanSession" + mqttConnectOptions.isCleanSession());

		if(paramJsonObject.containsKey("maxInflight")){
			mqttConnectOptions.setMaxInflight(paramJsonObject.getIntValue("maxInflight"));
		}
		Log.i(TAG,"maxInflight" + mqttConnectOptions.getMaxInflight());

		// The will is set only when both topic and payload are given; qos defaults to 0 and
		// retained to false. The payload text is turned into bytes with the default charset.
		JSONObject will  = paramJsonObject.containsKey("will")?paramJsonObject.getJSONObject("will"):null;
		if(will != null){
			String willTopic = null;
			if(will.containsKey("topic")){
				willTopic = will.getString("topic");
			}
			byte[] willPayload = null;
			if(will.containsKey("payload")){
				willPayload = will.getString("payload").getBytes();
			}
			int willQos = 0;
			if(will.containsKey("qos")){
				willQos = will.getIntValue("qos");
			}
			boolean retained = false;
			if(will.containsKey("retained")){
				retained = will.getBooleanValue("retained");
			}
			if(willTopic != null && willPayload != null){
				mqttConnectOptions.setWill(willTopic,willPayload,willQos,retained);
			}
		}

		// Updated only on the success path, so a failed validation leaves the previous host in
		// later event payloads.
		finalHost = host;

		return true;
	}

	/**
	 * Also used by connect when a client already exists; it reuses the stored options and
	 * rescallback. Without a client it reports top-level code 1 with a nested data.code of 2.
	 */
	@UniJSMethod(uiThread = false)
	public void reconnect() {
		if (mqttAndroidClient == null) {
			res.put("code", 1);
			JSONObject dataJson = new JSONObject();
			res.put("data", dataJson);
			dataJson.put("code", 2);
			dataJson.put("info", "未初始化client");
			if(null != rescallback){
				rescallback.invokeAndKeepAlive(res);
			}
			return;
		}
		// Same asynchronous connect as in connect; the outcome arrives in imqttactionListener.
		try {
			mqttAndroidClient.connect(mqttConnectOptions, null,
					imqttactionListener);
		} catch (MqttException e) {
			res.put("code", 1);
			JSONObject dataJson = new JSONObject();
			res.put("data", dataJson);
			dataJson.put("info", "连接失败");
			dataJson.put("msg", e.getMessage());
			if(null != rescallback){
				rescallback.invokeAndKeepAlive(res);
			}
			Log.i(TAG, "连接失败：" + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * The field is nulled even if disconnect throws, so later calls report "no client" and the
	 * next connect builds a new client.
	 */
	@UniJSMethod(uiThread = false)
	public void disconnect() {
		if (mqttAndroidClient != null) {
			try {
				mqttAndroidClient.disconnect();
			} catch (MqttException e) {
				e.printStackTrace();
			}
			mqttAndroidClient = null;
		}

	}

	/**
	 * A payload that matches isBase64 is decoded and sent as raw bytes; any other payload is sent
	 * as default-charset text bytes. For example, "AAEC" is sent as the three bytes 0, 1, 2. Plain
	 * text such as "abcd" also matches the pattern, so it is sent as three decoded bytes rather
	 * than four characters.
	 */
	@UniJSMethod(uiThread = false)
	public void publish(String mptopic, String mppayload, UniJSCallback callback) {
		if (mqttAndroidClient != null && mqttAndroidClient.isConnected()) {
			try {
				MqttMessage message = new MqttMessage();
				byte[] b_payload;
				boolean isbase64 = isBase64(mppayload);
				if (isbase64) {
					b_payload = Base64.decode(mppayload, Base64.DEFAULT);
					message.setPayload(b_payload);
					Log.i(TAG, "base64解码成功" + " payload.toString:" + b_payload.toString());
				} else {
					message.setPayload(mppayload.getBytes());
					Log.i(TAG, "base64解码失败" + " ,payload:" + mppayload);
				}

				// This variant always publishes at QoS 0; publishqos takes the level from the
				// caller.
				message.setQos(0);
				// The listeners report the caller's original payload string, not the decoded
				// bytes.
				final String topic = mptopic;
				final String payload = mppayload;
				mqttAndroidClient.publish(mptopic, message, null,
						new IMqttActionListener() {

							@Override
							public void onSuccess(IMqttToken token) {
								Log.i(TAG, "发布成功>" + "topic:" + topic + ",payload:" + payload);
								// invoke, unlike invokeAndKeepAlive, answers the per-call callback
								// once with this call's outcome.
								json.put("code", 0 );
								JSONObject dataJson = new JSONObject();
								json.put("data", dataJson);

								dataJson.put("topic", topic);
								dataJson.put("payload", payload);
								dataJson.put("info", "发布成功");
								if (callback != null) {
									callback.invoke(json);
								}
							}

							@Override
							public void onFailure(IMqttToken token,
									Throwable exception) {
								Log.i(TAG, "发布失败>" + "topic:" + topic + ",payload:" + payload);
								// The error text starts with a comma so that it reads as a suffix
								// after the failure text on the JS side.
								String err = "";
								if (exception != null) {
									err = "," + exception.getMessage();
									exception.printStackTrace();
                                } else {
                                    err = "，未知错误！";
                                }
                                json.put("code", 1);
								JSONObject dataJson = new JSONObject();
								json.put("data", dataJson);

								dataJson.put("topic", topic);
								dataJson.put("payload", payload);
								dataJson.put("msg", err);
								dataJson.put("info", "发布失败");


								if (callback != null) {
									callback.invoke(json);
								}
							}
						});
			} catch (MqttException e) {
				Log.i(TAG, "发布失败>" + "topic:" + mptopic + ",payload:" + mppayload);
				String err = "";
				if (e != null) {
					err = "," + e.getMessage();
					e.printStackTrace();
				} else {
					err = "未知错误！";
				}
				json.put("code", 1);
				JSONObject dataJson = new JSONObject();
				json.put("data", dataJson);

				dataJson.put("topic", mptopic);
				dataJson.put("payload", mppayload);
				dataJson.put("msg", err);
				dataJson.put("info", "发布失败");


				if (callback != null) {
					callback.invoke(json);
				}
			}
		} else {
            // Not-ready case: top-level code 1, and data.code separates "no client" (2) from
            // "client exists but not connected" (1).
            json.put("code", 1);
			JSONObject dataJson = new JSONObject();
			json.put("data", dataJson);

			dataJson.put("topic", mptopic);
			dataJson.put("payload", mppayload);

			if (mqttAndroidClient == null) {
				dataJson.put("code",2);
				dataJson.put("info", "未初始化client");
			} else if (!mqttAndroidClient.isConnected()) {
                dataJson.put("code",1);
				dataJson.put("info", "未连接");
			}

			if (callback != null) {
				callback.invoke(json);
			}
		}
	}

	/**
	 * Same flow as publish, including the Base64 rule and the result shape, except that the QoS
	 * comes from mpqos.
	 */
	@UniJSMethod(uiThread = false)
	public void publishqos(String mptopic, String mppayload, int mpqos,
            UniJSCallback callback) {
		if (mqttAndroidClient != null && mqttAndroidClient.isConnected()) {
			try {
				MqttMessage message = new MqttMessage();
				byte[] b_payload;
				boolean isbase64 = isBase64(mppayload);
				if (isbase64) {
					b_payload = Base64.decode(mppayload, Base64.DEFAULT);
					message.setPayload(b_payload);
					Log.i(TAG, "base64解码成功" + " payload.toString:" + b_payload.toString());
				} else {
					message.setPayload(mppayload.getBytes());
					Log.i(TAG, "base64解码失败" + " ,payload:" + mppayload);
				}

				// The level passed here is what Paho uses for delivery; deliveryComplete later
				// reports the finished send on infocallback as well.
				message.setQos(mpqos);
				final String topic = mptopic;
				final String payload = mppayload;
				mqttAndroidClient.publish(mptopic, message, null,
						new IMqttActionListener() {

							@Override
							public void onSuccess(IMqttToken token) {
								Log.i(TAG, "发布成功>" + "topic:" + topic + ",payload:" + payload);
                                json.put("code", 0 );
								JSONObject dataJson = new JSONObject();
								json.put("data", dataJson);

								dataJson.put("topic", topic);
								dataJson.put("payload", payload);
								dataJson.put("info", "发布成功");
								if (callback != null) {
									callback.invoke(json);
								}
							}

							@Override
							public void onFailure(IMqttToken token,
									Throwable exception) {
								Log.i(TAG, "发布失败>" + "topic:" + topic + ",payload:" + payload);
								String err = "";
								if (exception != null) {
									err = "," + exception.getMessage();
									exception.printStackTrace();
								} else {
									err = "，未知错误！";
								}
								json.put("code", 1);
								JSONObject dataJson = new JSONObject();
								json.put("data", dataJson);

								dataJson.put("topic", topic);
								dataJson.put("payload", payload);
								dataJson.put("msg", err);
								dataJson.put("info", "发布失败");
								if (callback != null) {
									callback.invoke(json);
								}
							}
						});
			} catch (MqttException e) {
				Log.i(TAG, "发布失败>" + "topic:" + mptopic + ",payload:" + mppayload);
				String err = "";
				if (e != null) {
					err = "," + e.getMessage();
					e.printStackTrace();
				} else {
					err = "未知错误！";
				}
				json.put("code", 1);
				JSONObject dataJson = new JSONObject();
				json.put("data", dataJson);

				dataJson.put("topic", mptopic);
				dataJson.put("payload", mppayload);
				dataJson.put("msg", err);
				dataJson.put("info", "发布失败");
				if (callback != null) {
					callback.invoke(json);
				}
			}
		} else {
            // Same not-ready result as publish: data.code 2 for no client and 1 for not connected.
            json.put("code", 1);
			JSONObject dataJson = new JSONObject();
			json.put("data", dataJson);

			dataJson.put("topic", mptopic);
			dataJson.put("payload", mppayload);

			if (mqttAndroidClient == null) {
				dataJson.put("code",2);
				dataJson.put("info", "未初始化client");
			} else if (!mqttAndroidClient.isConnected()) {
                dataJson.put("code",1);
				dataJson.put("info", "未连接");
			}

			if (callback != null) {
				callback.invoke(json);
			}
		}
	}

	/**
	 * Subscribes at QoS 0; the callback only reports whether the subscription was accepted, while
	 * messages on the topic arrive through messageArrived and msgcallback.
	 */
	@UniJSMethod(uiThread = false)
	public void subscribe(String mptopic, UniJSCallback callback) {
		if (mqttAndroidClient != null && mqttAndroidClient.isConnected()) {
			try {
				final String topic = mptopic;
				// The null argument is the user context; the listener receives the outcome
				// asynchronously.
				mqttAndroidClient.subscribe(mptopic, 0, null,
						new IMqttActionListener() {

							@Override
							public void onSuccess(IMqttToken token) {

								Log.i(TAG, "订阅成功>" + "topic:" + topic);
                                json.put("code", 0 );
								JSONObject dataJson = new JSONObject();
								json.put("data", dataJson);

								dataJson.put("topic", topic);
								dataJson.put("info", "订阅成功");
								if (callback != null) {
									callback.invoke(json);
								}
							}

							@Override
							public void onFailure(IMqttToken token,
									Throwable exception) {
								Log.i(TAG, "订阅失败>" + "topic:" + topic);
								String err = "";
								if (exception != null) {
									err = "," + exception.getMessage();
									exception.printStackTrace();
								} else {
									err = "未知错误！";
								}
								json.put("code", 1);
								JSONObject dataJson = new JSONObject();
								json.put("data", dataJson);

								dataJson.put("topic", topic);
								dataJson.put("info", "订阅失败");
								dataJson.put("msg", err);
								if (callback != null) {
									callback.invoke(json);
								}
							}
						});
			} catch (MqttException e) {
				Log.i(TAG, "订阅失败>" + "topic:" + mptopic);
				String err = "";
				if (e != null) {
					err = "," + e.getMessage();
					e.printStackTrace();
				} else {
					err = "未知错误！";
				}
				json.put("code", 1);
				JSONObject dataJson = new JSONObject();
				json.put("data", dataJson);

				dataJson.put("topic", mptopic);
				dataJson.put("info", "订阅失败");
				dataJson.put("msg", err);
				if (callback != null) {
					callback.invoke(json);
				}
			}
		} else {
            // Not-ready case, with the same data.code meanings as in publish.
            json.put("code", 1);
			JSONObject dataJson = new JSONObject();
			json.put("data", dataJson);

			dataJson.put("topic", mptopic);

			if (mqttAndroidClient == null) {
				dataJson.put("code",2);
				dataJson.put("info", "未初始化client");
			} else if (!mqttAndroidClient.isConnected()) {
                dataJson.put("code",1);
				dataJson.put("info", "未连接");
			}

			if (callback != null) {
				callback.invoke(json);
			}
		}
	}

	/**
	 * Same as subscribe, but the requested QoS comes from the caller.
	 */
	@UniJSMethod(uiThread = false)
	public void subscribeqos(String mptopic, int mpqos, UniJSCallback callback) {
		if (mqttAndroidClient != null && mqttAndroidClient.isConnected()) {
			try {
				final String topic = mptopic;
				mqttAndroidClient.subscribe(mptopic, mpqos, null,
						new IMqttActionListener() {

							@Override
							public void onSuccess(IMqttToken token) {

								Log.i(TAG, "订阅成功>" + "topic:" + topic);
                                json.put("code", 0 );
								JSONObject dataJson = new JSONObject();
								json.put("data", dataJson);

								dataJson.put("topic", topic);
								dataJson.put("info", "订阅成功");
								if (callback != null) {
									callback.invoke(json);
								}
							}

							@Override
							public void onFailure(IMqttToken token,
									Throwable exception) {
								Log.i(TAG, "订阅失败>" + "topic:" + topic);
								String err = "";
								if (exception != null) {
									err = "," + exception.getMessage();
									exception.printStackTrace();
								} else {
									err = "未知错误！";
								}
								json.put("code", 1);
								JSONObject dataJson = new JSONObject();
								json.put("data", dataJson);

								dataJson.put("topic", topic);
								dataJson.put("info", "订阅失败");
								dataJson.put("msg", err);
								if (callback != null) {
									callback.invoke(json);
								}
							}
						});
			} catch (MqttException e) {
				Log.i(TAG, "订阅失败>" + "topic:" + mptopic);
				String err = "";
				if (e != null) {
					err = "," + e.getMessage();
					e.printStackTrace();
				} else {
					err = "未知错误！";
				}
				json.put("code", 1);
				JSONObject dataJson = new JSONObject();
				json.put("data", dataJson);

				dataJson.put("topic", mptopic);
				dataJson.put("info", "订阅失败");
				dataJson.put("msg", err);
				if (callback != null) {
					callback.invoke(json);
				}
			}
		} else {
            // Not-ready case, with the same data.code meanings as in publish.
            json.put("code", 1);
			JSONObject dataJson = new JSONObject();
			json.put("data", dataJson);

			dataJson.put("topic", mptopic);

			if (mqttAndroidClient == null) {
				dataJson.put("code",2);
				dataJson.put("info", "未初始化client");
			} else if (!mqttAndroidClient.isConnected()) {
                dataJson.put("code",1);
				dataJson.put("info", "未连接");
			}

			if (callback != null) {
				callback.invoke(json);
			}
		}
	}

	/**
	 * Reports through the per-call callback, with data.info carrying the success or failure text.
	 */
	@UniJSMethod(uiThread = false)
	public void unsubscribe(String mptopic, UniJSCallback callback) {
		if (mqttAndroidClient != null && mqttAndroidClient.isConnected()) {
			try {
				final String topic = mptopic;
				// The 0 here fills the user-context argument of Paho's unsubscribe and is not a
				// QoS level.
				mqttAndroidClient.unsubscribe(mptopic, 0,
						new IMqttActionListener() {
							@Override
							public void onSuccess(IMqttToken token) {
								Log.i(TAG, "取消订阅成功>" + "topic:" + topic);
                                json.put("code", 0 );
								JSONObject dataJson = new JSONObject();
								json.put("data", dataJson);

								dataJson.put("topic", topic);
								dataJson.put("info", "取消成功");
								if (callback != null) {
									callback.invoke(json);
								}
							}

							@Override
							public void onFailure(IMqttToken token,
									Throwable exception) {
								Log.i(TAG, "取消订阅失败>" + "topic:" + topic);
								String err = "";
								if (exception != null) {
									err = "," + exception.getMessage();
									exception.printStackTrace();
								} else {
									err = "未知错误！";
								}
                                json.put("code", 1);
								JSONObject dataJson = new JSONObject();
								json.put("data", dataJson);

								dataJson.put("topic", topic);
								dataJson.put("info", "取消失败");
								dataJson.put("msg", err);
								if (callback != null) {
									callback.invoke(json);
								}
							}
						});
			} catch (MqttException e) {
				Log.i(TAG, "取消失败>" + "topic:" + mptopic);
				String err = "";
				if (e != null) {
					err = "," + e.getMessage();
					e.printStackTrace();
				} else {
					err = "未知错误！";
				}
                json.put("code", 1);
				JSONObject dataJson = new JSONObject();
				json.put("data", dataJson);

				dataJson.put("topic", mptopic);
				dataJson.put("info", "取消失败");
				dataJson.put("msg", err);
				if (callback != null) {
					callback.invoke(json);
				}
			}
		}else{
            // Not-ready case, with the same data.code meanings as in publish.
            json.put("code", 1);
			JSONObject dataJson = new JSONObject();
			json.put("data", dataJson);

			dataJson.put("topic", mptopic);

			if (mqttAndroidClient == null) {
				dataJson.put("code",2);
				dataJson.put("info", "未初始化client");
			} else if (!mqttAndroidClient.isConnected()) {
                dataJson.put("code",1);
				dataJson.put("info", "未连接");
			}

			if (callback != null) {
				callback.invoke(json);
			}
		}
	}

	/**
	 * Answers with a flat object built fresh on each call: code 0 when connected, 1 when a client
	 * exists but is not connected, and 2 when there is no client.
	 */
	@UniJSMethod(uiThread = false)
	public void isconnected (UniJSCallback callback) {
		JSONObject dataJson = new JSONObject();
		if(mqttAndroidClient != null){
			Log.i(TAG, "isConnected:" + mqttAndroidClient.isConnected());
			if(!mqttAndroidClient.isConnected()){
				dataJson.put("code", 1);
			}else{
				dataJson.put("code", 0);
			}
		} else {
			dataJson.put("code", 2);
		}
		if (callback != null) {
			callback.invoke(dataJson);
		}
	}

	/**
	 * Runs on the UI thread; otherwise it behaves like disconnect, nulling the field even when
	 * disconnect throws.
	 */
	@UniJSMethod(uiThread = true)
	public void destroy() {
		if (mqttAndroidClient != null) {
			try {
				mqttAndroidClient.disconnect();
			} catch (MqttException e) {
				e.printStackTrace();
			}
			mqttAndroidClient = null;
		}
	}

	/**
	 * Full teardown: the callback is cleared first so that the closing client sends no more events
	 * to infocallback or msgcallback, then unregisterResources releases what the Paho Android
	 * client registered before the field is nulled.
	 */
	@UniJSMethod(uiThread = false)
	public void init() {
		if (mqttAndroidClient != null) {
			try {
				mqttAndroidClient.setCallback(null);
				mqttAndroidClient.disconnect();
			} catch (MqttException e) {
				e.printStackTrace();
			}
			mqttAndroidClient.unregisterResources();
			mqttAndroidClient = null;
		}
	}

	/**
	 * One instance shared by every client built in connect; it reports on infocallback with
	 * top-level code 0 for connected, 1 for lost and 2 for delivered, using invokeAndKeepAlive so
	 * the callback can fire many times.
	 */
	MqttCallbackExtended mqttcallbackExtended = new MqttCallbackExtended() {

		// 成功连接的回调
		@Override
		public void connectComplete(boolean reconnect, String serverURI) {
			Log.i(TAG, "连接成功");
			info.put("code", 0);
			JSONObject dataJson = new JSONObject();
			info.put("data", dataJson);
			// reconnect is true when Paho re-established an earlier connection; data.code 1 marks
			// a reconnect and 0 a first connection.
			if (reconnect) {
				dataJson.put("info", "重连成功");
				dataJson.put("code", 1);
			} else {
				dataJson.put("info", "首次成功");
				dataJson.put("code", 0);
			}
			dataJson.put("host", serverURI);
			if (null != infocallback) {
				infocallback.invokeAndKeepAlive(info);
			}
		}

		// 连接丢失回调
		@Override
		public void connectionLost(Throwable cause) {
			// When cause is null, the log message stays empty.
			String log = "";
			if (cause != null) {
				log = cause.getMessage();
			}

			Log.i(TAG, "连接掉线>host：" + finalHost + "," + log + cause);
			info.put("code", 1);
			JSONObject dataJson = new JSONObject();
			info.put("data", dataJson);
			// A null static client means disconnect, destroy or init has already run, so the loss
			// is reported with data.code 0; otherwise it gets data.code 1 together with the cause
			// text.
			if(mqttAndroidClient == null){
				dataJson.put("info", "主动断线");
				dataJson.put("code", 0);
			}else{
				dataJson.put("info", "异常掉线");
				dataJson.put("msg", String.valueOf(cause));
				dataJson.put("code", 1);
			}
			dataJson.put("host", finalHost);
			if (null != infocallback) {
				infocallback.invokeAndKeepAlive(info);
			}
		}

		// 收到消息的回调
		@Override
		public void messageArrived(String topic, MqttMessage message)
				throws Exception {
			// The payload is sent both as default-charset text and as Base64 so that binary data
			// can be rebuilt on the JS side; length is the byte count. For example, the bytes 0,
			// 1, 2 give "AAEC" plus the trailing line break that Base64.DEFAULT adds, with length
			// 3.
			Log.i(TAG, "topic: " + topic + ", msg: " + new String(message.getPayload()));

			msg.put("code",0);
			JSONObject dataJson = new JSONObject();
			msg.put("data", dataJson);

			dataJson.put("topic",topic);
			byte[] payloadBytes = message.getPayload();
			//使用Base64位工具类将byte数组类型数据转化为base64类型字符串
			String payloadBase64 = Base64.encodeToString(payloadBytes, Base64.DEFAULT);
			Log.i(TAG, "topic: " + topic + ", msg: " + payloadBase64);

			dataJson.put("payload", new String(message.getPayload()));
			dataJson.put("payloadbase64", payloadBase64);
			dataJson.put("length", message.getPayload().length);

			if (null != msgcallback) {
				msgcallback.invokeAndKeepAlive(msg);
			}
		}

		// 消息发送完毕的回调,订阅端不会进入该回调
		@Override
		public void deliveryComplete(IMqttDeliveryToken token) {
			// Fired for outgoing messages once Paho finishes delivery; state carries
			// token.isComplete() and goes to infocallback, separately from the per-publish
			// callback.
			boolean isComplete = token.isComplete();
			info.put("code", 2);
			JSONObject dataJson = new JSONObject();
			info.put("data", dataJson);
			dataJson.put("info","已发送");
			dataJson.put("state",isComplete);

			if (null != infocallback) {
				infocallback.invokeAndKeepAlive(info);
			}
			Log.i(TAG, "已发送");
		}
	};

	/**
	 * Shared listener for the connect attempts made in connect and reconnect; it answers on
	 * rescallback with code 0 or, on failure, code 1 plus the host and the error text.
	 */
	private IMqttActionListener imqttactionListener = new IMqttActionListener() {

		@Override
		public void onSuccess(IMqttToken token) {
            res.put("code",0);
			JSONObject dataJson = new JSONObject();
            res.put("data", dataJson);
			dataJson.put("info", "连接成功");
			if(null != rescallback){
				rescallback.invokeAndKeepAlive(res);
			}
			Log.i(TAG, "连接成功：" + finalHost);
		}

		@Override
		public void onFailure(IMqttToken token, Throwable exception) {
			// The error text gets a leading comma so it can be added straight onto the log line
			// below; it stays empty when no exception is given.
			String err = "";
			if (exception != null) {
				err = "," + exception.getMessage();
			}
            res.put("code",1);
            JSONObject dataJson = new JSONObject();
            res.put("data", dataJson);
			dataJson.put("info", "连接失败");
			dataJson.put("host", finalHost);
            dataJson.put("msg", err);
            if(null != rescallback){
                rescallback.invokeAndKeepAlive(res);
            }
			Log.i(TAG, "连接失败>host：" + finalHost + err);
			if (exception != null) {
				exception.printStackTrace();
			}
		}
	};

	/**
	 * 判断字符串是否为base64 Pattern为正则表达式，校验时需要用到
	 * 判断字符串是否为合法Base64的方法就是利用正常表达式进行匹配校验。
	 * @return boolean
	 */
	private static boolean isBase64(String str) {
		// Matches whole groups of four Base64 characters, and the last group may end in "=" or
		// "==". "AAEC" and "AA==" match, while "AAE", text with line breaks and the empty string
		// do not, because a final group is required.
		String base64Pattern = "^([A-Za-z0-9+/]{4})*([A-Za-z0-9+/]{4}|[A-Za-z0-9+/]{3}=|[A-Za-z0-9+/]{2}==)$";
		if (Pattern.matches(base64Pattern, str)) {
			return true;
		} else {
			return false;
		}
	}

}
