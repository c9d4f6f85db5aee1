/*
 * Reads the SCSP getBindRelation XML answer in one pull-parser pass and builds an STBQueryResult
 * from it. The result tag's code and description go into a BindResult, and each getBindRelation
 * element's stbUserId joins the list in document order. When the answer has no result code, the
 * caller's HTTP code stays as the result, so a failed status is still reported.
 */
package com.norrenex.intelcontrol_sdk.util;

import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 解析SCSP服务器getBindRelation的应答
 */
public class BindedStbQueryParser {

	private static final String TAG_RESULT = "result";
	private static final String TAG_BIND_RELATION = "getBindRelation";
	private static final String ATTR_CODE = "code";
	private static final String ATTR_DESCRIPTION = "description";
	private static final String ATTR_STBUSERID = "stbUserId";

	/**
	 * 
	 * @param inputStream
	 * @param code
	 *            HTTP应答码，应答中无result时使用
	 * @return STBQueryResult
	 * @throws Exception
	 */
	public STBQueryResult parses(InputStream inputStream, String code)
			throws Exception {
		STBQueryResult info = new STBQueryResult();
		BindResult result = new BindResult();
		// Preset with the HTTP code, which a code attribute on the result tag overrides: "0" from
		// HTTP becomes "7" after <result code="7">.
		result.setResult(code);
		ArrayList<String> stbList = new ArrayList<String>();

		XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
		// With a null encoding, the parser works out the encoding from the XML itself.
		parser.setInput(inputStream, null);
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if (TAG_RESULT.equals(name)) {
					String resultCode = parser.getAttributeValue(null, ATTR_CODE);
					if (resultCode != null) {
						result.setResult(resultCode);
					}
					String description = parser.getAttributeValue(null,
							ATTR_DESCRIPTION);
					if (description != null) {
						result.setResultDecp(description);
					}
				} else if (TAG_BIND_RELATION.equals(name)) {
					String stbUserId = parser.getAttributeValue(null,
							ATTR_STBUSERID);
					// A getBindRelation element without stbUserId is skipped, so no null enters
					// the list.
					if (stbUserId != null) {
						stbList.add(stbUserId);
					}
				}
			}
			eventType = parser.next();
		}

		info.setResult(result);
		info.setStbList(stbList);
		return info;
	}
}
