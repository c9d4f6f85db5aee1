/*
 * Talks to the SDK's HTTP back ends. getSettingUrl fetches JSON configuration and may replace the
 * shared BaseScspUrl, which bindSTB, unBindSTB and getBindedSTBID then use as the prefix for their
 * requests. bindSTB and unBindSTB send GET requests through doGetData and read a JSON result.
 * getBindedSTBID builds an XML message, POSTs it through report_to_tvportal and hands the reply
 * stream to BindedStbQueryParser. Both transport helpers report a string code: "0" for HTTP 200,
 * "02" for any other status and "01" when no reply was obtained. Callers keep "0" or prefix other
 * codes with "103" or "101".
 */
package com.norrenex.intelcontrol_sdk.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class HttpUtils {

	private static final String TAG = "HttpUtils";
	/**
	 * Inclusive bounds of the three-digit random suffix that getSequence appends to the time.
	 */
	public static final int rMin = 100;
	public static final int rMax = 999;

	/**
	 * Connect and read timeouts for doGetData; report_to_tvportal also uses SO_TIMEOUT_MS but
	 * passes a 6000 ms connect timeout directly.
	 */
	private static final int CONNECTION_TIMEOUT_MS = 5000; // 连接超时时间
	private static final int SO_TIMEOUT_MS = 5000; // 会话超时时间

	/**
	 * getSettingUrl appends the caller's random sequence directly after this prefix, as the value
	 * of the test query parameter.
	 */
	private static String BaseSettingUrl = "http://203.0.113.34:65534/SDK/config?test=";
	/**
	 * Mutable shared base for the bind, unbind and bind-query requests; getSettingUrl and
	 * setBaseSettingUrl overwrite it, so the value in use depends on which of them ran last.
	 */
	private static String BaseScspUrl = "http://scsp-server.example/scsp";

	private static String BASE_BIND_URL = "/bindUserId?stbmac=";
	private static String BASE_UNBIND_URL = "/unBindUserId?stbmac=";

	private static String SEARCHBIND_URL = "/interface";

	/**
	 * Query-string fragments appended after stbmac when bindSTB and unBindSTB build their URLs.
	 */
	private static final String STBUSERID = "&stbUserId=";
	private static final String MOBILEUSERID = "&mobileUserId=";

	private static final String K_RESULT = "result";
	private static final String K_RESULTDESC = "resultDesc";

	/**
	 * CODE_100 is the initial result set before the transport code is known; CODE_6 is returned
	 * when stbUserId cannot be URL-encoded.
	 */
	private static final String CODE_100 = "100";
	private static final String CODE_6 = "6";

	private final static String FAILED_REQUEST = "网络请求失败！";
	private final static String FAILED_BIND_REQUEST = "没有查找到绑定关系！";

	/**
	 * 
	 * @return HHmmss followed by a random three-digit number
	 */
	public static String getSequence() {
		// The time part is always six digits and the suffix always three, so the result has nine
		// characters: at 14:05:09 with Math.random() giving 0.5, the suffix is round(0.5 * 899 +
		// 100) = 550 and the result is "140509550".
		SimpleDateFormat formatter = new SimpleDateFormat("HHmmss");
		Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
		String str = formatter.format(curDate);
		int ranNum = (int) Math.round(Math.random() * (rMax - rMin) + rMin);
		return str + ranNum;
	}

	/**
	 * 
	 * @param mobileUserId
	 * @return STBQueryResult
	 */
	public static STBQueryResult getBindedSTBID(String mobileUserId) {
		// Builds the getBindRelation XML for mobileUserId and POSTs it to BaseScspUrl +
		// SEARCHBIND_URL; the returned object carries only a BindResult unless a reply body
		// arrived, in which case the object produced by the parser replaces it.
		String xmlString = getBindedSTBID_Xml(mobileUserId);
		
		BindedStbQueryParser bindedStbQueryParser = new BindedStbQueryParser();
		Log.i(TAG, "SEARCHBIND_URL:" + BaseScspUrl + SEARCHBIND_URL);
		HTTPResponse response = report_to_tvportal(xmlString, BaseScspUrl +
				SEARCHBIND_URL);
		STBQueryResult info = new STBQueryResult();
		
		BindResult result = new BindResult();
		result.setResult(CODE_100);
		// Transport code "0" is kept as the result; any other code gets the "103" prefix, so "02"
		// becomes "10302" and "01" becomes "10301", and its description is looked up in
		// InteControlHelper.resultMap.
		if (response.getCode().endsWith("0"))
		{
			result.setResult(response.getCode());
		}
		else
		{
			result.setResult("103" + response.getCode());
			result.setResultDecp(InteControlHelper.resultMap.get(result.getResult()));
		}
		
		info.setResult(result);
		// report_to_tvportal sets a stream only when the server answered, so a missing stream
		// means the transport failed and the mapped error above is what gets returned.
		if (response.getInputStream() != null)
		{
			try {
				info = bindedStbQueryParser.parses(response.getInputStream(), response.getCodeString());
			} catch (Exception e) {
				e.printStackTrace();
				result.setResult(InteControlHelper.E_10302);
				result.setResultDecp(InteControlHelper.resultMap.get(InteControlHelper.E_10302));
			}
			
			return info;
		}
		else
		{
			return info;
		}
	}
	
	
	/**
	 * Copies the stream one byte at a time into memory and decodes the bytes with the platform
	 * default charset; the stream is read to its end but not closed.
	 */
	public static String inputStream2String(InputStream is) throws IOException
	{
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    int i = -1;
	    while ((i = is.read()) != -1) 
	    {
	        baos.write(i);
	    }
	    return baos.toString();
	}
	
	
	private static String getBindedSTBID_Xml(String mobileUserID)
	{

		getSequence();
		StringWriter stringWriter = new StringWriter();
		
		
		try {
			XmlPullParserFactory factory = XmlPullParserFactory
					.newInstance();
			XmlSerializer xmlSerializer = factory.newSerializer();
			xmlSerializer.setOutput(stringWriter);
			// Produces message(module, version) > header(action, command, component-id, sequence)
			// > body > getBindRelation(stbmac, mobileUserId), with component-id, sequence and
			// stbmac left empty.
			xmlSerializer.startDocument("utf-8", true);
			xmlSerializer.startTag(null, "message");
			xmlSerializer.attribute(null, "module", "TV_Portal");
			xmlSerializer.attribute(null, "version", "1.1");
			xmlSerializer.startTag(null, "header");
			xmlSerializer.attribute(null, "action", "request");
			xmlSerializer.attribute(null, "command", "getBindRelation");
			xmlSerializer.attribute(null, "component-id", "");
			xmlSerializer.attribute(null, "sequence", "");
			xmlSerializer.endTag(null, "header");
			
			xmlSerializer.startTag(null, "body");
			xmlSerializer.startTag(null, "getBindRelation");
			xmlSerializer.attribute(null, "stbmac", "");
			xmlSerializer
					.attribute(null, "mobileUserId", mobileUserID);
			xmlSerializer.endTag(null, "getBindRelation");
			xmlSerializer.endTag(null, "body");
			xmlSerializer.endTag(null, "message");
			xmlSerializer.endDocument();

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// If serialization throws, whatever was written before the failure is returned, which may
		// be an empty string.
		return stringWriter.toString();
	}
		
	
	/**
	 * 
	 * @param stbUserId
	 * @param stbmac
	 * @param mobileID
	 * @return BindResult
	 */
	public static BindResult bindSTB(String stbUserId, String stbmac,
			String mobileID) {
		BindResult result = new BindResult();

		String strUTF8 = stbUserId;
		// Only stbUserId is URL-encoded as UTF-8; stbmac and mobileID are appended to the query
		// string as given.
		try {
			strUTF8 = URLEncoder.encode(stbUserId, "utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			result.setResult(CODE_6);
			result.setStbName(stbUserId);
			result.setResultDecp(FAILED_BIND_REQUEST);
			return result;
		}

		String json = null;
		StringBuilder builder = new StringBuilder();

		// The URL has the form BaseScspUrl/bindUserId?stbmac=<stbmac>&stbUserId=<encoded
		// id>&mobileUserId=<mobileID>; a space in stbUserId is sent as "+".
		builder.append(BaseScspUrl);
		builder.append(BASE_BIND_URL);

		builder.append(stbmac);
		builder.append(STBUSERID);
		builder.append(strUTF8);
		builder.append(MOBILEUSERID);
		builder.append(mobileID);
		
		HTTPResponse response = HttpUtils.doGetData(builder.toString());
		
		
		
		
		Log.i(TAG, "builder.toString():" + builder.toString());
		Log.i(TAG, "BindSTB:json:" + json);
		result.setResult(CODE_100);
		result.setStbName(stbUserId);
		// "0" keeps the result and enables JSON parsing; anything else becomes "103" plus the code
		// and leaves json null, so parsing is skipped.
		if (response.getCode().endsWith("0"))
		{
			result.setResult(response.getCode());
			json = response.getResponse();
		}
		else
		{
			result.setResult("103" + response.getCode());
			result.setResultDecp(InteControlHelper.resultMap.get(result.getResult()));
		}

		if (json != null) {
			JSONObject data;
			try {
				data = new JSONObject(json);

				if (data.has(K_RESULT)) {

					String s = data.getString(K_RESULT);
					Log.i(TAG, "BindSTB:result:" + s);
					// The server's result overrides the transport code: 0 stays "0" and any other
					// value is shifted by 10600, so 3 becomes "10603"; a resultDesc in the reply
					// replaces the description.
					int orginalCode = Integer.parseInt(s);
					if (orginalCode == 0) {
						result.setResult(Integer.toString(orginalCode));
					} else {
						result.setResult(Integer.toString(orginalCode + 10600));
					}
				}
				if (data.has(K_RESULTDESC)) {
					result.setResultDecp(data.getString(K_RESULTDESC));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// A reply body that is not a JSON object turns the result into
				// InteControlHelper.E_10302 with its mapped description.
				result.setResult(InteControlHelper.E_10302);
				result.setResultDecp(InteControlHelper.resultMap.get(InteControlHelper.E_10302));
			}

		}

		return result;
	}

	/*
	 * 取消绑定关系
	 */
	public static BindResult unBindSTB(String stbUserId, String stbmac,
			String mobileID) {
		// Same flow and result codes as bindSTB; only the path differs, using BASE_UNBIND_URL.
		BindResult result = new BindResult();

		String strUTF8 = stbUserId;
		try {
			strUTF8 = URLEncoder.encode(stbUserId, "utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			
			result.setResult(CODE_6);
			result.setStbName(stbUserId );
			result.setResultDecp(FAILED_BIND_REQUEST);
			
			return result;
		}

		String json = null;
		StringBuilder builder = new StringBuilder();

		builder.append(BaseScspUrl);
		builder.append(BASE_UNBIND_URL);

		builder.append(stbmac);
		builder.append(STBUSERID);
		builder.append(strUTF8);
		builder.append(MOBILEUSERID);
		builder.append(mobileID);

		HTTPResponse response = HttpUtils.doGetData(builder.toString());
		Log.i(TAG, "unBindSTB:json:" + json);
		
		result.setResult(CODE_100);
		result.setStbName(stbUserId);
		if (response.getCode().endsWith("0"))
		{
			result.setResult(response.getCode());
			json = response.getResponse();
		}
		else
		{
			result.setResult("103" + response.getCode());
			result.setResultDecp(InteControlHelper.resultMap.get(result.getResult()));
		}

		if (json != null) {
			JSONObject data;
			try {
				data = new JSONObject(json);
				
				if (data.has(K_RESULT)) {

					int orginalCode = Integer.parseInt(data.getString(K_RESULT));
					if (orginalCode == 0) {
						result.setResult(Integer.toString(orginalCode));
					} else {
						result.setResult(Integer.toString(orginalCode + 10600));
					}
				}
				if (data.has(K_RESULTDESC)) {
					result.setResultDecp(data.getString(K_RESULTDESC));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				result.setResult(InteControlHelper.E_10302);
				result.setResultDecp(InteControlHelper.resultMap.get(InteControlHelper.E_10302));
			}

		}

		return result;
	}
	
	/**
	 * Synchronized on the class, so at most one of these POSTs runs at a time; each call creates
	 * and shuts down its own client.
	 */
	private static synchronized HTTPResponse report_to_tvportal(String xmlString,
			String url) {

		Log.i(TAG, "xmlString:" + xmlString);
		HttpClient httpclient = new DefaultHttpClient();

		httpclient.getParams().setIntParameter(
				CoreConnectionPNames.CONNECTION_TIMEOUT, 6000);
		httpclient.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT,
				SO_TIMEOUT_MS);

		HttpPost request = new HttpPost(url);
		StringEntity s = null;
		HTTPResponse response = null;
		try {
			s = new StringEntity(xmlString, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		request.setEntity(s);
		HttpResponse re = null;

		try {
			re = httpclient.execute(request);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {

			// The entity is copied into memory before the connection manager is shut down in the
			// finally block, so the returned stream stays readable afterwards; if execute failed,
			// re is null, the resulting exception falls to the last handler and response stays
			// null.
			InputStream stream = new ByteArrayInputStream(EntityUtils.toByteArray(re.getEntity()));
			response = new HTTPResponse();
			
			int code = re.getStatusLine().getStatusCode();
			/**
			 * An OK response from HTTP 200.
			 */
			if (code == 200) {
				response.setCode("0");
			} else {
				response.setCode("02");
			}
			
			response.setInputStream( stream );
			
			return response;
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs after the return above as well, so the client is shut down on every path.
			httpclient.getConnectionManager().shutdown();
		}

		// Any failure before the stream was wrapped ends here with code "01" and no stream.
		if (response == null) {
			response = new HTTPResponse();
			response.setCode("01");
		}
		return response;
	}

	/**
	 * Issues a GET with 5 s connect and read timeouts and returns code "0" with the body text for
	 * HTTP 200, "02" for other statuses, or "01" when no usable reply was obtained.
	 */
	private static HTTPResponse doGetData(String url) {
		String result = null;
		HttpGet httpGet = new HttpGet(url);
		DefaultHttpClient httpClient = new DefaultHttpClient();
		httpClient.getParams().setIntParameter(
				CoreConnectionPNames.CONNECTION_TIMEOUT, CONNECTION_TIMEOUT_MS); // 连接超时时间
		httpClient.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT,
				SO_TIMEOUT_MS); // 会话超时时间

		HttpResponse httpResponse = null;
		HTTPResponse response = null;

		android.util.Log.i("yang", "doGetData:0000000000");

		try {
			httpResponse = httpClient.execute(httpGet);
			android.util.Log.i("yang", "doGetData:11111111111");

			response = new HTTPResponse();
			
			int code = httpResponse.getStatusLine().getStatusCode();
			
			/**
			 * An OK response from HTTP 200.
			 */
			if (code == 200) {
				response.setCode("0");
			} else {
				response.setCode("02");
			}
			
			Log.e("yang", "doGetData:code:" + code);
			HttpEntity httpEntity = httpResponse.getEntity();
			android.util.Log.i("yang", "httpEntity != null:" + (httpEntity != null));
			// The body is read even for non-200 statuses, but the callers in this class only look
			// at it when the code is "0".
			if (httpEntity != null) {
				
				InputStream inputStream = httpEntity.getContent();
				result = convertStreamToString(inputStream);

				response.setResponse( result );
			}

		} catch (UnknownHostException e) {
			android.util.Log.i("yang", "UnknownHostException");
			e.printStackTrace();
		} catch (SocketException e) {
			android.util.Log.i("yang", "SocketException");
			response = null;
			e.printStackTrace();
		}catch (ConnectTimeoutException e) {
			// A connect timeout yields code "01" here; SocketException and other IOExceptions null
			// the response so the check below also yields "01", replacing a status already
			// recorded.
			response = new HTTPResponse();
			response.setCode("01");
			httpGet.abort();
		} catch (ClientProtocolException e) {
			android.util.Log.i("yang", "ClientProtocolException");
			httpGet.abort();
			e.printStackTrace();
		} catch (IOException e) {
			android.util.Log.i("yang", "IOException");
			response = null;
			httpGet.abort();
			e.printStackTrace();
		}finally{
			android.util.Log.i("yang", "finally");
			// Runs on every path, so no connection outlives the call.
			httpClient.getConnectionManager().shutdown();
			httpResponse = null;
		}
		
		
		if (response == null) {
			response = new HTTPResponse();
			response.setCode("01");
		}

		return response;
	}

	/**
	 * Decodes the stream as UTF-8 line by line with a 512 KB buffer and closes the stream when
	 * done, even if reading throws.
	 */
	public static String convertStreamToString(InputStream is) throws IOException {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 1024 * 512);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				// Every line, including the last, gets a "\n" terminator, so "a\r\nb" comes back
				// as "a\nb\n".
				sb.append(line + "\n");
			}
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return sb.toString();
	}

	/**
	 * 
	 * 
	 * @param randomSequence
	 * @return SettingsInfo
	 */
	public static SettingsInfo getSettingUrl(String randomSequence) {

		// The sequence is appended raw to BaseSettingUrl; a successful reply may also change
		// BaseScspUrl, so bind and query calls made after this one use the new base.
		String url = BaseSettingUrl + randomSequence;
		String json = null;
		HTTPResponse response = HttpUtils.doGetData(url);
		Log.i(TAG, "url:" + url);
		SettingsInfo info = new SettingsInfo();
		// Transport code "0" is kept; otherwise the result code is "101" plus the code, e.g.
		// "10102", and the method returns with both URLs still empty.
		if (response.getCode().endsWith("0"))
		{
			info.setResultCode(response.getCode());
			json = response.getResponse();
		}
		else
		{
			info.setResultCode("101" + response.getCode());
		}

		Log.i("yang", "info.getResultCode():" + info.getResultCode());
		if (json == null)
			return info;
			
		info.fromJson(json, info);
		// BaseScspUrl is replaced only when both URLs have at least three characters; a reply
		// missing either key leaves that URL empty and the current base in place.
		if (info.getScspUrl().length()>=3 && info.getWsUrl().length()>=3)
		{
			BaseScspUrl = info.getScspUrl();
			Log.i(TAG, "BaseScspUrl:" + BaseScspUrl);
			Log.i(TAG, "info.getScspUrl( BaseScspUrl:" + info.getScspUrl());
		}
			

		return info;
	}
	
	/**
	 * Despite its name, replaces BaseScspUrl rather than BaseSettingUrl; the log line records the
	 * value being replaced.
	 */
	public static void setBaseSettingUrl(String updateUrl) 
	{
		Log.i(TAG, "setBaseSettingUrl（）：BaseScspUrl:" + BaseScspUrl);
		BaseScspUrl = updateUrl;
	}

	// Http状态码
	private static String parserHttpCode(int code) {
		// Maps common status codes to Chinese descriptions; any other code falls back to the error
		// prefix followed by the number, so 403 gives "错误：403".
		String codeString = "错误：" + code;
		switch (code) {
		case HttpStatus.SC_OK:// 200
			codeString = "成功";
			break;
		case HttpStatus.SC_CREATED:// 201
			codeString = "已创建";
			break;
		case HttpStatus.SC_NO_CONTENT:// 204
			codeString = "无内容";
			break;
		case HttpStatus.SC_RESET_CONTENT:// 205
			codeString = "重置内容";
			break;
		case HttpStatus.SC_CONTINUE:// 100
			codeString = "继续";
			break;
		case HttpStatus.SC_SWITCHING_PROTOCOLS:// 101
			codeString = "切换协议";
			break;
		case HttpStatus.SC_PROCESSING:// 102
			codeString = "处理中";
			break;
		case HttpStatus.SC_BAD_REQUEST:// 400
			codeString = "请求错误";
			break;
		case HttpStatus.SC_NOT_FOUND:// 404
			codeString = "未找到";
			break;
		case HttpStatus.SC_INTERNAL_SERVER_ERROR:// 500
			codeString = "服务器内部错误";
			break;
		case HttpStatus.SC_NOT_IMPLEMENTED:// 501
			codeString = "尚未实施";
			break;
		case HttpStatus.SC_BAD_GATEWAY:// 502
			codeString = "错误网关";
			break;
		case HttpStatus.SC_SERVICE_UNAVAILABLE:// 503
			codeString = "服务不可用";
			break;
		case HttpStatus.SC_GATEWAY_TIMEOUT:// 504
			codeString = "网关超时";
			break;
		default:
			break;
		}
		return codeString;
	}
}
