/*
 * Splits each input line into words, with quoted text as one word, and runs it as a lifecycle or
 * page command. Any other line becomes a reflective call, on Bridge first and then on the
 * activity. After each line the main looper is drained and any started activity is printed. The
 * PageWebView shadow echoes every script and URL the app sends the page, so the output is a
 * transcript of both sides. Declared decoders and a random ANDROID_ID make the device look like a
 * real one to the player and the app.
 */
package com.example.teste123;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.Surface;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowWebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Stand-in for the web portal that the WebView loads (under Robolectric no JavaScript runs): the start
// command runs this. It starts MainActivity and reads the page's calls from standard input, one a line,
// a method of the "Bridge" object (or of MainActivity) and its arguments, or: back, pause, resume,
// land, port, wait N (N ms pass), answer VALUE (the page's answer to the last script), go URL (the page
// follows a link to URL), recreate (the system recreates the activity from its saved state).
// It prints the log, each value returned, each script sent to the page and each URL loaded.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageStandIn.PageWebView.class)
public class PageStandIn {

    /**
     * Replaces the WebView shadow for this class only. Each method prints, then keeps the stock
     * behaviour, so getLastEvaluatedJavascript, its callback and getLastLoadedUrl still work.
     */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            System.out.println("page <- " + script);
            super.evaluateJavascript(script, callback);
        }

        @Implementation
        protected void loadUrl(String url) {
            System.out.println("page loads " + url);
            super.loadUrl(url);
        }
    }

    @Test
    public void run() throws Exception {
        // Robolectric's log goes to standard output, interleaved with the rest of the transcript.
        ShadowLog.stream = System.out;
        // a device has an ANDROID_ID; Robolectric's has none
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, Long.toHexString(new Random().nextLong()));
        // Declared before the activity starts, so the player it creates can find these decoders.
        declareDecoders();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        WebView webView = activity.findViewById(R.id.webview);
        Object bridge = shadowOf(webView).getJavascriptInterface("Bridge");
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = input.readLine()) != null; ) {
            List<String> words = new ArrayList<>();
            // Quoted text becomes one word without its quotes: the line videoCastPlay "Canal 2" x
            // 0 gives four words, and "" gives one empty word.
            Matcher word = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line);
            while (word.find()) {
                words.add(word.group(1) != null ? word.group(1) : word.group(2));
            }
            // Blank lines are skipped without being echoed.
            if (words.isEmpty()) {
                continue;
            }
            System.out.println("> " + line);
            try {
                switch (words.get(0)) {
                    case "back": activity.getOnBackPressedDispatcher().onBackPressed(); break;
                    // Pause also stops the activity, and resume also restarts it, as when the app
                    // leaves the screen and comes back.
                    case "pause": controller.pause().stop(); break;
                    case "resume": controller.restart().resume(); break;
                    case "land": case "port": RuntimeEnvironment.setQualifiers("+" + words.get(0)); controller.configurationChange(); break;
                    // A missing or malformed number throws, and the line is printed as an error.
                    case "wait": pass(Long.parseLong(words.get(1))); break;
                    // Answers the last script's callback. If that script was sent without a
                    // callback, the call throws and the error is printed.
                    case "answer": shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue(words.get(1)); break;
                    case "go":
                        // Mirrors the WebView: the client may take the link, and only if it
                        // declines does the page load it.
                        if (!shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request(words.get(1)))) {
                            webView.loadUrl(words.get(1));
                        }
                        break;
                    case "recreate":
                        // The old activity, WebView and Bridge are dropped, so later lines go to
                        // the new ones.
                        activity = controller.recreate().get();
                        webView = activity.findViewById(R.id.webview);
                        bridge = shadowOf(webView).getJavascriptInterface("Bridge");
                        break;
                    default: call(words, bridge, activity);
                }
                // Runs the work the command queued, so its scripts and loads print under its
                // echoed line.
                shadowOf(Looper.getMainLooper()).idle();
            } catch (InvocationTargetException e) {
                // Reflection wraps what the called method threw; printing the cause shows the
                // app's own exception.
                System.out.println("error: " + e.getCause());
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
            // Each check takes one intent off the queue, so if a line starts two activities, the
            // second prints after the next line.
            Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
            if (started != null) {
                System.out.println("started " + started);
            }
        }
    }

    // what the WebView hands its client when the page loads url
    static WebResourceRequest request(String url) {
        // Only the URL varies: a main-frame GET that is not a redirect, has no gesture and carries
        // no headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    // a device has decoders for H.264 video and AAC audio; Robolectric's has none
    static void declareDecoders() {
        CodecProfileLevel avc = new CodecProfileLevel();
        avc.profile = CodecProfileLevel.AVCProfileBaseline;
        avc.level = CodecProfileLevel.AVCLevel4;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.decoder")
                .setCapabilities(CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                        .setProfileLevels(new CodecProfileLevel[] {avc})
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build()).build());
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("aac.decoder")
                .setCapabilities(CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2)).build()).build());
        // The video decoder copies its input to its output unchanged. Input and output buffers are
        // 1 << 16 = 65536 bytes each.
        ShadowMediaCodec.addDecoder("avc.decoder", new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16, (in, out) -> out.put(in)));
        ShadowMediaCodec.addDecoder("aac.decoder", new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16, new ShadowMediaCodec.CodecConfig.Codec() {
            private int channels;

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                // Read when the decoder is configured, from a format that must carry a channel
                // count; process relies on it.
                channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            }

            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                // an AAC frame decodes to 1024 samples a channel, of 16 bits: silence will do
                in.position(in.limit());
                // With two channels this writes 1024 * 2 * 2 = 4096 zero bytes per frame.
                out.put(new byte[1024 * 2 * channels]);
            }
        }));
    }

    // the player loads on threads of its own in real time, and its clock is Robolectric's: both pass
    static void pass(long milliseconds) throws InterruptedException {
        // Real time and looper time advance together in 10 ms steps, so 1000 runs 100 steps. Other
        // values round up: 25 runs three steps, 30 ms in all.
        for (long passed = 0; passed < milliseconds; passed += 10) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
    }

    private static void call(List<String> words, Object... targets) throws Exception {
        // Targets are tried in order, so a Bridge method hides an activity method with the same
        // name and argument count.
        for (Object target : targets) {
            for (Method method : target.getClass().getMethods()) {
                // Matching uses only the name and the argument count, over public methods
                // including inherited ones. Among overloads with the same count, whichever
                // getMethods lists first wins, and that order is not fixed.
                if (method.getName().equals(words.get(0)) && method.getParameterCount() == words.size() - 1) {
                    Object[] args = new Object[words.size() - 1];
                    for (int i = 0; i < args.length; i++) {
                        Class<?> type = method.getParameterTypes()[i];
                        String value = words.get(i + 1);
                        // Only int, long and boolean parameters are converted; any other type gets
                        // the string. A bad number throws NumberFormatException, while
                        // Boolean.valueOf gives false for anything but "true", ignoring case.
                        args[i] = type == int.class ? Integer.valueOf(value) : type == long.class ? Long.valueOf(value)
                                : type == boolean.class ? Boolean.valueOf(value) : value;
                    }
                    Object result = method.invoke(target, args);
                    if (method.getReturnType() != void.class) {
                        // A null result prints as "= null".
                        System.out.println("= " + result);
                    }
                    return;
                }
            }
        }
        // Reached only when neither target has a match.
        System.out.println("no such call: " + words.get(0) + " with " + (words.size() - 1) + " arguments");
    }
}
