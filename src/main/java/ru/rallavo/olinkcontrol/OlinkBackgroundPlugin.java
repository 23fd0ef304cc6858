/*
 * Hands the web UI's four plugin methods to the shared OlinkNodeManager. load fetches the manager
 * and registers two listeners that forward manager status as "status" and BLE events as
 * "bleEvent". handleOnDestroy removes the same two listeners. Each method posts its work to the
 * main looper and resolves the call there. start, stop and getStatus resolve with the snapshot
 * taken after their action.
 */
package ru.rallavo.olinkcontrol;

import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/** The web UI's entry to the background service and BLE. */
@CapacitorPlugin(name = "OlinkBackground")
public class OlinkBackgroundPlugin extends Plugin {
    /** The manager's state belongs to the main looper, so every call is handed there. */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept in fields so that handleOnDestroy hands the remove methods the very objects that load
     * registered.
     */
    private final OlinkNodeManager.Listener statusListener = status -> notifyListeners("status", status);
    private final OlinkNodeManager.BleListener bleListener = event -> notifyListeners("bleEvent", event);
    private OlinkNodeManager manager;

    @Override
    public void load() {
        manager = OlinkNodeManager.get(getContext());
        manager.addListener(statusListener);
        manager.addBleListener(bleListener);
    }

    @Override
    protected void handleOnDestroy() {
        manager.removeListener(statusListener);
        manager.removeBleListener(bleListener);
    }

    @PluginMethod
    public void start(PluginCall call) {
        handler.post(() -> { manager.start(); call.resolve(manager.snapshot()); });
    }

    @PluginMethod
    public void stop(PluginCall call) {
        handler.post(() -> { manager.stop(); call.resolve(manager.snapshot()); });
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        handler.post(() -> { manager.requestStatus(); call.resolve(manager.snapshot()); });
    }

    @PluginMethod
    public void ble(PluginCall call) {
        // Results and failures go back on the call; notifications from subscriptions go to
        // bleListener, so the web UI receives them as "bleEvent".
        handler.post(() -> manager.ble().call(call.getData(), call::resolve, call::reject, bleListener::onBleEvent));
    }
}
