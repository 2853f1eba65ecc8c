/*
 * Tests the Bridge's video calls with real ExoPlayer playback. Before each test, a local HTTP
 * server on a free port serves an HLS stream from the test resources under /hls. Each test plays
 * it while PageStandIn.pass moves real time and looper time together. The assertions read back
 * position, duration, playing state, resize mode, the track list and the script sent on errors.
 * JUnit runs stopServing before AppRun's tearDown, which releases the player.
 */
package com.example.teste123;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.media3.ui.AspectRatioFrameLayout;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public class VideoJobsTest extends AppRun {
    private HttpServer server;
    private String stream;

    @Before
    public void serveTheStream() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below for the stream URL; a
        // backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The request path maps onto the classpath under /hls: /master.m3u8 is read from
            // /hls/master.m3u8.
            try (InputStream file = getClass().getResourceAsStream("/hls" + exchange.getRequestURI().getPath())) {
                byte[] body = file == null ? new byte[0] : file.readAllBytes();
                // A missing file gives 404. Length -1 tells HttpServer there is no body, so a 404,
                // or an empty file with 200, sends none.
                exchange.sendResponseHeaders(file == null ? 404 : 200, body.length == 0 ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
        stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/master.m3u8";
    }

    @After
    public void stopServing() {
        server.stop(0);
    }

    @Test
    public void videoPlayShowsThePlayerAndPlaysTheStream() throws Exception {
        start();
        bridge.videoPlay(stream, 0);
        assertEquals(View.VISIBLE, playerView.getVisibility());
        // One second of real and looper time lets the player load and start.
        PageStandIn.pass(1000);
        assertTrue(bridge.isVideoPlaying());
        // The tests expect the served stream to last 6000 ms; the seek tests below depend on that
        // length too.
        assertEquals(6000, bridge.videoDuration());
        long position = bridge.videoCurrentPosition();
        PageStandIn.pass(500);
        assertTrue(bridge.videoCurrentPosition() > position);
    }

    @Test
    public void videoPlayStartsAtStartTimeAndReplacesWhatPlays() throws Exception {
        start();
        // A second playlist from the same folder, replaced by the master playlist started at 2000
        // ms.
        bridge.videoPlay(stream.replace("master", "video0"), 0);
        PageStandIn.pass(500);
        bridge.videoPlay(stream, 2000);
        PageStandIn.pass(500);
        // The check is >=, because playback has run on for up to half a second past the start
        // point.
        assertTrue(bridge.videoCurrentPosition() >= 2000);
        // The current item is the second URL, so the first was replaced rather than queued ahead
        // of it.
        assertEquals(stream, playerView.getPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
    }

    @Test
    public void stopPauseResumeAndShow() throws Exception {
        start();
        bridge.videoPlay(stream, 0);
        PageStandIn.pass(1000);
        bridge.videoPause();
        assertFalse(bridge.isVideoPlaying());
        bridge.videoResume();
        // Resuming needs a little looper time before it counts as playing.
        PageStandIn.pass(100);
        assertTrue(bridge.isVideoPlaying());
        bridge.videoStop();
        assertFalse(bridge.isVideoPlaying());
        bridge.videoShow(false);
        assertEquals(View.INVISIBLE, playerView.getVisibility());
        bridge.videoShow(true);
        assertEquals(View.VISIBLE, playerView.getVisibility());
    }

    @Test
    public void leavingTheAppStopsTheVideoAndComingBackPlaysItAgain() throws Exception {
        start();
        bridge.videoPlay(stream, 0);
        PageStandIn.pass(1000);
        // Leaving the app has to stop playback. Hiding the player while it is away must not stop
        // it from coming back visible and playing.
        controller.pause().stop();
        assertFalse(bridge.isVideoPlaying());
        bridge.videoShow(false);
        controller.restart().resume();
        PageStandIn.pass(1000);
        assertTrue(bridge.isVideoPlaying());
        assertEquals(View.VISIBLE, playerView.getVisibility());
    }

    @Test
    public void videoSizeFillsOnlyInLandscape() {
        start();
        bridge.videoSize("FILL");
        // In portrait, FILL is refused and the mode stays FIT.
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, playerView.getResizeMode());
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        bridge.videoSize("FILL");
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, playerView.getResizeMode());
        bridge.videoSize("ZOOM");
        // Any value other than FILL, such as ZOOM, gives FIT.
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, playerView.getResizeMode());
    }

    @Test
    public void videoGoToSeeksRelativelyInsideTheVideo() throws Exception {
        start();
        bridge.videoPlay(stream, 0);
        PageStandIn.pass(1000);
        bridge.videoPause();
        long position = bridge.videoCurrentPosition();
        // videoGoTo takes seconds and returns min, cur and max in ms. Paused at position p, +2
        // gives cur p + 2000, and max is the duration, 6000.
        assertEquals("{\"min\":0,\"cur\":" + (position + 2000) + ",\"max\":6000}", bridge.videoGoTo(2));
        PageStandIn.pass(100);
        assertEquals(position + 2000, bridge.videoCurrentPosition());
        // Seeks past either end are clamped: +60 gives 6000 and -60 gives 0.
        assertEquals("{\"min\":0,\"cur\":6000,\"max\":6000}", bridge.videoGoTo(60));
        assertEquals("{\"min\":0,\"cur\":0,\"max\":6000}", bridge.videoGoTo(-60));
    }

    @Test
    public void tracksAreListedAndChanged() throws Exception {
        // The player needs decoders before it can list and select tracks, so they are declared
        // before start.
        PageStandIn.declareDecoders();
        start();
        bridge.videoPlay(stream, 0);
        PageStandIn.pass(500);
        List<JSONObject> tracks = tracks();
        for (String type : new String[] {"quality", "audio", "legend"}) {
            assertEquals(type, 2, tracks.stream().filter(track -> track.optString("type").equals(type)).count());
        }
        JSONObject english = tracks.stream().filter(track -> track.optString("type").equals("audio") && track.optString("value").equals("en")).findFirst().get();
        assertFalse(english.getBoolean("active"));
        // The group and index come from the listed entry; true turns the track on and false turns
        // it off.
        bridge.videoTrackChange(english.getInt("group"), english.getInt("index"), true);
        PageStandIn.pass(200);
        assertTrue(active("audio", "en"));
        // Turning "en" on turns the other audio track off.
        assertFalse(active("audio", "pt"));
        bridge.videoTrackChange(english.getInt("group"), english.getInt("index"), false);
        PageStandIn.pass(200);
        assertFalse(active("audio", "en"));
    }

    @Test
    public void playerErrorsGoToThePage() throws Exception {
        start();
        int port = server.getAddress().getPort();
        // Stopping the server first leaves the port closed, so the load fails with a connection
        // error.
        server.stop(0);
        bridge.videoPlay("http://127.0.0.1:" + port + "/master.m3u8", 0);
        // Ten seconds of real and looper time let the failed load reach the page as an error.
        PageStandIn.pass(10000);
        assertTrue(lastScript(), lastScript().matches(
                "if\\(typeof window.onVideoError == \"function\"\\)\\{window.onVideoError\\(\"Source error\\|.*ConnectException.*\"\\)\\}"));
    }

    private List<JSONObject> tracks() throws Exception {
        JSONArray options = new JSONObject(bridge.videoTracksInfo()).getJSONArray("options");
        List<JSONObject> tracks = new ArrayList<>();
        for (int i = 0; i < options.length(); i++) {
            tracks.add(options.getJSONObject(i));
        }
        return tracks;
    }

    private boolean active(String type, String value) throws Exception {
        return tracks().stream().anyMatch(track -> track.optString("type").equals(type) && track.optString("value").equals(value) && track.optBoolean("active"));
    }
}
