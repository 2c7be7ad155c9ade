/*
 * Robolectric tests for MainActivity that start it over a shadow WebView and drive the ShutterKeys
 * plugin through the bridge's JavaScript interface, as the web layer would. Plugin calls are
 * posted as JSON messages, and each answer is read back as the last JavaScript the WebView
 * evaluated. Key presses go through the activity's dispatchKeyEvent. Every helper idles the
 * loopers afterwards, so queued work runs before anything is asserted. The WebView package must be
 * set before the activity is built.
 */
package bf.cis.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowServiceWorkerController.class)
public class MainActivityTest {
    /** Host stand-in: Robolectric has no ServiceWorkerController; this one does nothing. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /**
     * Keys that must be consumed while the plugin is enabled, each sending one shutter event named
     * by KeyEvent.keyCodeToString.
     */
    private static final int[] SHUTTER_KEYS = {
        KeyEvent.KEYCODE_CAMERA, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_HEADSETHOOK,
        KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_NUMPAD_ENTER,
        KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN
    };
    /**
     * Evaluated after the first press of a key, so any later event would replace it as the last
     * evaluated script; finding it still last proves nothing was sent.
     */
    private static final String MARK = "/* no event after this */";

    private MainActivity activity;
    private WebView webView;

    @Before
    public void start() {
        // Host stand-in: Robolectric has no WebView package; the bridge checks its version.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "131.0.6778.200";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // setup() takes the activity through create, start and resume, so the bridge and its
        // WebView exist for the next line.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
    }

    @Test
    public void startsTheBridgeOnLocalhost() {
        // The bridge's first page load must target this origin.
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void enabledShutterKeysAreConsumedAndEachPressSendsOneEvent() {
        // The callbackId equals the method name, so the answer ends with that name and success
        // true.
        assertTrue(call("enable", "{}").endsWith("\"enable\",\"success\":true})"));
        // Without a registered shutter listener, presses would send no events to check.
        call("addListener", "{\"eventName\":\"shutter\"}");
        for (int code : SHUTTER_KEYS) {
            assertTrue(press(code, KeyEvent.ACTION_DOWN, 0));
            assertTrue(lastJavascript().endsWith("\"data\":{\"key\":\"" + KeyEvent.keyCodeToString(code) + "\"}})"));
            webView.evaluateJavascript(MARK, null);
            // A repeat count of 1 is an auto-repeat; it and the key-up must be consumed but send
            // nothing.
            assertTrue(press(code, KeyEvent.ACTION_DOWN, 1));
            assertTrue(press(code, KeyEvent.ACTION_UP, 0));
            assertEquals(MARK, lastJavascript());
        }
        // A key outside SHUTTER_KEYS is not consumed, and no event is sent for it.
        assertFalse(press(KeyEvent.KEYCODE_A, KeyEvent.ACTION_DOWN, 0));
        assertEquals(MARK, lastJavascript());
    }

    @Test
    public void disabledShutterKeysPassAndSendNothing() {
        call("enable", "{}");
        call("addListener", "{\"eventName\":\"shutter\"}");
        assertTrue(call("disable", "{}").endsWith("\"disable\",\"success\":true})"));
        for (int code : SHUTTER_KEYS) {
            assertFalse(press(code, KeyEvent.ACTION_DOWN, 0));
        }
        // The disable answer stays the last evaluated script, so no press sent an event.
        assertTrue(lastJavascript().endsWith("\"disable\",\"success\":true})"));
    }

    /** Posts a call as the web layer does; returns the JavaScript that the answer was evaluated as. */
    private String call(String methodName, String options) {
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
            "{\"type\":\"message\",\"callbackId\":\"" + methodName + "\",\"pluginId\":\"ShutterKeys\",\"methodName\":\""
                + methodName + "\",\"options\":" + options + "}");
        // The plugin's answer is evaluated on a looper, so it is only readable after idling.
        idle();
        return lastJavascript();
    }

    private String lastJavascript() {
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    private boolean press(int code, int action, int repeat) {
        // Down time and event time are both 0; only action, key code and repeat count matter here.
        boolean consumed = activity.dispatchKeyEvent(new KeyEvent(0, 0, action, code, repeat));
        idle();
        return consumed;
    }

    private static void idle() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        // The main looper is idled again at the end, so work that the other loopers posted to it
        // also runs.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
