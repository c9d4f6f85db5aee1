/*
 * Stand-in for the SCSP server (bind, unbind and bound-STB list), which can't be had here.
 * A JDK HTTP server on 127.0.0.1 and a free port; it keeps the bind relations in memory.
 * Point the SDK at it with HttpUtils.setBaseSettingUrl(url()).
 */
package com.norrenex.intelcontrol_sdk.stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ScspServer {

	private final HttpServer server;
	// mobileUserId -> (stbUserId -> stbmac), in bind order
	private final Map<String, Map<String, String>> relations = new HashMap<String, Map<String, String>>();

	public ScspServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/scsp/bindUserId", exchange -> {
			Map<String, String> query = query(exchange);
			bind(query.get("mobileUserId"), query.get("stbUserId"), query.get("stbmac"));
			answerJson(exchange, "0", "绑定成功");
		});
		server.createContext("/scsp/unBindUserId", exchange -> {
			Map<String, String> query = query(exchange);
			if (unbind(query.get("mobileUserId"), query.get("stbUserId"))) {
				answerJson(exchange, "0", "解绑成功");
			} else {
				answerJson(exchange, "6", "没有查找到绑定关系");
			}
		});
		server.createContext("/scsp/interface", this::answerBindRelation);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/scsp";
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized void bind(String mobileUserId, String stbUserId, String stbmac) {
		relations.computeIfAbsent(mobileUserId, k -> new LinkedHashMap<String, String>()).put(stbUserId, stbmac);
	}

	private synchronized boolean unbind(String mobileUserId, String stbUserId) {
		Map<String, String> stbs = relations.get(mobileUserId);
		return stbs != null && stbs.remove(stbUserId) != null;
	}

	private static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> values = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
					kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return values;
	}

	private static void answerJson(HttpExchange exchange, String result, String desc) throws IOException {
		try {
			answer(exchange, "application/json", new JSONObject().put("result", result).put("resultDesc", desc).toString());
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	private void answerBindRelation(HttpExchange exchange) throws IOException {
		String mobileUserId;
		try {
			Element request = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(exchange.getRequestBody()).getElementsByTagName("getBindRelation").item(0);
			mobileUserId = request.getAttribute("mobileUserId");
		} catch (Exception e) {
			answer(exchange, "text/xml", "");
			return;
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<message module=\"TV_Portal\" version=\"1.1\"><header action=\"response\" command=\"getBindRelation\""
				+ " component-id=\"\" sequence=\"\"/><body><result code=\"0\" description=\"成功\"/>");
		synchronized (this) {
			Map<String, String> stbs = relations.getOrDefault(mobileUserId, new HashMap<String, String>());
			for (Map.Entry<String, String> stb : stbs.entrySet()) {
				xml.append("<getBindRelation stbmac=\"").append(escape(stb.getValue())).append("\" stbUserId=\"")
						.append(escape(stb.getKey())).append("\" mobileUserId=\"").append(escape(mobileUserId))
						.append("\"/>");
			}
		}
		answer(exchange, "text/xml", xml.append("</body></message>").toString());
	}

	private static String escape(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	private static void answer(HttpExchange exchange, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
