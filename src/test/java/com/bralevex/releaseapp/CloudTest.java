/*
 * Checks the cloud account, book sync and stats reporting through the bridge against CloudStub.
 * CloudStub takes user ann with password pw1 and records folder creation, the uploaded book and
 * each stats report. Shell.nut runs a bridge call and returns the answer handed to the page's
 * __atNut hook.
 */
package com.bralevex.releaseapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.CloudStub;

/** Jobs 6, 7 and 17 against the stand-in of the WebDAV service and the stats collector. */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    CloudStub cloud;

    @Before public void up() throws Exception { cloud = new CloudStub("ann", "pw1"); }

    /**
     * baseUrl is static and the stats test points it elsewhere, so it is reset for later tests.
     */
    @After public void down() throws Exception { cloud.close(); ReleaseUtils.baseUrl = null; }

    @Test
    public void accountIsStoredProbedAndCleared() throws Exception {
        MainActivity a = Shell.start();
        JsBridge b = Shell.bridge(a);
        // The user name is trimmed before it is stored, and a good login leaves the remote folder
        // created.
        assertEquals("ok", Shell.nut(a, () -> b.nutSetAuth(" ann ", "pw1")));
        assertEquals("ann", a.getSharedPreferences("nutstore", 0).getString("user", ""));
        assertEquals("user:ann", b.nutState());
        assertTrue(cloud.folder);
        assertEquals("deny", Shell.nut(a, () -> b.nutSetAuth("ann", "wrong")));
        // A password of only spaces counts as none.
        assertEquals("nocred", Shell.nut(a, () -> b.nutSetAuth("ann", "  ")));
        assertEquals("cleared", Shell.nut(a, b::nutClearAuth));
        assertEquals("", b.nutState());
        // Clearing removes the stored password key entirely.
        assertFalse(a.getSharedPreferences("nutstore", 0).contains("pass"));
    }

    @Test
    public void syncCreatesTheFolderUploadsAndVerifies() throws Exception {
        MainActivity a = Shell.start();
        JsBridge b = Shell.bridge(a);
        // Without credentials, sync answers off before looking at the data.
        assertEquals("off", Shell.nut(a, () -> b.nutSync("{\"gain\":1}")));
        ReleaseUtils.setCredentials("ann", "pw1");
        // An empty book answers empty.
        assertEquals("empty", Shell.nut(a, () -> b.nutSync("")));
        assertEquals("ok", Shell.nut(a, () -> b.nutSync("{\"gain\":\"释放\"}")));
        assertTrue(cloud.folder);
        // The server holds exactly the UTF-8 bytes of the JSON sent.
        assertArrayEquals("{\"gain\":\"释放\"}".getBytes("UTF-8"), cloud.book);
    }

    @Test
    public void statsReportOnceThenSessionsAndEventsUnlessAnUpdateSourceIsSet() throws Exception {
        MainActivity a = Shell.start();
        JSONObject first = report(0), start = report(1);
        // The install report and session_start can arrive in either order; the one with op is
        // session_start.
        if (first.has("op")) { JSONObject t = first; first = start; start = t; }
        assertEquals("session_start", start.getString("op"));
        assertEquals(a.getSharedPreferences("ping", 0).getString("iid", ""), first.getString("iid"));
        assertEquals("direct", first.getString("ch"));
        assertFalse(first.has("mine"));
        // Waits until the install report is marked done.
        Shell.until(() -> a.getSharedPreferences("ping", 0).getBoolean("done", false));

        JsBridge b = Shell.bridge(a);
        b.stMine(true, "测试机");
        b.stEv("tab_view", "home");
        JSONObject ev = report(2);
        assertEquals("tab_view", ev.getString("op"));
        assertEquals(1, ev.getInt("mine"));
        assertEquals("测试机", ev.getString("note"));

        Ping.kick(a);
        // From here the base URL points away from the stub, so the count must stay at three.
        ReleaseUtils.baseUrl = "http://127.0.0.1:9";
        b.stEv("tab_view", "again");
        Thread.sleep(500);
        assertEquals(3, cloud.reports.size());
    }

    /**
     * Waits until report i exists (zero-based), then parses it.
     */
    JSONObject report(int i) throws Exception {
        Shell.until(() -> cloud.reports.size() > i);
        return new JSONObject(cloud.reports.get(i));
    }
}
