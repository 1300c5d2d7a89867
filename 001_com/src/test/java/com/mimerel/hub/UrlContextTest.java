/*
 * Tests UrlContext.parse on star-separated contexts. Their fields give the institution, the user,
 * the locale tag, the point-of-sale id in fifth place and the Base64 backend URL in sixth,
 * followed by an optional sales channel and agent port.
 */
package com.mimerel.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;

import org.junit.Test;

public class UrlContextTest {

	private static String base64(String url) {
		return Base64.getEncoder().encodeToString(url.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void parseReadsTheFieldsAndRefusesBadContexts() throws Exception {
		// fr-CH becomes a Locale with both language and country, and the decoded backend URL loses
		// its trailing slash.
		UrlContext context = UrlContext.parse("INST*user*fr-CH*x*42*" + base64("https://shop.vendor.example/"));
		assertEquals("INST", context.getInstitutionCode());
		assertEquals("user", context.getUserName());
		assertEquals(new Locale("fr", "CH"), context.getLocale());
		assertEquals(Long.valueOf(42), context.getPointOfSalesId());
		assertEquals("https://shop.vendor.example", context.getBackendUrl());
		assertNull(context.getSalesChannelType());
		assertNull(context.getAgentPort());

		// An empty point-of-sale field gives null, and the seventh and eighth fields set the sales
		// channel and the agent port.
		context = UrlContext.parse("INST*user*en*x**" + base64("https://shop.vendor.example") + "*NEW_TVM*15000");
		assertNull(context.getPointOfSalesId());
		assertEquals(UrlContext.SC_NEW_TVM, context.getSalesChannelType());
		assertEquals("15000", context.getAgentPort());

		// A backend host that parse does not accept, and a context with no URL field, both end in
		// IllegalStateException.
		for (String refused : new String[] { "INST*user*en*x*1*" + base64("https://evil.test"), "INST*user*en*x*1" }) {
			try {
				UrlContext.parse(refused);
				fail(refused);
			} catch (IllegalStateException expected) {
				// refused
			}
		}
	}
}
