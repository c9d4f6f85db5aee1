/*
 * Checked exception that WebSocketConnection.connect throws when the address is not a valid URI.
 */
package com.norrenex.intelcontrol_sdk;

/**
 * websocket连接异常
 */
public class WebSocketException extends Exception {

	private static final long serialVersionUID = 1L;

	public WebSocketException(String message, Throwable cause) {
		super(message, cause);
	}
}
