package bf.cis.mobile;

import android.view.KeyEvent;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Forwards camera / volume / media / enter shutter button presses to the JS layer.
 *
 * Bluetooth camera-shutter remotes and headset mic buttons are exposed by
 * Android as KEYCODE_CAMERA / KEYCODE_VOLUME_* / KEYCODE_MEDIA_* /
 * KEYCODE_HEADSETHOOK / KEYCODE_ENTER key events.
 *
 * The plugin is OFF by default. JS calls enable() when the app is ready to
 * receive shutter events and disable() when it should not. While disabled,
 * KeyEvents are not consumed — they propagate normally (so the user can
 * still change volume on their device).
 *
 * While enabled, matching key events are intercepted (not forwarded to the
 * WebView) and a "shutter" event is emitted.
 */
@CapacitorPlugin(name = "ShutterKeys")
public class ShutterKeysPlugin extends Plugin {
    /**
     * Volatile so a change made by enable() or disable() on another thread is seen by handleKey()
     * without locking.
     */
    private static volatile boolean enabled = false;
    private static ShutterKeysPlugin instance;

    @Override
    public void load() {
        instance = this;
    }

    @PluginMethod
    public void enable(PluginCall call) {
        enabled = true;
        call.resolve();
    }

    @PluginMethod
    public void disable(PluginCall call) {
        enabled = false;
        call.resolve();
    }

    /**
     * Called from MainActivity.dispatchKeyEvent. Returns true if the event
     * was handled (so the activity stops forwarding to super).
     */
    static boolean handleKey(KeyEvent event) {
        // Copy to a local so the null check and notifyListeners() use the same reference.
        ShutterKeysPlugin p = instance;
        if (!enabled || p == null) return false;
        if (!isShutterKey(event.getKeyCode())) return false;

        // Only emit on ACTION_DOWN with no repeat — that's a single click.
        // Long-press synthesizes repeated ACTION_DOWN events; ignore the repeats.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            JSObject payload = new JSObject();
            // keyCodeToString yields names such as "KEYCODE_CAMERA", which the JS side receives in
            // the key field.
            payload.put("key", KeyEvent.keyCodeToString(event.getKeyCode()));
            p.notifyListeners("shutter", payload);
        }
        // Consumed on ACTION_UP and on repeats too, so no part of a matching press reaches the
        // WebView.
        return true;
    }

    private static boolean isShutterKey(int keyCode) {
        // Includes the volume keys, so while enabled they no longer change device volume.
        return keyCode == KeyEvent.KEYCODE_CAMERA
            || keyCode == KeyEvent.KEYCODE_ENTER
            || keyCode == KeyEvent.KEYCODE_HEADSETHOOK
            || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
            || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY
            || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
            || keyCode == KeyEvent.KEYCODE_DPAD_CENTER
            || keyCode == KeyEvent.KEYCODE_VOLUME_UP
            || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN;
    }
}
