/*
 * Tests the Bridge's Cast calls. The streamapp.cast.receivers property names the receivers before
 * start. search asks for routes and parses the JSON argument the page gets in
 * aftervideoCastSearch, and lastReceived reads the last line logged under CastReceiver. Route ids
 * come only from a search result, so a select always follows a search.
 */
package com.example.teste123;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

public class CastJobsTest extends AppRun {
    private static final String RECEIVERS = "streamapp.cast.receivers";

    @After
    public void forgetTheReceivers() {
        // System properties outlive each test in the JVM; without clearing, later tests would
        // still find these receivers.
        System.clearProperty(RECEIVERS);
    }

    @Test
    public void searchFindsTheReceiversAndNotTheDefaultRoute() throws Exception {
        System.setProperty(RECEIVERS, "Sala,Quarto");
        start();
        JSONArray routes = search().getJSONArray("routes");
        // Only the named receivers are listed, in the order given; the MediaRouter's default route
        // is left out.
        assertEquals(2, routes.length());
        assertEquals("Sala", routes.getJSONObject(0).getString("name"));
        assertEquals("Quarto", routes.getJSONObject(1).getString("name"));
        // A second search must give the same two routes and must not add them again.
        assertEquals(2, search().getJSONArray("routes").length());
    }

    @Test
    public void searchWithNoReceiversFindsNone() throws Exception {
        start();
        // With the property unset, the page gets an object with no keys at all, not an empty
        // routes list.
        assertEquals(0, search().length());
    }

    @Test
    public void selectCastsTheVideoAndStopEndsTheSession() throws Exception {
        System.setProperty(RECEIVERS, "Sala,Quarto");
        start();
        String sala = search().getJSONArray("routes").getJSONObject(0).getString("id");
        // The player is shown first, so the next assertions prove that selecting a route hides it
        // again.
        bridge.videoShow(true);
        bridge.videoCastSelect(sala, "http://127.0.0.1/a.m3u8", "Canal 1", "Programa A");
        assertEquals("if(typeof window.onCast == \"function\"){window.onCast(true)}", lastScript());
        assertEquals(View.INVISIBLE, playerView.getVisibility());
        assertTrue(bridge.isVideoCasting());
        // One line per load: route name, URL, the HLS content type, a live stream type, title,
        // subtitle, autoplay and the start position.
        assertEquals("Sala plays http://127.0.0.1/a.m3u8 contentType=application/x-mpegURL streamType=LIVE"
                + " title=Canal 1 subtitle=Programa A autoplay=true position=0", lastReceived());

        // With a session open, this goes to the same receiver without another select.
        bridge.videoCastPlay("http://127.0.0.1/b.m3u8", "Canal 2", "Programa B", 0);
        assertEquals("Sala plays http://127.0.0.1/b.m3u8 contentType=application/x-mpegURL streamType=LIVE"
                + " title=Canal 2 subtitle=Programa B autoplay=true position=0", lastReceived());

        bridge.videoCastStop();
        assertFalse(bridge.isVideoCasting());
        // A second stop finds no session and must leave casting off.
        bridge.videoCastStop();
        assertFalse(bridge.isVideoCasting());
    }

    @Test
    public void selectingAnUnknownRouteStartsNothing() throws Exception {
        System.setProperty(RECEIVERS, "Sala");
        start();
        search();
        bridge.videoCastSelect("nenhuma", "http://127.0.0.1/a.m3u8", "Canal 1", "Programa A");
        // No onCast script may be sent for an unknown id, whether true or false.
        assertFalse(lastScript().contains("onCast"));
        assertFalse(bridge.isVideoCasting());
        assertNull(lastReceived());
    }

    private JSONObject search() throws Exception {
        bridge.videoCastSearch();
        // Lets five seconds of main-looper time pass, so delayed work started by the search runs
        // before the script is read.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        String script = lastScript();
        String prefix = "if(typeof window.aftervideoCastSearch == \"function\"){window.aftervideoCastSearch(";
        assertTrue(script, script.startsWith(prefix) && script.endsWith(")}"));
        // Cuts the prefix and the closing ")}" to keep only the JSON argument: a script ending in
        // ({...})} yields {...}.
        return new JSONObject(script.substring(prefix.length(), script.length() - 2));
    }

    private static String lastReceived() {
        // reduce keeps the second item of each pair, which leaves the last entry; the result is
        // null if nothing was logged under the tag.
        return ShadowLog.getLogsForTag("CastReceiver").stream().reduce((first, second) -> second).map(log -> log.msg).orElse(null);
    }
}
