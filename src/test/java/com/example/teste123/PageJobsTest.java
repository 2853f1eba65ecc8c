/*
 * Tests the page side of MainActivity: what start sets up, the scripts sent to the page for the
 * back key and for load errors, and the Bridge calls for the window, links, exit and MAC
 * addresses. Each test starts the activity through AppRun and drives it as the page or the system
 * would. Effects are read through Robolectric shadows and the StreamApp log tag.
 */
package com.example.teste123;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebSettings;

import androidx.constraintlayout.widget.ConstraintLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class PageJobsTest extends AppRun {
    /**
     * The tests compare loaded URLs with this string exactly, so it must match, character for
     * character, the URL the activity loads.
     */
    static final String PORTAL = "https://portal.example/Customers/app/v2/index.html?logo=https://portal.example/Customers/client/logo-login.png&customer_id=CUSTOMER_ID_PLACEHOLDER";

    @Test
    public void startShowsThePortalOverTheHiddenPlayerAndEndsThePreviousCastSession() {
        // Set before start, so getDeviceID has a known value to return.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        start();
        assertTrue(activity.findViewById(R.id.ConstraintLayout) instanceof ConstraintLayout);
        assertEquals(PORTAL, shadowOf(webView).getLastLoadedUrl());
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled());
        assertEquals("user-agent-string WebView", settings.getUserAgentString());
        assertEquals(View.INVISIBLE, playerView.getVisibility());
        assertFalse(playerView.getUseController());
        assertNotNull(playerView.getPlayer());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(Color.BLACK, ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
        assertEquals("a1b2c3", bridge.getDeviceID());
        assertFalse(bridge.isDeviceTv());
        // This log line shows that start ends any Cast session left over from before.
        assertTrue(logged("fechar sessão anterior"));
        // A link inside the portal stays in the WebView (false, not overridden), while a link to
        // another site is taken by the app (true).
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, PageStandIn.request(PORTAL.replace("index", "tv"))));
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, PageStandIn.request("https://other.example/")));

        // After recreate, the fields still point at the destroyed activity, so find must run
        // before anything is checked.
        controller.recreate();
        find();
        assertNotNull(bridge);
        assertNotNull(playerView.getPlayer());
        // The new activity and its player must go through pause and resume without throwing.
        controller.pause().resume();
    }

    @Test
    public void onATelevisionNoCastIsPrepared() {
        UiModeManager uiModeManager = (UiModeManager) RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE);
        // The mode is set before start, because whether the device is a TV must already hold while
        // the activity is created.
        shadowOf(uiModeManager).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        start();
        assertTrue(bridge.isDeviceTv());
        // On a TV the Cast setup log line must not appear at all.
        assertFalse(logged("Prepare CAST variables"));
    }

    @Test
    public void backKeyGoesToThePage() {
        start();
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("if(typeof window.onBackKeyDown == \"function\"){window.onBackKeyDown()}", lastScript());
    }

    @Test
    public void pageLoadErrorShowsTheOfflinePageOnlyWhenThePageAnswersFalse() throws Exception {
        start();
        // Reports a failed load of the portal itself through the WebView client.
        failLoading("net::ERR_NAME_NOT_RESOLVED");
        assertEquals("if(typeof window.onReceivedError == \"function\"){window.onReceivedError(\"net::ERR_NAME_NOT_RESOLVED\")}", lastScript());
        // The page answers true, so the portal stays the last loaded URL.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(PORTAL, shadowOf(webView).getLastLoadedUrl());
        // The same callback answered false loads the offline page from the app's assets.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
        // The offline page must offer Bridge.tryReload; the last step shows that it loads the
        // portal again.
        try (InputStream page = activity.getAssets().open("index.html")) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("Bridge.tryReload()"));
        }
        bridge.tryReload();
        assertEquals(PORTAL, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void rotationHidesTheSystemBarsInLandscapeWithoutRecreatingTheActivity() {
        start();
        // "+land" changes only the orientation qualifier, and configurationChange then delivers it
        // to the running activity.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        // The same instance is returned, so the activity handles the change itself and is not
        // recreated.
        assertSame(activity, controller.get());
        assertFalse(systemBarsVisible());
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        assertTrue(systemBarsVisible());
    }

    @Test
    public void fullScreenAndBackgroundColour() {
        start();
        bridge.setFullScreen(true);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        bridge.setFullScreen(false);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        bridge.setBackgroundColor("#112233");
        ConstraintLayout layout = activity.findViewById(R.id.ConstraintLayout);
        // "#112233" gives red 0x11, green 0x22 and blue 0x33, set on the layout rather than on the
        // window.
        assertEquals(Color.rgb(0x11, 0x22, 0x33), ((ColorDrawable) layout.getBackground()).getColor());
    }

    @Test
    public void openUrlStartsAViewerAndExitAppFinishes() {
        start();
        bridge.openURL("https://example.org/x", "");
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://example.org/x"), intent.getData());
        // The app starts the viewer in a new task.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        bridge.exitApp();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void macAddresses() {
        start();
        // Empty, not null, while ro.boot.mac is unset; once it is overridden, the value comes back
        // as is.
        assertEquals("", activity.get_MacAddress_FiberHome());
        ShadowSystemProperties.override("ro.boot.mac", "00:11:22:33:44:55");
        assertEquals("00:11:22:33:44:55", activity.get_MacAddress_FiberHome());
        String infomir = MainActivity.get_MacAddress_Infomir();
        // The test accepts either null or upper-case hex pairs joined by dashes, such as
        // 00-1A-2B-3C-4D-5E.
        assertTrue(infomir == null || infomir.matches("([0-9A-F]{2}-)*[0-9A-F]{2}"));
    }

    private void failLoading(String description) {
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return description; }
        };
        // Sent for the portal URL as a main-frame request, as the WebView would do for the page
        // itself.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, PageStandIn.request(PORTAL), error);
    }

    private boolean systemBarsVisible() {
        int systemBars = WindowInsets.Type.systemBars();
        // Every system-bar type must be requested visible; a single hidden one makes this false.
        return (activity.getWindow().getInsetsController().getRequestedVisibleTypes() & systemBars) == systemBars;
    }

    static boolean logged(String message) {
        // Counts only an exact match of the message; a message that merely contains the text does
        // not count.
        return ShadowLog.getLogsForTag("StreamApp").stream().anyMatch(log -> log.msg.equals(message));
    }
}
