/*
 * Base class for the Robolectric tests. start runs MainActivity through setup up to visible, then
 * find fetches its WebView, its PlayerView and the object registered as Bridge, which the tests
 * call as the page would. lastScript drains the main looper first, so scripts sent from posted
 * work count. After each test the player, the MediaRouter and ExoPlayer's decoder cache are reset,
 * so nothing carries over into the next test.
 */
package com.example.teste123;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import androidx.media3.ui.PlayerView;
import androidx.mediarouter.media.MediaRouter;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

// MainActivity as the start command starts it; each test reads the page's side through the WebView's shadow.
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView webView;
    PlayerView playerView;
    MainActivity.JavaScriptInterface bridge;

    void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        find();
    }

    // the views and the Bridge of the activity that runs now
    void find() {
        activity = controller.get();
        webView = activity.findViewById(R.id.webview);
        playerView = activity.findViewById(R.id.player_view);
        // Null if no interface was registered under that name; a different type fails the cast
        // here.
        bridge = (MainActivity.JavaScriptInterface) shadowOf(webView).getJavascriptInterface("Bridge");
    }

    String lastScript() {
        // The main looper is paused under Robolectric, so work queued by the activity runs only
        // here; without it an older script could be returned.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    @After
    public void tearDown() {
        // Null when start was never called. Releasing the player ends its playback thread along
        // with the test.
        if (playerView != null) {
            playerView.getPlayer().release();
        }
        // The global router keeps the providers CastContext added to it, so without a reset one
        // test's receivers would stay for the next.
        MediaRouter.resetGlobalRouter();
        // ExoPlayer keeps what it found of the decoders for the whole JVM
        MediaCodecUtil.clearDecoderInfoCache();
    }
}
