/*
 * Stand-in for the STB gateway, the server that relays the SDK's commands to the set-top boxes.
 * A plain Java-WebSocket server on 127.0.0.1:26667 (the port of ws://stb-gateway.example:26667; the
 * test hosts file maps that name here). No STB is behind it: it answers for the STBs whose MACs the
 * test marks online, and with ErrCode 10001 for all others.
 */
package com.norrenex.intelcontrol_sdk.stubs;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

public class StbGateway extends WebSocketServer {

	private static final String STB_MARK = "/STB_";

	private final Set<String> online = ConcurrentHashMap.newKeySet();
	private final AtomicInteger nextSelfId = new AtomicInteger(1);
	private final CountDownLatch started = new CountDownLatch(1);

	private StbGateway() {
		super(new InetSocketAddress("127.0.0.1", 26667));
		setReuseAddr(true);
	}

	public static StbGateway launch() throws InterruptedException {
		StbGateway gateway = new StbGateway();
		gateway.start();
		if (!gateway.started.await(10, TimeUnit.SECONDS)) {
			throw new IllegalStateException("STB gateway did not start");
		}
		return gateway;
	}

	public void setOnline(String... macs) {
		online.clear();
		online.addAll(Arrays.asList(macs));
	}

	@Override
	public void onStart() {
		started.countDown();
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
		conn.send("{\"selfid\":" + nextSelfId.getAndIncrement() + "}");
	}

	@Override
	public void onMessage(WebSocket conn, String message) {
		try {
			JSONObject command = new JSONObject(message);
			String stbid = command.getString("stbid");
			String mac = stbid.substring(stbid.indexOf(STB_MARK) + STB_MARK.length()).toLowerCase();
			String action = command.getString("action");
			JSONObject answer = new JSONObject();
			answer.put("Stbid", stbid.substring(0, stbid.indexOf('@')));
			answer.put("ErrCode", online.contains(mac) ? "0" : "10001");
			answer.put("Type", action);
			answer.put("Content", command.optString("value"));
			if ("query".equals(action)) {
				answer.put("KeyType", 1);
			}
			conn.send(answer.toString());
		} catch (JSONException | IndexOutOfBoundsException e) {
			conn.close(1003, "bad command");
		}
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
	}

	@Override
	public void onError(WebSocket conn, Exception ex) {
	}
}
