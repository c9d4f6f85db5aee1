/*
 * Callback contract for a websocket client: one method each for the connection opening, an
 * incoming text message, an error text and the connection closing.
 */
package com.norrenex.intelcontrol_sdk.util;

public interface RequestListener {
	/**
	 * websocket连接关闭Listener
	 */
	public void onClose();

	/**
	 * websocket连接错误Listener
	 * 
	 * @param error
	 */
	public void onError(String error);

	/**
	 * 接收websocket信息Listener
	 * 
	 * @param message
	 */
	public void onMessage(String message);

	/**
	 * websocket连接打开Listener
	 */
	public void onOpen();
}
