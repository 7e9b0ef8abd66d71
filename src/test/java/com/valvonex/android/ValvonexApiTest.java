/*
 * Tests ValvonexAPI's menu and intro caching and its URL helpers against the local server. The
 * caching tests clear the info cache first, then count requests to /menu to tell a cache hit from
 * a fetch.
 */
package com.valvonex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.valvonex.android.Business.ObjectCache;
import com.valvonex.android.Business.ValvonexAPI;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

public class ValvonexApiTest extends AppTestCase {

    final ValvonexAPI api = ValvonexAPI.getInstance();

    @Test
    public void infoReadsFreshCacheAndRefetchesStaleOrForced() {
        server.answer("/menu", "{\"status\":\"ok\",\"forms\":[{\"id\":1,\"name\":\"Daily report\"}]}");
        logIn("T1");
        api.clearInfoCache();
        // The first call fetches and caches; the second reads the fresh cache, so only one request
        // is made.
        assertEquals("Daily report", api.info(false).getForms().get(0).getName());
        assertEquals("Daily report", api.info(false).getForms().get(0).getName());
        assertEquals(1, server.requestsTo("/menu").size());

        // A forced call fetches even when the cache is fresh.
        api.info(true);
        assertEquals(2, server.requestsTo("/menu").size());

        File cache = new ObjectCache(RuntimeEnvironment.getApplication()).getFileForFileName(ValvonexAPI.CACHE_INFO_FILE_NAME);
        // Backdating the cache file one second past the allowed age makes the next unforced call
        // fetch again, giving the third request.
        cache.setLastModified(System.currentTimeMillis() - ValvonexAPI.CACHE_INFO_TIME_MILLISECONDS - 1000);
        assertEquals("Daily report", api.info(false).getForms().get(0).getName());
        assertEquals(3, server.requestsTo("/menu").size());
    }

    @Test
    public void serverErrorIsNotCached() {
        logIn("T1");
        api.clearInfoCache();
        server.answer("/menu", 500, "{\"status\":\"error\",\"message\":\"Server error\"}");
        server.answer("/page/intro", 500, "{\"status\":\"error\",\"message\":\"Server error\"}");
        // The message from the 500 reply is returned but not cached, so the next calls fetch the
        // ok replies.
        assertEquals("Server error", api.info(false).getMessage());
        assertEquals("Server error", api.intro(false).getMessage());

        server.answer("/menu", "{\"status\":\"ok\",\"forms\":[{\"id\":1,\"name\":\"Daily report\"}]}");
        server.answer("/page/intro", StartupActivityTest.INTRO);
        assertEquals("Daily report", api.info(false).getForms().get(0).getName());
        assertEquals("ok", api.intro(false).getStatus());
    }

    @Test
    public void addTokenIfNeededAddsTokenOnceAndFirstTimeOnlyOnFirstStart() throws Exception {
        logIn("T1");
        // The token and first_time=true are appended after ? or &, depending on whether the URL
        // already has a query. A URL that already has a token parameter comes back unchanged, and
        // null gives null.
        assertEquals("http://x/menu?token=T1&first_time=true", api.addTokenIfNeeded("http://x/menu"));
        assertEquals("http://x/menu?a=1&token=T1&first_time=true", api.addTokenIfNeeded("http://x/menu?a=1"));
        assertEquals("http://x/logout?token=OLD", api.addTokenIfNeeded("http://x/logout?token=OLD"));
        assertEquals("http://x/p?a=1&token=OLD", api.addTokenIfNeeded("http://x/p?a=1&token=OLD"));
        assertNull(api.addTokenIfNeeded(null));

        restartApp();
        // After a restart, first_time is no longer added.
        assertEquals("http://x/menu?token=T1", api.addTokenIfNeeded("http://x/menu"));
    }

    @Test
    public void replaceOrAddParameterReplacesOrAppends() {
        assertNull(api.replaceOrAddParameter(null, "start", "1"));
        assertEquals("http://x/p?start=1", api.replaceOrAddParameter("http://x/p", "start", "1"));
        assertEquals("http://x/p?a=1&start=2", api.replaceOrAddParameter("http://x/p?a=1", "start", "2"));
        // An existing parameter is replaced where it stands, and the others keep their order.
        assertEquals("http://x/p?start=3&end=2", api.replaceOrAddParameter("http://x/p?start=1&end=2", "start", "3"));
    }
}
