/*
 * Carries out BLE requests for both callers, by the "action" field. Scans collect results by
 * address until their timeout and then resolve with the list. Each connection is a Device that
 * keeps at most one GATT operation in flight and queues the rest. GATT callbacks are posted to the
 * main handler, where they complete the current operation and start the next one. Every failure
 * reaches the caller as a message string. reset ends all scans and connections.
 */
package ru.rallavo.olinkcontrol;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import com.getcapacitor.JSObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** Bluetooth LE for the backend's native calls and the web UI; used on the main thread. */
final class OlinkBleController {
    /**
     * Standard Client Characteristic Configuration descriptor; writing ENABLE_NOTIFICATION_VALUE
     * to it turns notifications on at the device.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final String GATT_FAILED = "Операция GATT не выполнена";

    private final Context context;
    private final OlinkNodeManager.BleListener listener;
    /** GATT callbacks arrive on binder threads and are handed to the main thread. */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by address. An entry exists from the connect request on, before the link is up, so a
     * second connect or a write for that address joins the same queue; only close removes it.
     */
    private final Map<String, Device> devices = new HashMap<>();
    /**
     * Scans still running; removal from this set is what lets Scan.end act only once.
     */
    private final Set<Scan> scans = new HashSet<>();

    OlinkBleController(Context context, OlinkNodeManager.BleListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Any RuntimeException thrown while dispatching, such as Bluetooth being off, a malformed UUID
     * or a missing permission, is turned by message() into a failure instead of escaping to the
     * caller.
     */
    void call(JSONObject data, Consumer<JSObject> result, Consumer<String> failure, Consumer<JSObject> notification) {
        String action = data.optString("action"), address = data.optString("address");
        try {
            switch (action) {
                case "scan": {
                    BluetoothLeScanner scanner = adapter().getBluetoothLeScanner();
                    // start is null: scans never go through a Device queue.
                    Scan scan = new Scan(scanner, new Op(result, failure, null));
                    String service = data.optString("service");
                    // An empty service field scans without a filter; a malformed UUID throws
                    // IllegalArgumentException, which is reported as "Неверный запрос BLE: …".
                    scanner.startScan(service.isEmpty() ? null : List.of(new ScanFilter.Builder()
                            .setServiceUuid(ParcelUuid.fromString(service)).build()), new ScanSettings.Builder().build(), scan);
                    // Added only after startScan returns, so a scan that threw never enters the
                    // set.
                    scans.add(scan);
                    // The Scan is also the timeout Runnable; by default it runs after 10 000 ms
                    // and resolves with what it found.
                    handler.postDelayed(scan, data.optLong("timeoutMs", 10_000L));
                    break;
                }
                case "connect": {
                    Device known = devices.get(address);
                    // A repeated connect reuses the open GATT and, through the queue, rediscovers
                    // services, so it also resolves with the service list.
                    if (known != null) {
                        known.enqueue(result, failure, () -> check(known.gatt.discoverServices()));
                        break;
                    }
                    // The connect operation is current from the start and completes on service
                    // discovery; operations enqueued meanwhile wait behind it.
                    Device device = new Device(address, new Op(result, failure, null));
                    device.gatt = adapter().getRemoteDevice(address)
                            .connectGatt(context, false, device, BluetoothDevice.TRANSPORT_LE);
                    // Callbacks are posted to the main handler and run after this call returns, so
                    // they find the entry; if connectGatt throws, no entry is left.
                    devices.put(address, device);
                    break;
                }
                case "write":
                case "subscribe": {
                    Device device = connected(address);
                    // The characteristic is looked up only when the operation starts, after
                    // discovery, because the service list is empty before it.
                    device.enqueue(result, failure, () -> {
                        BluetoothGattCharacteristic characteristic = device.characteristic(data);
                        if (action.equals("write")) {
                            // bytes() turns hex into the value, for example "0a0b" into {10, 11};
                            // odd length or non-hex input fails the operation.
                            characteristic.setValue(bytes(data.optString("value")));
                            check(device.gatt.writeCharacteristic(characteristic));
                            return;
                        }
                        BluetoothGattDescriptor config = characteristic.getDescriptor(CLIENT_CONFIG);
                        if (config == null || !device.gatt.setCharacteristicNotification(characteristic, true)) {
                            throw new IllegalStateException("Характеристика не поддерживает уведомления");
                        }
                        // Registered before the descriptor write, so notifications arriving right
                        // after the write are delivered; a second subscribe on the same
                        // characteristic replaces the callback.
                        device.subscriptions.put(characteristic, notification);
                        config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        check(device.gatt.writeDescriptor(config));
                    });
                    break;
                }
                case "disconnect":
                    // close removes the device first, so its later state callback is ignored and
                    // no "disconnected" event is sent for a requested disconnect.
                    connected(address).close("Устройство отключено");
                    result.accept(new JSObject().put("address", address));
                    break;
                default:
                    // A missing action becomes an empty string and lands here as well.
                    failure.accept("Неизвестное действие BLE: " + action);
            }
        } catch (RuntimeException e) { failure.accept(message(e)); }
    }

    /** Stops running scans, fails every pending call with reason and closes every connection. */
    void reset(String reason) {
        // Copies are iterated because end and close remove entries from these collections.
        for (Scan scan : new ArrayList<>(scans)) scan.end(reason);
        for (Device device : new ArrayList<>(devices.values())) device.close(reason);
    }

    private BluetoothAdapter adapter() {
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        if (adapter == null || !adapter.isEnabled()) throw new IllegalStateException("Bluetooth недоступен или выключен");
        return adapter;
    }

    private Device connected(String address) {
        Device device = devices.get(address);
        if (device == null) throw new IllegalStateException("Устройство не подключено: " + address);
        return device;
    }

    private static void check(boolean started) {
        if (!started) throw new IllegalStateException(GATT_FAILED);
    }

    /**
     * IllegalStateException carries the texts thrown in this class and is passed through as is.
     * Anything else gets a prefix, for example the NumberFormatException that bytes("zz") throws.
     */
    private static String message(RuntimeException e) {
        if (e instanceof SecurityException) return "Нет разрешения Bluetooth";
        if (e instanceof IllegalStateException) return e.getMessage();
        return "Неверный запрос BLE: " + e.getMessage();
    }

    private static byte[] bytes(String hex) {
        if (hex.length() % 2 != 0) throw new IllegalArgumentException(hex);
        byte[] bytes = new byte[hex.length() / 2];
        // Two hex digits per byte; "ff" parses to 255, and the cast stores it as -1.
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        // %02x prints a negative byte as its unsigned value, so the output is always two lowercase
        // digits per byte, for example {1, 2} gives "0102".
        for (byte b : bytes) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private record Op(Consumer<JSObject> result, Consumer<String> failure, Runnable start) {}

    private final class Scan extends ScanCallback implements Runnable {
        /**
         * Keyed by address, so repeated advertisements overwrite the name and RSSI but keep the
         * order in which devices were first seen.
         */
        private final Map<String, JSObject> found = new LinkedHashMap<>();
        private final BluetoothLeScanner scanner;
        private final Op op;

        Scan(BluetoothLeScanner scanner, Op op) {
            this.scanner = scanner;
            this.op = op;
        }

        @Override public void onScanResult(int callbackType, ScanResult scanResult) {
            BluetoothDevice device = scanResult.getDevice();
            found.put(device.getAddress(), new JSObject().put("address", device.getAddress())
                    .put("name", device.getName()).put("rssi", scanResult.getRssi()));
        }

        @Override public void onScanFailed(int errorCode) { end("Ошибка поиска BLE: " + errorCode); }

        /** The scan time is up. */
        @Override public void run() { end(null); }

        void end(String error) {
            // Timeout, scan failure and reset can each call end; only the first one finds the scan
            // in the set.
            if (!scans.remove(this)) return;
            // Cancels the pending timeout when the scan ends early.
            handler.removeCallbacks(this);
            scanner.stopScan(this);
            if (error == null) op.result().accept(new JSObject().put("devices", new JSONArray(found.values())));
            else op.failure().accept(error);
        }
    }

    /** One connection. Android allows one GATT operation at a time, so calls wait in a queue. */
    private final class Device extends BluetoothGattCallback {
        private final String address;
        private final ArrayDeque<Op> queue = new ArrayDeque<>();
        /**
         * Notification callback for each subscribed characteristic; it is looked up when a change
         * arrives.
         */
        private final Map<BluetoothGattCharacteristic, Consumer<JSObject>> subscriptions = new HashMap<>();
        private BluetoothGatt gatt;
        /** The operation in flight: set before its GATT call, whose callback may come at once. */
        private Op current;

        Device(String address, Op connecting) {
            this.address = address;
            current = connecting;
        }

        void enqueue(Consumer<JSObject> result, Consumer<String> failure, Runnable start) {
            queue.add(new Op(result, failure, start));
            next();
        }

        private void next() {
            if (current != null || queue.isEmpty()) return;
            current = queue.poll();
            // If start throws, done fails that operation and moves on to the next, so the queue
            // never stalls.
            try { current.start().run(); }
            catch (RuntimeException e) { done(null, message(e)); }
        }

        /**
         * current is cleared before the callback runs, and next is called after it, so a call made
         * from the callback simply queues. A callback with nothing in flight only restarts the
         * queue.
         */
        private void done(JSObject value, String error) {
            Op op = current;
            current = null;
            if (op != null && error == null) op.result().accept(value);
            else if (op != null) op.failure().accept(error);
            next();
        }

        private void finish(int status, JSObject value) {
            // Any other status fails the operation, for example 133 gives "Ошибка GATT: 133".
            if (status == BluetoothGatt.GATT_SUCCESS) done(value, null);
            else done(null, "Ошибка GATT: " + status);
        }

        BluetoothGattCharacteristic characteristic(JSONObject data) {
            // A missing or malformed UUID makes UUID.fromString throw IllegalArgumentException,
            // which is reported as an invalid request.
            BluetoothGattService service = gatt.getService(UUID.fromString(data.optString("service")));
            if (service == null) throw new IllegalStateException("Сервис не найден: " + data.optString("service"));
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(data.optString("characteristic")));
            if (characteristic == null) throw new IllegalStateException("Характеристика не найдена: " + data.optString("characteristic"));
            return characteristic;
        }

        void close(String reason) {
            // Removes the entry only while it still maps to this device.
            devices.remove(address, this);
            // The in-flight operation goes back to the head, so it is failed first, then the
            // waiting ones in order.
            if (current != null) queue.addFirst(current);
            current = null;
            for (Op op; (op = queue.poll()) != null; ) op.failure().accept(reason);
            gatt.disconnect();
            gatt.close();
        }

        @Override public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            handler.post(() -> {
                // Callbacks from a closed or replaced device are dropped here.
                if (devices.get(address) != this) return;
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    // Discovery, not the connection, completes the current operation; if discovery
                    // cannot start, that operation fails.
                    if (!g.discoverServices()) done(null, GATT_FAILED);
                    return;
                }
                // GATT_SUCCESS with any state other than connected is a dropped link; any other
                // status carries its code.
                close(status == BluetoothGatt.GATT_SUCCESS ? "Соединение с устройством потеряно" : "Ошибка GATT: " + status);
                // Reported only for drops that no disconnect call requested.
                listener.onBleEvent(new JSObject().put("type", "disconnected").put("address", address));
            });
        }

        @Override public void onServicesDiscovered(BluetoothGatt g, int status) {
            handler.post(() -> {
                JSONArray services = new JSONArray();
                for (BluetoothGattService service : g.getServices()) services.put(service.getUuid().toString());
                // Becomes the connect result: the address and the discovered service UUIDs.
                finish(status, new JSObject().put("address", address).put("services", services));
            });
        }

        @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            handler.post(() -> finish(status, new JSObject().put("address", address)));
        }

        @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            handler.post(() -> finish(status, new JSObject().put("address", address)));
        }

        /** Before Android 13 only this form is called; from 13 on the one with the value. */
        @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            // Reads the value from the characteristic and passes it on to the three-argument form,
            // so both forms share one path.
            onCharacteristicChanged(g, c, c.getValue());
        }

        @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            handler.post(() -> {
                // Changes on characteristics with no subscription are ignored.
                Consumer<JSObject> notification = subscriptions.get(c);
                if (notification != null) notification.accept(new JSObject().put("type", "notification")
                        .put("address", address).put("service", c.getService().getUuid().toString())
                        .put("characteristic", c.getUuid().toString()).put("value", hex(value)));
            });
        }
    }
}
