package com.norrenex.intelcontrol_sdk;

/**
 * websocket事件回调，子类按需覆盖
 */
public class WebSocketConnectionHandler {

	/**
	 * 连接已打开
	 */
	public void onOpen() {
	}

	/**
	 * 连接已关闭或连接失败
	 * 
	 * @param code
	 * @param reason
	 */
	public void onClose(int code, String reason) {
	}

	/**
	 * 收到文本信息
	 * 
	 * @param payload
	 */
	public void onTextMessage(String payload) {
	}
}
