/*
 * Wraps a Java-WebSocket client so callers see only WebSocketConnectionHandler events. connect
 * parses the address, builds a client that passes open, text-message and close events to the
 * handler, and starts it. The other methods act on the client from the latest connect, and
 * sendTextMessage needs connect to have run, since mClient is null until then.
 */
package com.norrenex.intelcontrol_sdk;

import java.net.URI;
import java.net.URISyntaxException;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * websocket客户端
 */
public class WebSocketConnection {

	private WebSocketClient mClient;

	/**
	 * 异步打开连接
	 * 
	 * @param url
	 * @param handler
	 * @throws WebSocketException
	 *             地址非法
	 */
	public void connect(String url, final WebSocketConnectionHandler handler)
			throws WebSocketException {
		URI uri;
		try {
			uri = new URI(url);
		} catch (URISyntaxException e) {
			throw new WebSocketException("websocket地址非法：" + url, e);
		}
		mClient = new WebSocketClient(uri) {

			@Override
			public void onOpen(ServerHandshake handshake) {
				handler.onOpen();
			}

			@Override
			public void onMessage(String message) {
				handler.onTextMessage(message);
			}

			@Override
			public void onClose(int code, String reason, boolean remote) {
				handler.onClose(code, reason);
			}

			@Override
			public void onError(Exception ex) {
				// 出错后连接随即关闭，由onClose回调
			}
		};
		// Returns at once; the handshake runs on the client's own thread and is reported through
		// onOpen.
		mClient.connect();
	}

	public boolean isConnected() {
		return mClient != null && mClient.isOpen();
	}

	public void sendTextMessage(String payload) {
		mClient.send(payload);
	}

	public void disconnect() {
		if (mClient != null) {
			mClient.close();
		}
	}
}
