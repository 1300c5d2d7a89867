/*
 * Checks how URLCacheHelper.getCachedUrl stores URLs per slot in the properties that getCachedUrls
 * returns. A null slot stores nothing, a URL cached under a slot is given back for an equal URL,
 * and a cached URL that cannot be verified is overwritten by the page's URL.
 */
package com.mimerel.desk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.URL;

import org.junit.Test;

public class URLCacheHelperTest {

	@Test
	public void slotUrlsAreCachedAndReplacedWhenTheyCannotBeVerified() throws Exception {
		// The name differs on each run, so the slot starts with nothing cached under it.
		String slot = "cache-test-" + System.nanoTime();
		URL first = new URL("http://old.test/");
		URL second = new URL("https://shop.vendor.example/");

		assertEquals(second, URLCacheHelper.getCachedUrl(second, null));
		assertNull(URLCacheHelper.getCachedUrls().getProperty(slot));

		assertEquals(first, URLCacheHelper.getCachedUrl(first, slot));
		assertEquals(first.toExternalForm(), URLCacheHelper.getCachedUrls().getProperty(slot));
		// A URL built anew but equal to the cached one gets the cached URL back.
		assertEquals(first, URLCacheHelper.getCachedUrl(new URL("http://old.test/"), slot));

		// the cached host is not whitelisted, so it is not verified and the page's URL replaces it
		assertEquals(second, URLCacheHelper.getCachedUrl(second, slot));
		assertEquals(second.toExternalForm(), URLCacheHelper.getCachedUrls().getProperty(slot));
	}
}
