package bf.cis.mobile;

import android.os.Bundle;
import android.view.KeyEvent;

import com.getcapacitor.BridgeActivity;

/**
 * Capacitor's BridgeActivity with the app's ShutterKeys plug-in registered; each key event is
 * offered to ShutterKeysPlugin first, and the ones it does not consume go on to BridgeActivity.
 */
public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(ShutterKeysPlugin.class);
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return ShutterKeysPlugin.handleKey(event) || super.dispatchKeyEvent(event);
    }
}
