package ru.rallavo.olinkcontrol;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the app as the web UI, Android, a BLE device and the Node backend use it, under
 * Robolectric. Not in the default test run: mvn -B test -Dtest=OlinkExample
 */
@RunWith(RobolectricTestRunner.class)
public class OlinkExample {
    @Test
    public void run() throws Exception {
        Hosts hosts = new Hosts();
        hosts.start();
        JSObject status = hosts.call("getStatus", null).getResult();
        System.out.println("status: " + status.getString("state") + ", nodeAvailable " + status.getBoolean("nodeAvailable"));
        hosts.node().nativeCall(new JSObject().put("action", "phoneInfo"), reply -> System.out.println("phoneInfo: " + reply));
        Hosts.idle(0);
        hosts.device();
        PluginCall scan = hosts.call("ble", Hosts.ble("scan").put("timeoutMs", 2000));
        Hosts.idle(2000);
        System.out.println("BLE scan from the web UI: " + scan.getResult());
        hosts.node().nativeCall(Hosts.ble("connect"), reply -> System.out.println("BLE connect from Node: " + reply));
        Hosts.idle(0);
        hosts.call("stop", null);
        System.out.println("after stop: " + hosts.status().getString("state"));
    }
}
