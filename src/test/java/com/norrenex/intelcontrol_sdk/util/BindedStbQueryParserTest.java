/*
 * Checks BindedStbQueryParser under Robolectric against answers that parse wraps in the
 * getBindRelation message envelope.
 */
package com.norrenex.intelcontrol_sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BindedStbQueryParserTest {

	/**
	 * The code argument is the HTTP result that the parser keeps when the body has no result code.
	 */
	private static STBQueryResult parse(String body, String code) throws Exception {
		return new BindedStbQueryParser().parses(
				new ByteArrayInputStream(("<message module=\"TV_Portal\" version=\"1.1\"><header action=\"response\""
						+ " command=\"getBindRelation\" component-id=\"\" sequence=\"\"/><body>" + body
						+ "</body></message>").getBytes(StandardCharsets.UTF_8)), code);
	}

	@Test
	public void serverResultReplacesTheHttpCodeWhenPresent() throws Exception {
		// The result tag's code 7 overrides HTTP "0". With no getBindRelation elements, the list
		// is empty, not null.
		STBQueryResult notOpened = parse("<result code=\"7\" description=\"未开通\"/>", "0");
		assertEquals("7", notOpened.getResult().getResult());
		assertEquals("未开通", notOpened.getResult().getResultDecp());
		assertEquals(List.of(), notOpened.getStbList());

		// There is no result tag here, so the HTTP code "02" stays and the description stays null.
		// The two stbUserId values keep their document order.
		STBQueryResult noResult = parse("<getBindRelation stbmac=\"001a2b3c4d5e\" stbUserId=\"A\" mobileUserId=\"u\"/>"
				+ "<getBindRelation stbmac=\"001a2b3c4d5f\" stbUserId=\"B\" mobileUserId=\"u\"/>", "02");
		assertEquals("02", noResult.getResult().getResult());
		assertNull(noResult.getResult().getResultDecp());
		assertEquals(List.of("A", "B"), noResult.getStbList());
	}
}
