/*
 * JUnit tests under Robolectric, each on a new Hosts and manager. The first tests follow a job
 * through plugin, manager, service and Node runtime: start, stop, status, Node's native calls and
 * BLE. The later ones check the rules those steps rely on: recovery of a silent Node, back-off
 * after failed starts, stale confirmations, battery reading and BLE error messages. replies
 * collects answers to Node's nativeCall in the order they arrive.
 */
package ru.rallavo.olinkcontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.BatteryManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import nodejs.NodeRuntime;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;

/** A test a job through the plugin, the manager, the service and the stand-ins; then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class OlinkTest {
    private final Hosts hosts = new Hosts();
    private final List<JSONObject> replies = new ArrayList<>();

    public OlinkTest() throws Exception {}

    private String state() { return hosts.status().optString("state"); }
    private String error() { return hosts.status().optString("error"); }
    private int watchdog(String name) { return hosts.status().optJSONObject("watchdog").optInt(name); }

    private String notificationText() {
        // Id 1 matches the service's NOTIFICATION_ID.
        Notification notification = shadowOf(hosts.app.getSystemService(NotificationManager.class)).getNotification(1);
        return shadowOf(notification).getContentText().toString();
    }

    @Test
    public void startRunsTheBackendAndPollingKeepsItRunning() throws Exception {
        Notification notification = shadowOf(hosts.start()).getLastForegroundNotification();
        assertEquals("Olink Control", shadowOf(notification).getContentTitle());
        assertEquals(R.drawable.ic_olink_service, notification.getSmallIcon().getResId());
        // 60 s spans several 15 s polls, each of which must keep the state "running".
        Hosts.idle(60_000);
        assertEquals("running", state());
        assertTrue(hosts.status().getBoolean("nodeAvailable"));
        assertEquals("Работает", notificationText());
    }

    @Test
    public void stopEndsStoppedAndFailsPendingBleCalls() throws Exception {
        OlinkBackgroundService service = hosts.start();
        hosts.device();
        // A scan lasts 10 s by default, so it is still pending when stop arrives, and stop fails
        // it.
        PluginCall scan = hosts.call("ble", Hosts.ble("scan"));
        hosts.call("stop", null);
        assertEquals("stopped", state());
        assertFalse(hosts.status().getBoolean("enabled"));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals("Фоновая служба остановлена", scan.getError());
    }

    @Test
    public void getStatusProbesAndReturnsTheSnapshot() throws Exception {
        hosts.start();
        JSObject status = hosts.call("getStatus", null).getResult();
        assertEquals("running", status.getString("state"));
        // getStatus sends a probe whose request id stays pending until Node answers.
        assertFalse(status.getJSONObject("watchdog").isNull("pendingRequestId"));
        hosts.node().sendStatus();
        Hosts.idle(0);
        // Once Node answers, the status event carries Node's own lifecycle.
        assertTrue(hosts.lastEvent().contains("\"node\":{\"lifecycle\":\"running\"}"));
    }

    @Test
    public void silentNodeIsRecoveredAndCounted() throws Exception {
        hosts.start();
        hosts.node().setSilent(true);
        // 25 s = 15 s poll + 10 s probe timeout, so the first probe has just gone unanswered.
        Hosts.idle(25_000);
        assertEquals("recovering", state());
        assertEquals(1, watchdog("timeoutCount"));
        assertTrue(notificationText().startsWith("Восстановление: Нет ответа"));
        hosts.node().setSilent(false);
        // The next 15 s poll is answered, which completes the recovery.
        Hosts.idle(15_000);
        assertEquals("running", state());
        assertEquals(1, watchdog("recoveryCount"));
    }

    @Test
    public void phoneInfoAnswersNodeWhileEnabled() throws Exception {
        hosts.start();
        // Answered while enabled; the same call after stop fails, and replies keeps them in that
        // order.
        hosts.node().nativeCall(new JSObject().put("action", "phoneInfo"), replies::add);
        hosts.call("stop", null);
        hosts.node().nativeCall(new JSObject().put("action", "phoneInfo"), replies::add);
        Hosts.idle(0);
        assertEquals("android", replies.get(0).getJSONObject("result").getString("platform"));
        assertEquals("Фоновая служба остановлена", replies.get(1).getString("error"));
    }

    @Test
    public void bleForNode() throws Exception {
        hosts.start();
        hosts.device();
        // Each call gets 1 s, and the scan's 1000 ms timeout ends within its slot. "read" is not a
        // BLE action, so the fifth reply is an error.
        for (JSObject call : new JSObject[] {Hosts.ble("scan").put("timeoutMs", 1000), Hosts.ble("connect"),
                Hosts.ble("subscribe", null), Hosts.ble("write", "0a0b"), Hosts.ble("read")}) {
            hosts.node().nativeCall(call, replies::add);
            Hosts.idle(1000);
        }
        assertEquals(Hosts.ADDRESS, replies.get(0).getJSONObject("result").getJSONArray("devices").getJSONObject(0).get("address"));
        assertEquals(Hosts.SERVICE.toString(), replies.get(1).getJSONObject("result").getJSONArray("services").get(0));
        assertTrue(replies.get(2).has("result") && replies.get(3).has("result") && replies.get(4).has("error"));
        // "0a0b" reached the device as {10, 11}.
        assertArrayEquals(new byte[] {10, 11}, shadowOf(hosts.gatt).getLatestWrittenBytes());
        hosts.notifyValue(new byte[] {1, 2});
        // A notification for Node's subscription goes to Node, not to the web UI.
        assertEquals("0102", hosts.node().bleEvents().get(0).getString("value"));
    }

    @Test
    public void bleForTheWebUi() throws Exception {
        // BLE for the web UI works without the service having been started.
        hosts.device();
        assertEquals(Hosts.ADDRESS, hosts.call("ble", Hosts.ble("connect")).getResult().getString("address"));
        hosts.call("ble", Hosts.ble("subscribe", null));
        hosts.notifyValue(new byte[] {7, 8});
        assertTrue(hosts.lastEvent().contains("\"value\":\"0708\""));
        assertTrue(hosts.call("ble", Hosts.ble("disconnect")).getResult().has("address"));
        assertTrue(hosts.lastEvent().contains("0708")); // a requested disconnect is no event
        hosts.call("ble", Hosts.ble("connect"));
        // A drop nobody requested sends "disconnected" and removes the device, so the later write
        // fails.
        shadowOf(hosts.gatt).notifyDisconnection(Hosts.ADDRESS);
        Hosts.idle(0);
        assertTrue(hosts.lastEvent().contains("\"type\":\"disconnected\""));
        assertEquals("Устройство не подключено: " + Hosts.ADDRESS, hosts.call("ble", Hosts.ble("write", "00")).getError());
    }

    @Test
    public void androidStopsAndRestartsTheService() throws Exception {
        hosts.start();
        NodeRuntime node = hosts.node();
        Hosts.idle(10_000);
        // A probe is in flight when Android destroys the service.
        hosts.manager().requestStatus();
        hosts.service.destroy();
        Hosts.idle(0);
        assertEquals("Android остановил фоновую службу", error());
        // The probe's reply came after the service was gone: it confirms nothing.
        assertEquals(10_000, watchdog("confirmedAgeMs"));
        // Android recreating the service resumes running with the same Node runtime, not a new
        // one.
        Robolectric.buildService(OlinkBackgroundService.class).create().startCommand(0, 2);
        Hosts.idle(0);
        assertEquals("running", state());
        assertSame(node, hosts.node());
        node.exit("сбой");
        hosts.call("stop", null); // an exited Node gets no stop command
        assertEquals("stopped", state());
    }

    @Test
    public void serviceStartsOnlyWhenEnabledAndInTheForeground() throws Exception {
        // With the manager disabled, a service that Android starts stops itself.
        hosts.manager().stop();
        ServiceController<OlinkBackgroundService> service = Robolectric.buildService(OlinkBackgroundService.class).create();
        assertTrue(shadowOf(service.startCommand(0, 1).get()).isStoppedBySelf());
        hosts.manager().start();
        service = Robolectric.buildService(OlinkBackgroundService.class).create();
        // A startForeground failure reaches the manager as the error.
        shadowOf(service.get()).setThrowInStartForeground(new IllegalStateException("Нет разрешения"));
        service.startCommand(0, 1);
        assertEquals("Нет разрешения", error());
    }

    @Test
    public void failedStartsBackOff() throws Exception {
        hosts.start();
        hosts.node().setLifecycle("error", "Сбой");
        Hosts.idle(30_000); // two probes report the error, and two starts fail
        assertEquals("Сбой", error());
        hosts.node().setLifecycle("stopped", null);
        Hosts.idle(15_000);
        assertEquals("recovering", state()); // the second failure waits 30 s
        Hosts.idle(15_000);
        assertEquals("running", state());
    }

    @Test
    public void lateTimerProbesAgainAndOldConfirmationIsStale() throws Exception {
        hosts.start();
        hosts.node().setSilent(true);
        Hosts.idle(15_000);
        hosts.node().setSilent(false);
        // The clock moves 31 s without running the looper: the last confirmation is too old, so
        // Node counts as unavailable while the state still reads "running". The late timer then
        // probes again, confirms, and counts no timeout.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        assertEquals("running", state());
        assertFalse(hosts.status().getBoolean("nodeAvailable"));
        Hosts.idle(0);
        assertTrue(hosts.status().getBoolean("nodeAvailable"));
        assertEquals(0, watchdog("timeoutCount"));
    }

    @Test
    public void unansweredStopIsAnError() throws Exception {
        hosts.start();
        hosts.node().setSilent(true);
        hosts.call("stop", null);
        // 15 s passes with no reply to the stop command.
        Hosts.idle(15_000);
        assertEquals("Нет ответа от Node.js при остановке", error());
    }

    private Object charging(int level, int status, int plugged) throws Exception {
        // Scale 50, so level 45 reads as 90 % and level 50 as 100 %.
        hosts.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
        JSONObject battery = PhoneInfo.read(hosts.app).getJSONObject("battery");
        return battery.get("level") + " " + battery.get("charging");
    }

    @Test
    public void batteryRules() throws Exception {
        assertEquals("90 true", charging(45, BatteryManager.BATTERY_STATUS_CHARGING, 0));
        // An unknown status gives null for both fields, even when plugged in.
        assertEquals("null null", charging(60, BatteryManager.BATTERY_STATUS_UNKNOWN, 1));
        assertEquals("100 false", charging(50, BatteryManager.BATTERY_STATUS_FULL, 0));
        assertEquals("100 true", charging(50, BatteryManager.BATTERY_STATUS_FULL, 1));
        // Full with plugged -1 leaves charging null.
        assertEquals("100 null", charging(50, BatteryManager.BATTERY_STATUS_FULL, -1));
    }

    private String bleError(JSObject data) throws Exception { return hosts.call("ble", data).getError(); }

    @Test
    public void bleErrors() throws Exception {
        // Before device() the adapter is disabled.
        assertEquals("Bluetooth недоступен или выключен", bleError(Hosts.ble("connect")));
        hosts.device();
        assertEquals("Неизвестное действие BLE: read", bleError(Hosts.ble("read")));
        hosts.call("ble", Hosts.ble("connect"));
        assertTrue(bleError(Hosts.ble("write", "zz")).startsWith("Неверный запрос BLE"));
        assertTrue(bleError(Hosts.ble("write", "00").put("service", "0000ffe9-0000-1000-8000-00805f9b34fb")).startsWith("Сервис не найден"));
        // Makes the write fail to start, so check throws GATT_FAILED.
        shadowOf(hosts.gatt).setWriteCharacteristicResult(1);
        assertEquals("Операция GATT не выполнена", bleError(Hosts.ble("write", "00")));
        JSObject other = new JSObject().put("action", "connect").put("address", "AA:BB:CC:DD:EE:FF");
        BluetoothDevice device = hosts.app.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice("AA:BB:CC:DD:EE:FF");
        // connectGatt throws SecurityException, which becomes the permission message.
        shadowOf(device).setShouldThrowSecurityExceptions(true);
        assertEquals("Нет разрешения Bluetooth", bleError(other));
        shadowOf(device).setShouldThrowSecurityExceptions(false);
        PluginCall connect = hosts.call("ble", other);
        // Status 133 with state 0 (disconnected) closes the device and fails its pending connect.
        shadowOf(device).simulateGattConnectionChange(133, 0);
        Hosts.idle(0);
        assertEquals("Ошибка GATT: 133", connect.getError());
    }
}
