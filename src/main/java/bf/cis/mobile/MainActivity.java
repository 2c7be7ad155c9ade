package bf.cis.mobile;

import com.getcapacitor.BridgeActivity;

/**
 * All behavior is inherited from Capacitor's BridgeActivity; the body is empty.
 */
public class MainActivity extends BridgeActivity {}
