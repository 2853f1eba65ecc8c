/*
 * Hosts a web portal in a WebView and lets its JavaScript drive a native ExoPlayer and Google Cast
 * through an object registered as "Bridge". The page calls bridge methods, which post their work
 * to the UI thread to touch the player, views or media router. Getters block the calling bridge
 * thread on a CountDownLatch until the UI thread has read the value. Native events go back to the
 * page by evaluating optional window callbacks such as onVideoError, onCast and
 * aftervideoCastSearch. Casting needs a fixed order: videoCastSearch fills the route list,
 * videoCastSelect picks and selects a route, and the session listener then loads the stored stream
 * on the receiver.
 */
package com.example.teste123;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;

import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields below are written by bridge methods and by player and router listeners and read
 * across them, mostly on the UI thread.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Used only as the log tag.
     */
    private final String AppName = "StreamApp";
    /**
     * Loaded at start and by tryReload; its scheme and host also decide which links
     * CustomWebViewClient lets open inside the WebView.
     */
    private final String mainURL = "https://portal.example/Customers/app/v2/index.html?logo=https://portal.example/Customers/client/logo-login.png&customer_id=CUSTOMER_ID_PLACEHOLDER";
    private ConstraintLayout mConstraintLayout;
    private WindowInsetsControllerCompat windowInsetsController;
    private Activity activity;
    private ExoPlayer player;
    private PlayerView playerView;
    private WebView webView;
    /**
     * Resize mode chosen by the page through videoSize, set to FIT by onCreateAfter and applied
     * only in landscape.
     */
    private int mySize = 0;
    private String mac_address = "";
    private String myDeviceID = "";
    /**
     * myVideo, myChannel and myPgm hold the stream URL and the title and subtitle that
     * buildMediaInfo sends to the Cast receiver; videoPlay, videoCastPlay and videoCastSelect
     * overwrite them.
     */
    private String myVideo = "";
    private String myChannel = "";
    private String myPgm = "";
    private CastContext mcastContext;
    private CastSession mcastSession;
    private SessionManager sessionManager;
    private MediaRouter router;
    private MediaRouteSelector selector;
    /**
     * Route to cast to: updateRoutes sets it to each newly found route, videoCastSelect to the one
     * the page picked, and cast() selects it.
     */
    private MediaRouter.RouteInfo myRoute;
    private MediaRouter.Callback callback;
    /**
     * Filled by MyCallback during videoCastSearch, deduplicated by route id and searched by id in
     * videoCastSelect; it is cleared only when a new search starts.
     */
    private List<MediaRouter.RouteInfo> routes = new ArrayList<MediaRouter.RouteInfo>();
    /**
     * True only between onPause stopping a playing video and onResume restarting it.
     */
    private boolean isPlaying = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Log.d(AppName, "onCreate:  INICIO");

        // Immersive Mode
        windowInsetsController = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        // With this behaviour, bars hidden in landscape reappear briefly on a swipe from the
        // screen edge and then hide again.
        windowInsetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        updateSystemBarsVisibility();
        Log.d(AppName , "onCreate");

        // Set up on every creation: an activity recreated from saved state has none of this yet
        {

            // Atribui a activity a minha propriedade.
            //  Vai ser usado nas diversas chamadas dele.
            activity = this;

            // The callback is registered enabled and never disabled, so the system back action
            // never finishes the activity; the page's onBackKeyDown decides what back does, and
            // the page can leave the app through Bridge.exitApp.
            getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    runOnUiThread(() -> {
                        Log.d(AppName, "Enviando onBackPressed para o webview");
                        // The typeof guard turns the call into a no-op when the page defines no
                        // handler, so no script error is raised; every callback sent to the page
                        // uses the same pattern.
                        webView.evaluateJavascript("if(typeof window.onBackKeyDown == \"function\"){window.onBackKeyDown()}",
                                new ValueCallback<String>() {
                                    @Override
                                    public void onReceiveValue(String s) {
                                        Log.d(AppName, "onBackKeyDown: " + s);
                                    }
                                });
                    });
                }
            });

            // Get deviceID
            try {
                // ANDROID_ID is read once and handed to the page unchanged by getDeviceID; on
                // failure myDeviceID stays an empty string.
                myDeviceID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                Log.d(AppName, "deviceID: " + myDeviceID );
            } catch (Exception e){
                Log.d(AppName, "Exception getting deviceID: " + e );
            }

            // EXOPLAYER
            mConstraintLayout = findViewById(R.id.ConstraintLayout);
            // The screen stays on for the whole life of the activity, not only while video plays.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
            playerView = findViewById(R.id.player_view);

            // WEBVIEW
            webView = findViewById(R.id.webview);
            webView.requestFocus();
            // Alpha zero makes the WebView fully transparent, so the views drawn beneath it in the
            // layout show through wherever the page leaves its own background transparent.
            webView.setBackgroundColor(0x00ffffff);
            WebSettings webSettings = webView.getSettings();
            webSettings.setDomStorageEnabled(true);
             webSettings.setJavaScriptEnabled(true);
            // The page reaches JavaScriptInterface as window.Bridge; its methods run on a WebView
            // background thread, which is why they post their work with runOnUiThread.
            webView.addJavascriptInterface(new JavaScriptInterface(), "Bridge");
            // Replaces the whole default user agent rather than appending to it.
            webView.getSettings().setUserAgentString("user-agent-string WebView");
            webView.setWebViewClient(new CustomWebViewClient());
            webView.loadUrl(mainURL);


            // Player and Webview Initializing
            playerView.setVisibility(View.INVISIBLE);
            // The page draws its own controls, so the player view shows only the picture and stays
            // hidden until a video starts.
            playerView.setUseController(false);
            player = new ExoPlayer.Builder(activity).build();
            player.addListener(new Player.Listener() {
                // Video possui erro. Repasse a mensagem para o browser
                @Override
                public void onPlayerError(@NonNull PlaybackException e) {
                     String message = e.getMessage();
                    String cause = e.getCause() == null ? "" : e.getCause().getMessage();
                    // Example: a message "Source error" with no cause gives "Source error|";
                    // JSONObject.quote then wraps it as an escaped JavaScript string literal, so
                    // quotes or line breaks in the message cannot break the evaluated script.
                    String errorMessage = message + "|" + cause;
                    Log.d(AppName, "ERRO " + errorMessage);
                     Log.d(AppName, "Enviando onVideoError para o webview");
                    Log.d(AppName, "if(typeof window.onVideoError == \"function\"){window.onVideoError(" + JSONObject.quote(errorMessage) + ")}");
                    webView.evaluateJavascript("if(typeof window.onVideoError == \"function\"){window.onVideoError("+ JSONObject.quote(errorMessage) + ")}",
                                new ValueCallback<String>() {
                                    @Override
                                    public void onReceiveValue(String s) {
                                        Log.d(AppName, "onVideoError: " + s);
                                    }
                                });
                }
                // A timeline do video mudou.
                @Override
                public void onTimelineChanged(@NonNull Timeline timeline, int reason) {
                    Log.d(AppName, "onTimelineChanged: " + reason);
                }
                // O stream está carregando
                @Override
                public void onIsLoadingChanged(boolean isLoading){
                    Log.d(AppName, "onIsLoadingChanged: " + isLoading);
                }
                // As tracks de audio, video e legenda são alteradas durante a exibição do video. Varios eventos nessa função.
                @Override
                public void onTracksChanged(@NonNull Tracks tracks) {
                    // The whole list is rebuilt on every change, giving e.g.
                    // {"options":[{"group":0,"index":1,"type":"quality","value":"800000","width":"1280","height":"720","active":true}]}.
                    JSONObject obAllTracks = new JSONObject();
                    // i counts every group, supported or not, so "group" stays a valid index into
                    // player.getCurrentTracks().getGroups(), which videoTrackChange relies on.
                    for (int i = 0; i < tracks.getGroups().size(); i++){
                        if (tracks.getGroups().get(i).isSupported()) {
                            // Group type 1=audio 2=video 3=legend
                            int groupType = tracks.getGroups().get(i).getType();
                            // Only sending what i need to switch over WebTV application
                            for (int j = 0; j < tracks.getGroups().get(i).length; j++) {
                                boolean isSelected = tracks.getGroups().get(i).isTrackSelected(j);
                                String trackType = "";
                                String trackValue = "";
                                String trackWidth = "";
                                String trackHeight = "";
                                // language may be null, and JSONObject.put with a null value drops
                                // the key, so such an entry simply has no "value" field.
                                if (groupType == C.TRACK_TYPE_AUDIO) {trackType = "audio" ;trackValue = tracks.getGroups().get(i).getTrackFormat(j).language;}
                                // Numbers are sent as strings; Media3 reports an unknown bitrate,
                                // width or height as Format.NO_VALUE, which arrives here as "-1".
                                if (groupType == C.TRACK_TYPE_VIDEO) {trackType = "quality";trackValue = String.valueOf(tracks.getGroups().get(i).getTrackFormat(j).bitrate);trackWidth = String.valueOf(tracks.getGroups().get(i).getTrackFormat(j).width);trackHeight = String.valueOf(tracks.getGroups().get(i).getTrackFormat(j).height);}
                                if (groupType == C.TRACK_TYPE_TEXT) {trackType = "legend"; trackValue = tracks.getGroups().get(i).getTrackFormat(j).language;}
                                // Relies on audio, video and text being the consecutive type
                                // constants 1 to 3, so other group types such as metadata are
                                // skipped.
                                if (groupType >= C.TRACK_TYPE_AUDIO && groupType <= C.TRACK_TYPE_TEXT) {
                                    JSONObject obTrack = new JSONObject();
                                    try {
                                        obTrack.put("group", i);
                                        obTrack.put("index", j);
                                        obTrack.put("type", trackType);
                                        obTrack.put("value", trackValue);
                                        obTrack.put("width", trackWidth);
                                        obTrack.put("height", trackHeight);
                                        obTrack.put("active", isSelected);
                                        // append makes "options" an array on the first track and
                                        // adds to it afterwards; with no qualifying tracks the
                                        // result is the empty object "{}".
                                        obAllTracks.append("options", obTrack);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    Log.d(AppName, "-------------------> " + groupType + "|" + isSelected + "|" + tracks.getGroups().get(i).getTrackFormat(j).bitrate + "|" + tracks.getGroups().get(i).getTrackFormat(j).language);

                                }
                            }
                        }
                    }
                    // Cached for videoTracksInfo, which the page reads on demand; no event tells
                    // the page that tracks changed.
                    js_info = obAllTracks.toString();
                    Log.d(AppName, obAllTracks.toString());
                }
            });
            // Sets the default resize mode to FIT before the page has a chance to call videoSize.
            onCreateAfter();
            playerView.setPlayer(player);

            //Cast init
            if (!isRunningOnTV(activity)) {
                Log.d(AppName, "Prepare CAST variables");
                mcastContext = CastContext.getSharedInstance(activity);
                if (mcastContext == null) {
                    Log.d(AppName, "nulo mcastContext");
                }
                sessionManager = mcastContext.getSessionManager();
                if (sessionManager == null) {
                    Log.d(AppName, "nulo sessionManager");
                } else {
                    //force disconnect
                    Log.d(AppName, "fechar sessão anterior");
                    // Ending with true also stops the receiver app of any session left from an
                    // earlier run, so each launch starts without casting; the session manager is
                    // then fetched again.
                    sessionManager.endCurrentSession(true);
                    sessionManager = mcastContext.getSessionManager();
                }
            }

        }
    }

    /**
     * Latest track list as JSON, written by onTracksChanged and returned as is by videoTracksInfo;
     * empty until the first track change.
     */
    private String js_info = "";
    private class CustomWebViewClient extends WebViewClient {

        // Only the portal's own pages open here, where they reach the Bridge
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returning true keeps the WebView from loading the link and nothing else opens it, so
            // only URLs with the same scheme and host as mainURL navigate; another path on the
            // portal host loads, while a link to a different host does nothing.
            Uri portal = Uri.parse(mainURL);
            return !(portal.getScheme().equals(request.getUrl().getScheme()) && portal.getHost().equals(request.getUrl().getHost()));
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d(AppName, "abrindo pagina "+url);
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d(AppName,"pagina finalizada "+url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // This callback also fires for failed subresources, not just the main page, so the
            // page's handler decides whether the error matters.
            super.onReceivedError(view, request, error);
            String errorMessage = String.valueOf(error.getDescription());
            Log.d(AppName, "Enviando onReceivedError(xxx) para o webview");
            // The evaluated if statement yields the handler's return value, so s is "false" only
            // when the page's onReceivedError returns false, and only then is the bundled asset
            // page loaded instead.
            webView.evaluateJavascript("if(typeof window.onReceivedError == \"function\"){window.onReceivedError("+ JSONObject.quote(errorMessage) + ")}",
                    new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            Log.d(AppName, "onReceivedError: " + s);
                            if ("false".equals(s)) {
                                webView.loadUrl("file:///android_asset/index.html");
                            }
                        }
                    });
        }

    }

    /**
     * value and valueLong carry results from the UI thread back to the waiting bridge thread and
     * are shared by all blocking getters; countDown happens before the matching await returns, so
     * the written value is visible when it is returned.
     */
    public class JavaScriptInterface {
        Boolean value = false;
        long valueLong = 0;
        @JavascriptInterface
        public void videoPlay(String url, int startTime) {
            runOnUiThread(() -> {
                Log.d(AppName, "videoPlay function");
                try {
                    // Only a playing video is stopped and hidden first; a paused one is replaced
                    // directly by setMediaItem.
                    if (player.isPlaying()) {
                        Log.d(AppName, "Closing video (if running): " + url);
                        player.stop();
                        playerView.setVisibility(View.INVISIBLE);
                    }
                } catch (Exception e) {
                    Log.d(AppName, "Exception 1: " + e);
                }
                myVideo = url;
                Log.d(AppName, "Starting video: " + url);
                try {
                    playerView.setPlayer(player);
                    // The fixed MIME type forces HLS handling whatever the URL looks like, so only
                    // HLS streams play here.
                    MediaItem mediaItem = new MediaItem.Builder().setUri(Uri.parse(url)).setMimeType(MimeTypes.APPLICATION_M3U8).build();
                    player.setMediaItem(mediaItem);
                    player.prepare();
                    // startTime em milissegundos
                    if (startTime > 0) {
                        player.seekTo(startTime);
                    }
                    player.play();
                    // The view is shown only after play has been requested; when an exception is
                    // caught above, its visibility is left as it was.
                    playerView.setVisibility(View.VISIBLE);
                } catch (Exception exe) {
                    Log.d(AppName, "Exception 2: " + exe);
                }
            });
        }
        @JavascriptInterface
        public void exitApp() {
            Log.d(AppName, "Exiting Application");
            finishAndRemoveTask();
        }
        @JavascriptInterface
        public void tryReload() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(mainURL);
                }
            });
        }
        @JavascriptInterface
        public void setFullScreen(boolean fullScreen) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                   if(fullScreen) {
                       // FLAG_FULLSCREEN hides the status bar for this window, independent of the
                       // landscape bar handling in updateSystemBarsVisibility.
                       getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                   } else {
                       getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                   }
                }
            });
        }
        @JavascriptInterface
        public void setBackgroundColor(String color){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Color.parseColor accepts forms such as "#RRGGBB", "#AARRGGBB" and a set of
                    // colour names; any other text makes it throw.
                    mConstraintLayout.setBackgroundColor(Color.parseColor(color));
                }
            });
        }
        @JavascriptInterface
        public void videoSize(String size) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Any value other than exactly "FILL", including "fill", selects FIT.
                    if (size.equals("FILL")) {
                        mySize = AspectRatioFrameLayout.RESIZE_MODE_FILL;
                        Log.d(AppName, "RESIZE_MODE_FILL");
                    } else {
                        Log.d(AppName, "RESIZE_MODE_FIT");
                        mySize = AspectRatioFrameLayout.RESIZE_MODE_FIT;
                    }
                    // Em retrato o video sempre usa FIT
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                    } else {
                        // mySize is applied only when this method runs; onConfigurationChanged
                        // does not re-apply it after a rotation.
                        playerView.setResizeMode(mySize);
                    }
                }
            });
        }
        @JavascriptInterface
        public void videoTrackChange(int groupIndex, int trackIndex, boolean enable){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(AppName, "videoTrackChange start: group " + groupIndex + " track " + trackIndex + " enable " + enable);
                    Tracks mTracks = player.getCurrentTracks();
                    try {
                        // Re-enables the group's track type in case it was disabled, then forces
                        // the chosen track; setOverrideForType replaces any earlier override of
                        // that type, so one forced track per type remains, addressed by the group
                        // and index pair from js_info.
                        if (enable == true) {
                                player.setTrackSelectionParameters(
                                        player.getTrackSelectionParameters().buildUpon()
                                                .setTrackTypeDisabled(mTracks.getGroups().get(groupIndex).getType(), false)
                                        .setOverrideForType(new TrackSelectionOverride(mTracks.getGroups().get(groupIndex).getMediaTrackGroup(), trackIndex))
                                        .build());
                        } else {
                                // Disabling clears the overrides of every track type, not just
                                // this group's, returning all of them to automatic selection.
                                player.setTrackSelectionParameters(
                                        player.getTrackSelectionParameters().buildUpon()
                                                .clearOverrides()
                                                .build());
                        }
                    } catch (Exception e){
                        // An out-of-range group or track index throws inside the try and is only
                        // logged.
                        Log.d(AppName, "videoTrackChange error: " + e.getMessage());
                    }
                    Log.d(AppName, "videoTrackChange end: group " + groupIndex + " track " + trackIndex + " enable " + enable);
                }
            });
        }
        @JavascriptInterface
        public String videoTracksInfo(){
            // Returns the cached string without touching the player, so no UI-thread hop is
            // needed.
            return js_info;
        }
        @JavascriptInterface
        public void videoStop() {
            runOnUiThread(() -> {
                Log.d(AppName, "Stopping video");
                try {
                    player.stop();
                    Log.d(AppName, "Video stoped");
                } catch (Exception e) {
                    Log.d(AppName, "Error: " + e);
                }
            });
        }
        @JavascriptInterface
        public void videoCastStop() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (sessionManager != null) {
                        // Passing true also stops the app running on the receiver.
                        sessionManager.endCurrentSession(true);
                    }
                }
            });
        }
        @JavascriptInterface
        public void videoPause() {
            runOnUiThread(()->
                {
                    Log.d(AppName, "Pausing video");
                    try {
                        player.pause();
                        Log.d(AppName, "Video paused");
                    } catch (Exception e) {
                        Log.d(AppName, "Error: " + e);
                    }
                });
        }
        @JavascriptInterface
        public void videoResume() {
            runOnUiThread(() -> {
                Log.d(AppName, "Resuming video");
                try {
                    player.play();
                    Log.d(AppName, "Video resumed");
                } catch (Exception e) {
                    Log.d(AppName, "Error: " + e);
                }
            });
        }
        @JavascriptInterface
        public void openURL(@NonNull String address, String timming) {
            runOnUiThread(() -> {
                Context context = getApplicationContext();
                Uri uri = Uri.parse(address);
                Intent queryIntent = new Intent(Intent.ACTION_VIEW, uri);
                // Starting from the application context needs FLAG_ACTIVITY_NEW_TASK; the link
                // opens in whatever app handles ACTION_VIEW for that URI.
                queryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(queryIntent);
            });
        }
        @JavascriptInterface
        public String videoGoTo(long seconds) {
            // seconds is an offset from the current position; at 30000 ms with seconds 20 and
            // duration 40000 the target 50000 is clamped to 40000, and with seconds -40 the target
            // -10000 is clamped to 0.
            JSONObject obPosition = new JSONObject();
            CountDownLatch mLatch = new CountDownLatch(1);
            runOnUiThread(() -> {
                Log.d(AppName, "Backwarding/Forwarding video: " + seconds + " seconds");
                try {
                    long currentPosition = player.getCurrentPosition();
                    long duration = player.getContentDuration();
                    long miliseconds = seconds * 1000;
                    long target = currentPosition + miliseconds;
                    Log.d(AppName, "currentPosition: " + currentPosition);
                    Log.d(AppName, "Duration: " + duration);
                    Log.d(AppName, "miliseconds: " + miliseconds);
                    // Mantém a posição dentro do video
                    if (target < 0) {
                        target = 0;
                    } else if (duration != C.TIME_UNSET && target > duration) {
                        target = duration;
                    }
                    Log.d(AppName, "GOTO: " + target);
                    obPosition.put("min", 0);
                    obPosition.put("cur", target);
                    // max carries the raw duration, which is C.TIME_UNSET when unknown, so the
                    // page cannot treat it as a length without checking it.
                    obPosition.put("max", duration);
                    player.seekTo(target);
                    mLatch.countDown();
                } catch (Exception e) {
                    Log.d(AppName, "Error: " + e);
                }
            });
            try {
                // The bridge thread waits here until the UI runnable has filled obPosition, so the
                // returned JSON reflects the requested seek.
                mLatch.await();
            } catch (InterruptedException e) {
                if (e.getMessage() != null) {
                    Log.d(AppName, e.getMessage());
                }
            }
            return obPosition.toString();
        }
        @JavascriptInterface
        public void videoCastPlay(String video, String channel, String program, int currentPass) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(AppName, "Video Change");
                    myVideo = video;
                    myChannel = channel;
                    myPgm = program;
                    Log.d(AppName, myVideo + "|" + myChannel + "|" + myPgm);
                    MediaLoadOptions mediaLoadOptions = new MediaLoadOptions.Builder().setAutoplay(true).setPlayPosition(0).build();
                    // Uses the session stored by videoCastSelect or onSessionStarted; the load
                    // starts at position 0 with autoplay and replaces what the receiver was
                    // playing.
                    mcastSession.getRemoteMediaClient().load(buildMediaInfo(myVideo), mediaLoadOptions);
                }
            });

        }
        @JavascriptInterface
        public long videoCurrentPosition() {
            // Reset before each read so this call reports only the position read by its own
            // runnable.
            valueLong = 0;
            CountDownLatch mLatch = new CountDownLatch(1);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Position in milliseconds.
                        valueLong = player.getCurrentPosition();
                        Log.d(AppName, "Current position video: " + valueLong);
                        mLatch.countDown();
                    } catch (Exception e) {
                        Log.d(AppName, "Error: " + e);
                    }
                }
            });
            try {
                mLatch.await();
            } catch (InterruptedException e) {
                if (e.getMessage() != null) {
                    Log.d(AppName, e.getMessage());
                }
            }
            return valueLong;
        }
        @JavascriptInterface
        public long videoDuration() {
            valueLong = 0;
            CountDownLatch mLatch = new CountDownLatch(1);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // getDuration gives milliseconds, or C.TIME_UNSET while the duration is
                        // unknown.
                        valueLong = player.getDuration();
                        Log.d(AppName, "Video duration: " + valueLong);
                        mLatch.countDown();
                    } catch (Exception e) {
                        Log.d(AppName, "Error: " + e);
                    }
                }
            });
            try {
                mLatch.await();
            } catch (InterruptedException e) {
                if (e.getMessage() != null) {
                    Log.d(AppName, e.getMessage());
                }
            }
            return valueLong;
        }
        @JavascriptInterface
        public boolean isDeviceTv() {
            // value is shared with isVideoPlaying and isVideoCasting; each one overwrites it on
            // the UI thread before releasing its own latch.
            CountDownLatch mLatch = new CountDownLatch(1);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    value = isRunningOnTV(activity);
                    Log.d(AppName, "isDeviceTv: " + value);
                    mLatch.countDown();
                }
            });
            try {
                mLatch.await();
            } catch (InterruptedException e) {
            }
            return value;
        }
        @JavascriptInterface
        public String getDeviceID() {
            return myDeviceID;
        }

        @JavascriptInterface
        public boolean isVideoPlaying() {
            CountDownLatch mLatch = new CountDownLatch(1);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // isPlaying is false while paused, buffering or stopped, so a buffering stream
                    // reports false here.
                    value = player.isPlaying();
                    Log.d(AppName, "isVideoPlaying(): " + value);
                    mLatch.countDown();
                }
            });
            try {
                mLatch.await();
            } catch (InterruptedException e) {
                if (e.getMessage() != null) {
                    Log.d(AppName, e.getMessage());
                }
            }
            return value;
        }
        @JavascriptInterface
        public void videoShow(boolean show) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only the view's visibility changes; playback and audio carry on while the
                    // view is hidden.
                    if (show == true) {
                        Log.d(AppName, "Show video");
                        playerView.setVisibility(View.VISIBLE);
                    } else {
                        Log.d(AppName, "Hide video");
                        playerView.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
        @JavascriptInterface
        public boolean isVideoCasting() {
            CountDownLatch mLatch = new CountDownLatch(1);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // MediaRouter.getInstance returns the shared router, which is stored into the
                    // same field that cast() uses.
                    router = MediaRouter.getInstance(activity);
                    MediaRouter.RouteInfo route = router.getSelectedRoute();
                    Log.d(AppName, "isVideoCasting -> " + route.getName());
                    Log.d(AppName, "isBluetooth -> " + route.isBluetooth());
                    // The default route is the device's own screen and a Bluetooth route is an
                    // audio device, so neither counts as casting; any other selected route does.
                    if (route.isDefault()) {
                        Log.d(AppName, "isVideoCasting -> Screen is not casting");
                        value = false;
                    } else {
                        if (route.isBluetooth()) {
                            value = false;
                            Log.d(AppName, "isVideoCasting -> Screen is not casting");
                        } else {
                            value = true;
                            Log.d(AppName, "isVideoCasting -> Screen is casting");
                        }
                    }
                    Log.d(AppName, "isVideoCasting(): " + value);
                    mLatch.countDown();
                }
            });
            try {
                mLatch.await();
            } catch (InterruptedException e) {
            }
            return value;
        }
        @JavascriptInterface
        public void videoCastSelect(@NonNull String routeID, String myVideo, String myChannel, String myPgm) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(AppName, "videoCastSelect: routeID: " + routeID);
                    // The parameters shadow the fields of the same names, hence MainActivity.this
                    // when storing them for buildMediaInfo.
                    MainActivity.this.myVideo = myVideo;
                    Log.d(AppName, "videoCastSelect: myVideo: " + MainActivity.this.myVideo);
                    MainActivity.this.myChannel = myChannel;
                    MainActivity.this.myPgm = myPgm;
                    // Only routes found by the latest videoCastSearch can match; an unknown id
                    // does nothing and the page receives no callback.
                    for (int i = 0; i < routes.size(); i++) {
                        MediaRouter.RouteInfo r = routes.get(i);
                        Log.d(AppName, "A: " + r.getId());
                        Log.d(AppName, "B: " + routeID);
                        if (routeID.equals(r.getId())) {
                            Log.d(AppName, "Selected route: " + r.getId() + "|" + r.getName());
                            myRoute = r;
                            // These calls post their own runnables, so the local stop and hide
                            // take effect after this runnable finishes.
                            videoStop();
                            videoShow(false);
                            Log.d(AppName, "VAI INICIAR sessionManagerListener");
                            // Removing before adding keeps the listener registered only once
                            // however often a route is selected.
                            sessionManager.removeSessionManagerListener(sessionManagerListener);
                            sessionManager.addSessionManagerListener(sessionManagerListener);
                            Log.d(AppName, "VAI INICIAR mcastSession");
                            // May be null when no session exists yet; onSessionStarted replaces it
                            // once the selected route opens a session.
                            mcastSession = sessionManager.getCurrentCastSession();
                            cast();
                            // Ends the loop after the first match.
                            i = routes.size();
                        }
                    }
                }
            });
        }
        @JavascriptInterface
        public void videoCastSearch() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    routes.clear();
                    Log.d(AppName, "Procurar dispositivos");

                    MediaRouteSelector.Builder builder = new MediaRouteSelector.Builder();
                    builder.addControlCategory(MediaControlIntent.CATEGORY_LIVE_VIDEO);
                    builder.addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
                    selector = builder.build();
                    router = MediaRouter.getInstance(activity);
                    callback = new MyCallback();
                    // Both control categories let Cast and other remote-playback routes match, and
                    // FORCE_DISCOVERY makes the router scan actively while this callback stays
                    // registered.
                    router.addCallback(selector, callback, MediaRouter.CALLBACK_FLAG_FORCE_DISCOVERY);
                    // A Handler made without arguments binds to this thread's looper, the UI
                    // thread here; the page gets its answer after 5000 ms no matter how many
                    // routes have appeared.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(AppName, "Parar de procurar dispositivos");
                            router.removeCallback(callback);
                            JSONObject obAllRoutes = new JSONObject();
                            try {
                                for (int i = 0; i < routes.size(); i++) {
                                    MediaRouter.RouteInfo r = routes.get(i);
                                    Log.d(AppName, r.getId() + "|" + r.getName());
                                    JSONObject obRoute = new JSONObject();
                                    obRoute.put("id",r.getId());
                                    obRoute.put("name",r.getName());
                                    obAllRoutes.append("routes", obRoute);
                                }
                                Log.d(AppName,"----------------");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Log.d(AppName,"xxxxxxxxxx" + obAllRoutes.toString());
                            Log.d(AppName, "Enviando aftervideoCastSearch para o webview");
                            // The JSON is inserted as an object literal, not a string, e.g.
                            // {"routes":[{"id":"...","name":"..."}]}, or {} when nothing was
                            // found.
                            webView.evaluateJavascript("if(typeof window.aftervideoCastSearch == \"function\"){window.aftervideoCastSearch("+ obAllRoutes.toString() + ")}",
                                    new ValueCallback<String>() {
                                        @Override
                                        public void onReceiveValue(String s) {
                                            Log.d(AppName, "aftervideoCastSearch: " + s);
                                        }
                                    });
                        }
                    }, 5000);
                }
            });
        }
    }

    private final class MyCallback extends MediaRouter.Callback {
        /**
         * Skips null routes and the route whose id is "DEFAULT_ROUTE"; a route already listed by
         * id is not added again even when it changed, so the first RouteInfo seen is kept, and
         * each new route also becomes myRoute.
         */
        private void updateRoutes(String msg, MediaRouter.RouteInfo route) {
            if (route != null) {
                if(route.getId().equals("DEFAULT_ROUTE")){
                    return;
                }
                boolean add = true;
                for (int i = 0; i < routes.size(); i++) {
                    MediaRouter.RouteInfo r = routes.get(i);
                    if (r.getId().equals(route.getId())) {
                        add = false;
                        i = routes.size();
                    }
                }
                if (add == true) {
                    myRoute = route;
                    routes.add(route);
                    Log.d(AppName, "ROUTE: " + msg + ": " + route.getName());
                }
            }
        }

        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            updateRoutes("onRouteAdded", route);
        }

        @Override
        public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
            updateRoutes("onRouteChanged", route);
        }

        /**
         * Removal is ignored, so routes that vanish stay listed until the next search clears the
         * list.
         */
        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
        }
    }

    /**
     * Needs myRoute and router from an earlier search; the session events caused by selecting the
     * route arrive at sessionManagerListener.
     */
    private void cast() {
        Log.d(AppName, "VAI SELECIONAR A ROTA: " + myRoute.getName());
        router.selectRoute(myRoute);
    }

    /**
     * Registered in videoCastSelect and removed in onDestroy; only start failure, which sends
     * onCast(false), and start success, which stores the session and loads the stream, act, while
     * the other callbacks only log.
     */
    private final SessionManagerListener<Session> sessionManagerListener = new SessionManagerListener<Session>() {

        @Override
        public void onSessionEnded(Session session, int error) {
            Log.d(AppName, "PEDRO onSessionEnded: " + error);
        }

        @Override
        public void onSessionEnding(Session session) {
            Log.d(AppName, "PEDRO onSessionEnding");
        }

        @Override
        public void onSessionResumeFailed(Session session, int error) {
            Log.d(AppName, "PEDRO onSessionResumeFailed: " + error);
        }

        @Override
        public void onSessionResumed(Session session, boolean wasSuspended) {
            Log.d(AppName, "PEDRO onSessionResumed: " + wasSuspended);
        }

        @Override
        public void onSessionResuming(Session session, String sessionId) {
            Log.d(AppName, "PEDRO onSessionResuming: " + sessionId);
        }

        @Override
        public void onSessionStartFailed(Session session, int error) {
            Log.d(AppName, "PEDRO onSessionStartFailed: " + error);
            webView.evaluateJavascript("if(typeof window.onCast == \"function\"){window.onCast(false)}",
                    new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            Log.d(AppName, "onCast: " + s);
                        }
                    });
        }

        @Override
        public void onSessionStarted(Session session, String sessionId) {
            Log.d(AppName, "PEDRO onSessionStarted: " + sessionId);
            // The started session replaces whatever videoCastSelect read earlier, which may have
            // been null.
            mcastSession = sessionManager.getCurrentCastSession();
            startCastSession();
        }

        @Override
        public void onSessionStarting(Session session) {
            Log.d(AppName, "PEDRO onSessionStarting");
        }

        @Override
        public void onSessionSuspended(Session session, int reason) {
            Log.d(AppName, "PEDRO onSessionSuspended");
        }
    };

    /**
     * Loads myVideo on the receiver and tells the page through onCast whether casting began;
     * onCast(true) is sent as soon as the load is requested, not when the receiver confirms it.
     */
    private void startCastSession(){
        Log.d(AppName, "startCastSession Start");
        if (mcastSession == null) {
            Log.d(AppName, "------------------- CAST IS NULL ----------------");
            Log.d(AppName, "startCastSession");
            Log.d(AppName, "------------------- CAST IS NULL ----------------");
            Log.d(AppName, "Enviando onCast(false) para o webview");
            webView.evaluateJavascript("if(typeof window.onCast == \"function\"){window.onCast(false)}",
                    new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            Log.d(AppName, "onCast: " + s);
                        }
                    });
        } else {
            MediaLoadOptions mediaLoadOptions = new MediaLoadOptions.Builder().setAutoplay(true).setPlayPosition(0).build();
            mcastSession.getRemoteMediaClient().load(buildMediaInfo(myVideo), mediaLoadOptions);
            Log.d(AppName, "startCastSession End");
            Log.d(AppName, "Enviando onCast(true) para o webview");
            webView.evaluateJavascript("if(typeof window.onCast == \"function\"){window.onCast(true)}",
                    new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            Log.d(AppName, "onCast: " + s);
                        }
                    });
        }
    }
    /**
     * The content id is the stream URL and the title and subtitle come from myChannel and myPgm,
     * so those fields must be set before this runs; it is marked as a live HLS stream, matching
     * local playback.
     */
    private MediaInfo buildMediaInfo(String video) {
        MediaMetadata movieMetadata = new MediaMetadata (MediaMetadata.MEDIA_TYPE_MOVIE);
        movieMetadata.putString(MediaMetadata.KEY_TITLE, myChannel);
        movieMetadata.putString(MediaMetadata.KEY_SUBTITLE, myPgm);
        return new MediaInfo.Builder(video)
                .setContentType(MimeTypes.APPLICATION_M3U8)
                .setStreamType (MediaInfo.STREAM_TYPE_LIVE)
                .setMetadata (movieMetadata)
                .build();
    }

    /**
     * TV detection uses the UI mode only; a missing UiModeManager counts as not a TV.
     */
    private boolean isRunningOnTV(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return (uiModeManager != null) && (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION);
    }

    /**
     * Landscape hides the status and navigation bars; any other orientation shows them.
     */
    private void updateSystemBarsVisibility() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            windowInsetsController.hide(WindowInsetsCompat.Type.systemBars());
        } else {
            windowInsetsController.show(WindowInsetsCompat.Type.systemBars());
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-applied here so the bars follow a rotation handled without recreating the activity.
        updateSystemBarsVisibility();
        Log.d(AppName, "carlos <----- newConfig.keyboardHidden: " + newConfig.keyboardHidden);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only a video that is actually playing is remembered; a paused or stopped one stays
        // stopped after resume.
        if (player.isPlaying()) {
            Log.d(AppName, "onPause() -> Stop Video");
            isPlaying = true;
            // stop keeps the media item, so onResume can prepare and play it again without the
            // page calling videoPlay.
            player.stop();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-shows the player view and re-prepares the same media item, because stop released the
        // player's loading resources.
        if (isPlaying) {
            Log.d(AppName, "onResume() -> Start Video");
            isPlaying = false;
            playerView.setVisibility(View.VISIBLE);
            player.prepare();
            player.play();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Guarded because on a TV the session manager was never created.
        if (sessionManager != null) {
            sessionManager.removeSessionManagerListener(sessionManagerListener);
        }
        // After release the player cannot be used again.
        player.release();
    }

    public void onCreateAfter(){
        // Default resize mode until the page calls videoSize.
        mySize = AspectRatioFrameLayout.RESIZE_MODE_FIT;
    }

    public String get_MacAddress_FiberHome(){
        // Reads the "ro.boot.mac" system property through reflection on the hidden
        // android.os.SystemProperties.get, whose static method ignores the receiver passed to
        // invoke; any failure, such as the class or method missing, is logged and gives an empty
        // string.
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get",String.class);
            String result = (String) get.invoke(c,"ro.boot.mac");
            Log.d(AppName, "MAC: " + result);
            return result;
        } catch (Exception e) {
            Log.d(AppName, "MAC ERROR: " + e);
            return "";
        }
    }

    /**
     * Returns the hardware address of the first interface that is up, not loopback and has one, as
     * uppercase hex pairs joined by hyphens; %02X prints a negative byte as its unsigned value, so
     * bytes 0x0A and 0xFF give "0A-FF", and null comes back when no such interface exists or
     * enumeration throws.
     */
    public static String get_MacAddress_Infomir() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (nif.isUp() && !nif.isLoopback()) {
                    byte[] macBytes = nif.getHardwareAddress();
                    if (macBytes != null) {
                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < macBytes.length; i++)
                            sb.append(String.format("%02X%s", macBytes[i], (i < macBytes.length - 1) ? "-" : ""));
                        return sb.toString();
                    }
                }
            }
        } catch (Exception e) {
        }
        return null;
    }
}
