/*
 * Builds the app's surroundings under Robolectric for the tests. The constructor clears the
 * manager's static instance by reflection, so each Hosts works on a new manager, and it loads the
 * plugin with a listener that records every event it sends. call invokes a plugin method by name
 * and then runs the main looper, so posted work has resolved the call. start goes through the
 * plugin and then runs the service from the Intent the app started. device sets up an adapter, a
 * scan result and a GATT that connects when asked, for the BLE paths.
 */
package ru.rallavo.olinkcontrol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import nodejs.NodeRuntime;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Plays the app's hosts under Robolectric: Capacitor's bridge, Android's service start, a BLE device. */
final class Hosts {
    static final String ADDRESS = "00:11:22:33:44:55";
    static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    final Application app = RuntimeEnvironment.getApplication();
    final OlinkBackgroundPlugin plugin = new OlinkBackgroundPlugin();
    /** What the plugin sent to the web UI, as "eventName data". */
    final List<String> events = new ArrayList<>();
    ServiceController<OlinkBackgroundService> service;
    BluetoothGatt gatt;
    BluetoothGattCharacteristic characteristic;

    /** A fresh manager, and the plugin loaded as Capacitor loads it. */
    Hosts() throws Exception {
        // get() returns the existing static instance while one is set; clearing it gives this
        // Hosts a new manager.
        java.lang.reflect.Field instance = OlinkNodeManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        plugin.setContext(app);
        plugin.setListener((name, data) -> events.add(name + " " + data));
        plugin.load();
    }

    OlinkNodeManager manager() { return OlinkNodeManager.get(app); }
    JSObject status() { return manager().snapshot(); }
    NodeRuntime node() { return NodeRuntime.latest(); }
    String lastEvent() { return events.get(events.size() - 1); }

    /** Calls a plugin method as the web UI does; the main looper then runs what is due. */
    PluginCall call(String method, JSObject data) throws Exception {
        PluginCall call = new PluginCall(data);
        OlinkBackgroundPlugin.class.getMethod(method, PluginCall.class).invoke(plugin, call);
        // The plugin posts its work to the main looper; running it here lets the caller read the
        // call's result directly.
        idle(0);
        return call;
    }

    /** Starts from the web UI; Android runs the service that the manager asks for. */
    OlinkBackgroundService start() throws Exception {
        call("start", null);
        // The service exists only after this: it is built from the Intent the app asked Android to
        // start.
        service = Robolectric.buildService(OlinkBackgroundService.class, shadowOf(app).getNextStartedService());
        service.create().startCommand(0, 1);
        idle(0);
        return service.get();
    }

    /** The device's part: a device that scans find, with one writable, notifying characteristic. */
    void device() {
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        // The device that scans report, with RSSI -50.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
        BluetoothGattService service = new BluetoothGattService(SERVICE, 0);
        // The characteristic reuses the service UUID, which is why ble(action, value) puts SERVICE
        // under both keys.
        characteristic = new BluetoothGattCharacteristic(SERVICE, BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
        // Descriptor with the Client Characteristic Configuration UUID, so that subscribe finds
        // it.
        characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
        service.addCharacteristic(characteristic);
        // Runs when connectGatt is called; it keeps the GATT so tests can later drive its
        // callbacks.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            this.gatt = gatt;
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).allowCharacteristicNotification(characteristic);
            shadowOf(gatt).notifyConnection(ADDRESS);
        });
    }

    void notifyValue(byte[] value) {
        // Calls the callback directly; the controller posts its handling to the main looper, hence
        // idle(0).
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, value);
        idle(0);
    }

    static JSObject ble(String action) { return new JSObject().put("action", action).put("address", ADDRESS); }

    static JSObject ble(String action, String value) {
        // value may be null; subscribe never reads it.
        return ble(action).put("service", SERVICE.toString()).put("characteristic", SERVICE.toString()).put("value", value);
    }

    /**
     * Advances the main looper's clock by ms and runs every task due by then, such as scan
     * timeouts and watchdog timers.
     */
    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }
}
