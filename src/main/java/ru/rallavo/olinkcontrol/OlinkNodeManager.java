/*
 * Runs one Node.js engine inside an Android foreground service and tracks its health as a state
 * machine on the main-thread handler. start and stop save the enabled flag and launch or wind down
 * the service. serviceStarted creates and starts the engine. Engine messages come back through
 * handleMessage, which matches reply ids against the pending stop, start and probe commands. A
 * self-rescheduling watchdog enforces deadlines and periodic status probes. Failures go through
 * recover, which keeps the service and retries, or fatal, which releases it. Most changes end in
 * publish, which sends a snapshot to listeners and the service notification.
 */
package ru.rallavo.olinkcontrol;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Owns the single Node.js engine and the lifecycle of the Android background service. */
final class OlinkNodeManager {
    /**
     * How far past probeDeadline the watchdog may fire before the lateness is blamed on a delayed
     * timer rather than on an unanswered probe.
     */
    private static final long SCHEDULER_GRACE_MS = 5_000L;

    interface Listener { void onStatus(JSObject status); }
    interface BleListener { void onBleEvent(JSObject event); }

    private static final String TAG = "OlinkBackground";
    private static final long POLL_MS = 15_000L;
    /**
     * A confirmed reply older than this no longer counts as live in snapshot, and it makes
     * beginProbe show "checking".
     */
    private static final long STALE_MS = 45_000L;
    private static final long PROBE_TIMEOUT_MS = 10_000L;
    private static OlinkNodeManager instance;

    private final Context context;
    private final SharedPreferences preferences;
    /**
     * Listener sets are changed only through posts to this main-thread handler, and engine
     * callbacks are posted here too, so all state is touched on one thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Set<Listener> listeners = new HashSet<>();
    private final Set<BleListener> bleListeners = new HashSet<>();
    private final NodeEngine.Factory engineFactory;

    private OlinkBleController ble;
    private NodeEngine engine;
    private OlinkBackgroundService service;
    private boolean engineStarted, bootstrapped;
    private int sequence;
    /**
     * Ids of the outstanding stop, start and probe commands; null means none is pending, and
     * handleMessage ignores a reply whose id matches none of them.
     */
    private String stopId, startId, probeId, state = "stopped", error;
    private String lastIssue;
    private long lastIssueAt;
    private long serviceStartedAt;
    private JSONObject node;
    /**
     * lastSeen and lastVerified use elapsedRealtime, while deadline, nextStartAt, nextProbeAt and
     * probeDeadline use uptimeMillis, so each must only be compared against the same clock.
     */
    private long lastSeen, deadline, nextStartAt, nextProbeAt, lastVerified, probeDeadline;
    private int startFailures, timeoutCount, recoveryCount;
    private boolean recoveryPending;

    /**
     * Lazily creates the process-wide instance with the application context and the default engine
     * factory; synchronized so concurrent first calls share one instance.
     */
    static synchronized OlinkNodeManager get(Context context) {
        if (instance == null) instance = new OlinkNodeManager(context.getApplicationContext());
        return instance;
    }

    /**
     * Lets a different engine factory be supplied, bypassing the shared instance.
     */
    OlinkNodeManager(Context context, NodeEngine.Factory engineFactory) {
        this.engineFactory = engineFactory;
        this.context = context.getApplicationContext();
        preferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
    }

    private OlinkNodeManager(Context context) {
        this(context, CapacitorNodeEngine::new);
    }

    /**
     * Defaults to true when the flag was never written.
     */
    boolean isEnabled() { return preferences.getBoolean("enabled", true); }

    void addListener(Listener listener) { handler.post(() -> listeners.add(listener)); }
    void removeListener(Listener listener) { handler.post(() -> listeners.remove(listener)); }
    void addBleListener(BleListener listener) { handler.post(() -> bleListeners.add(listener)); }
    void removeBleListener(BleListener listener) { handler.post(() -> bleListeners.remove(listener)); }

    /**
     * Created on first use; each BLE event goes to every BLE listener and is forwarded to Node
     * only after bootstrap and while enabled.
     */
    OlinkBleController ble() {
        if (ble == null) {
            ble = new OlinkBleController(context, event -> {
                for (BleListener listener : bleListeners) listener.onBleEvent(event);
                if (bootstrapped && isEnabled()) postToNode("bleEvent", event);
            });
        }
        return ble;
    }

    private void postToNode(String eventName, JSObject payload) {
        // Delivery failures are logged and swallowed, so a broken channel does not abort the
        // caller.
        try { engine.post(eventName, payload); }
        catch (Exception e) { Log.w(TAG, "Could not deliver " + eventName + " to Node", e); }
    }

    JSObject snapshot() {
        // Only a recent confirmed "running" reply counts as a live backend.
        long now = SystemClock.elapsedRealtime();
        // Example: enabled, lifecycle "running", verified 30 s ago, state "running" gives true; at
        // 45 s or more, or while checking or recovering, it gives false.
        boolean nodeAvailable = isEnabled() && node != null
                && "running".equals(node.optString("lifecycle"))
                && lastVerified > 0 && now - lastVerified < STALE_MS
                && !state.equals("checking") && !state.equals("recovering");
        JSObject status = new JSObject();
        status.put("enabled", isEnabled());
        status.put("state", state);
        status.put("foreground", service != null);
        status.put("nodeAvailable", nodeAvailable);
        status.put("nodeAgeMs", lastSeen == 0 ? JSONObject.NULL : now - lastSeen);
        status.put("startedAt", serviceStartedAt == 0 ? JSONObject.NULL : serviceStartedAt);
        status.put("error", error == null ? JSONObject.NULL : error);
        status.put("node", node == null ? JSONObject.NULL : node);
        JSObject watchdog = new JSObject()
                .put("side", "android-native")
                .put("pendingRequestId", probeId == null ? JSONObject.NULL : probeId)
                .put("confirmedAgeMs", lastVerified == 0 ? JSONObject.NULL : now - lastVerified)
                .put("timeoutCount", timeoutCount)
                .put("recoveryCount", recoveryCount)
                .put("lastIssue", lastIssue == null ? JSONObject.NULL : lastIssue)
                .put("lastIssueAt", lastIssueAt == 0 ? JSONObject.NULL : lastIssueAt);
        status.put("watchdog", watchdog);
        return status;
    }

    private void publish() {
        JSObject status = snapshot();
        for (Listener listener : listeners) listener.onStatus(status);
        if (service != null) service.updateNotification(status);
    }

    private void schedule(long delay) {
        handler.removeCallbacks(watchdog);
        // Removing first keeps at most one watchdog pending; it is armed only while a service
        // exists or a stop is in progress, and Math.max turns zero or negative delays into 1 ms.
        if (service != null || state.equals("stopping")) handler.postDelayed(watchdog, Math.max(1, delay));
    }

    private final Runnable watchdog = new Runnable() { public void run() {
        // uptimeMillis matches the clock used for every deadline checked here.
        long now = SystemClock.uptimeMillis();
        if (state.equals("stopping")) {
            // The stop reply must arrive within the 15 s set by stop, or the service is released
            // as a fatal error.
            if (now >= deadline) fatal("Нет ответа от Node.js при остановке");
            else schedule(deadline - now);
        } else if (service != null && isEnabled()) {
            service.renewWakeLock();
            if (!bootstrapped) {
                // Before bootstrap it polls every second until the 45 s startup deadline, then
                // recovers.
                if (now >= deadline) recover("Ожидание готовности Node.js после запуска");
                else schedule(1000);
            } else if (startId != null) {
                // An unanswered start command is dropped and followed by a probe, not treated as a
                // failure.
                if (now >= deadline) { startId = null; state = "checking"; beginProbe(); }
                else schedule(deadline - now);
            } else if (probeId != null) {
                // Example with probeDeadline T: firing at T+3 s counts a timeout and recovers;
                // firing at T+8 s is more than 5 s late, so a fresh probe is sent.
                if (now < probeDeadline) schedule(probeDeadline - now);
                else if (now - probeDeadline > SCHEDULER_GRACE_MS) {
                    // The timer fired far past its target, so the probe itself
                    // was delayed; restart the probe instead of reporting a failure.
                    Log.i(TAG, "Delayed Android timer; issue a fresh Node probe after pause");
                    state = "checking";
                    beginProbe();
                } else {
                    probeId = null;
                    timeoutCount += 1;
                    recover("Нет ответа на локальную проверку Node.js. Проверка будет повторена");
                }
            } else if (now < nextProbeAt) schedule(nextProbeAt - now);
            else beginProbe();
        }
    }};

    // Starts or restarts the shared service and requests status.
    void start() {
        // Saved before anything else so callbacks that arrive later already see the service as
        // enabled.
        preferences.edit().putBoolean("enabled", true).apply();
        if (service != null) {
            // With a live service, a pending stop is abandoned; clearing stopId makes its eventual
            // reply count as an old, ignored reply.
            if (state.equals("stopping")) { cancelRequests(); state = "checking"; }
            requestStatus();
            return;
        }
        cancelRequests();
        startFailures = 0;
        nextStartAt = 0;
        state = "starting";
        error = null;
        // Allows 45 s for the service to start and Node to bootstrap; the watchdog enforces it.
        deadline = SystemClock.uptimeMillis() + 45_000;
        publish();
        // serviceStarted continues the sequence once Android runs the service; a failure to launch
        // is fatal.
        try { ContextCompat.startForegroundService(context, new Intent(context, OlinkBackgroundService.class)); }
        catch (Exception e) { fatal(e.getMessage()); }
    }

    // Disables first, forgets old requests, then stops gracefully.
    void stop() {
        // Disabling first means replies, native calls and BLE events that arrive during shutdown
        // are refused.
        preferences.edit().putBoolean("enabled", false).apply();
        if (ble != null) ble.reset("Фоновая служба остановлена");
        cancelRequests();
        state = "stopping";
        error = null;
        deadline = SystemClock.uptimeMillis() + 15_000;
        publish();
        // If the engine started but has not bootstrapped, handleMessage sends the stop when
        // bootstrap arrives; if it never started, there is nothing to wait for.
        if (bootstrapped) sendStop();
        else if (!engineStarted) finishStopped();
        schedule(1000);
    }

    /** Called by the service when it runs; the manager owns it from then on. */
    void serviceStarted(OlinkBackgroundService nativeService) {
        // The same instance calling again counts as a resume and keeps its original start time.
        boolean resume = service == nativeService;
        service = nativeService;
        if (!resume) serviceStartedAt = System.currentTimeMillis();
        // A service that comes up while disabled is wound down at once.
        if (!isEnabled()) { stop(); return; }
        state = "starting";
        error = null;
        deadline = SystemClock.uptimeMillis() + 45_000;
        try {
            // The engine is created once and reused. Its callbacks are posted to the main thread,
            // and a reported failure clears engineStarted and bootstrapped so the next
            // serviceStarted starts it again and waits for its bootstrap.
            if (engine == null) engine = engineFactory.create(context,
                    event -> handler.post(() -> handleMessage(event)),
                    reason -> handler.post(() -> { engineStarted = bootstrapped = false; fatal(reason); }));
            // The engine is started only once; if it is already bootstrapped a probe is requested,
            // and otherwise the bootstrapped event drives the next step.
            if (!engineStarted) {
                engineStarted = true;
                engine.start();
            } else if (bootstrapped) {
                requestStatus();
            }
        } catch (LinkageError | Exception e) { fatal(e.getMessage()); }
        publish();
        schedule(1000);
    }

    private String sendCommand(String action) throws Exception {
        // Ids are increasing decimal strings starting at "1", so each command's reply can be told
        // apart.
        String id = Integer.toString(++sequence);
        engine.send(new JSObject().put("id", id).put("action", action));
        Log.i(TAG, "control " + action + " #" + id);
        return id;
    }

    private void sendStop() {
        try { stopId = sendCommand("stop"); }
        catch (Exception e) { fatal(e.getMessage()); }
    }

    private void startBackend() {
        // Refuses a second start while one is still pending.
        if (service == null || !isEnabled() || startId != null) return;
        state = "starting";
        error = null;
        deadline = SystemClock.uptimeMillis() + 45_000;
        try { startId = sendCommand("start"); }
        catch (Exception e) { startId = null; recover("Не удалось отправить запуск Node.js: " + e.getMessage()); }
        publish();
        schedule(1000);
    }

    private void beginProbe() {
        // Cleared first so a failed send leaves no pending probe behind.
        probeId = null;
        if (!bootstrapped || !isEnabled()) return;
        if (service != null) service.renewWakeLock();
        // Switches to "checking" only after a problem or when confirmation is missing or stale, so
        // routine polls keep a healthy "running" state.
        if ((state.equals("recovering") || state.equals("error") || lastVerified == 0
                || SystemClock.elapsedRealtime() - lastVerified >= STALE_MS) && service != null) {
            state = "checking";
        }
        try {
            probeId = sendCommand("status");
            // The probe has 10 s to answer; the watchdog decides what happens on expiry.
            probeDeadline = SystemClock.uptimeMillis() + PROBE_TIMEOUT_MS;
            schedule(PROBE_TIMEOUT_MS);
        }
        catch (Exception e) { recover("Ошибка локального канала Node.js: " + e.getMessage()); }
        publish();
    }

    private void handleMessage(JSObject event) {
        String name = event.optString("eventName");
        if (name.equals("bootstrapped")) {
            // If stop was called before bootstrap, the deferred stop command is sent now.
            bootstrapped = true;
            Log.i(TAG, "Node backend bootstrapped");
            if (!isEnabled()) sendStop();
            else if (service != null) startBackend();
            return;
        }

        JSONArray args = event.optJSONArray("args");
        JSONObject data = args == null ? null : args.optJSONObject(0);
        if (data == null) return;
        if (name.equals("nativeCall")) {
            // Each native call gets exactly one nativeReply with the caller's id, carrying either
            // "result" or "error".
            JSObject reply = new JSObject().put("id", data.optString("id"));
            if (!isEnabled()) {
                postToNode("nativeReply", reply.put("error", "Фоновая служба остановлена"));
                return;
            }
            if (data.optString("action").equals("phoneInfo")) {
                try {
                    postToNode("nativeReply", reply.put("result", PhoneInfo.read(context)));
                } catch (RuntimeException e) {
                    Log.w(TAG, "Unable to read phone information", e);
                    postToNode("nativeReply", reply.put("error", "Не удалось прочитать данные телефона"));
                }
                return;
            }
            ble().call(data,
                    result -> postToNode("nativeReply", reply.put("result", result)),
                    failure -> postToNode("nativeReply", reply.put("error", failure)),
                    notification -> postToNode("bleEvent", notification));
            return;
        } else if (name.equals("status")) {
            // Unsolicited status refreshes node and lastSeen but not lastVerified, so on its own
            // it does not make the node available.
            node = data;
            lastSeen = SystemClock.elapsedRealtime();
            publish();
            return;
        }
        if (!name.equals("reply")) return;

        String id = data.optString("id");
        // A stop reply finishes shutdown only if the service is still disabled.
        if (id.equals(stopId)) {
            stopId = null;
            if (isEnabled()) return; // enabled again during shutdown
            if (data.has("error")) { fatal(data.optString("error")); return; }
            recordNode(data.optJSONObject("result"));
            finishStopped();
            return;
        }
        // Ids are unique per command, so at most one of these is true.
        boolean isStart = id.equals(startId);
        boolean isProbe = id.equals(probeId);
        if (!isStart && !isProbe) {
            Log.d(TAG, "Ignored old reply #" + id);
            return;
        }
        Log.i(TAG, "Confirmed local reply #" + id);
        if (isStart) startId = null;
        if (isProbe) probeId = null;
        if (!isEnabled()) return;
        if (data.has("error")) {
            if (isStart) {
                startFailures += 1;
                // Backoff before the next automatic start: 1 failure gives 15 s, 2 give 30 s, 3 or
                // more give 60 s.
                nextStartAt = SystemClock.uptimeMillis()
                        + Math.min(60_000L, 15_000L * (1L << Math.min(startFailures - 1, 2)));
            }
            recover(data.optString("error"));
            return;
        }
        JSONObject result = data.optJSONObject("result");
        // A reply without a lifecycle is treated as a failed check.
        if (result == null || !result.has("lifecycle")) {
            recover("Некорректный ответ Node.js на локальную проверку");
            return;
        }
        recordNode(result);
        lastVerified = SystemClock.elapsedRealtime();
        String lifecycle = result.optString("lifecycle");
        if (lifecycle.equals("running")) {
            probeId = null;
            startId = null;
            // A "running" confirmation after a reported issue counts as one completed recovery.
            if (recoveryPending) recoveryCount += 1;
            recoveryPending = false;
            if (service != null) { state = "running"; error = null; }
            startFailures = 0;
            nextStartAt = 0;
        } else if (service != null) {
            state = "recovering";
            if (lifecycle.equals("error")) {
                error = result.optString("error", "Ошибка бэкенда Node.js");
            }
            // Restarts the backend only when it reports stopped or error, no start is pending and
            // the backoff has passed; otherwise it keeps polling while recovering.
            if (startId == null && SystemClock.uptimeMillis() >= nextStartAt
                    && (lifecycle.equals("stopped") || lifecycle.equals("error"))) {
                startBackend();
                return;
            }
        }
        // The next routine probe is sent 15 s after this confirmation.
        nextProbeAt = SystemClock.uptimeMillis() + POLL_MS;
        publish();
        schedule(POLL_MS);
    }

    private void recordNode(JSONObject result) {
        if (result == null) return;
        node = result;
        lastSeen = SystemClock.elapsedRealtime();
    }

    void requestStatus() {
        // A new probe is sent only if none is pending or the pending one's deadline has passed.
        if (bootstrapped && isEnabled() && (probeId == null
                || SystemClock.uptimeMillis() >= probeDeadline)) beginProbe();
    }

    boolean owns(OlinkBackgroundService nativeService) { return service == nativeService; }
    void serviceFailed(Exception e) { fatal(e.getMessage()); }

    private void cancelRequests() {
        stopId = startId = probeId = null;
        // Resetting lastVerified makes snapshot report no live backend until a new confirmation.
        lastVerified = 0;
        recoveryPending = false;
        handler.removeCallbacks(watchdog);
    }

    /**
     * Keeps a running, enabled service and retries with a probe after 15 s; without a service, or
     * when disabled, it ends in "error".
     */
    private void recover(String message) {
        Log.w(TAG, message);
        error = message;
        lastIssue = message;
        recoveryPending = true;
        lastIssueAt = System.currentTimeMillis();
        if (service != null && isEnabled()) {
            state = "recovering";
            probeId = null;
            nextProbeAt = SystemClock.uptimeMillis() + POLL_MS;
            publish();
            schedule(POLL_MS);
        } else {
            state = "error";
            publish();
        }
    }

    private void finishStopped() {
        cancelRequests();
        state = "stopped";
        error = null;
        releaseService();
        publish();
    }

    /**
     * A null message gets a default text; the service is released, so only a new start brings it
     * back.
     */
    private void fatal(String message) {
        Log.e(TAG, message == null ? "Native service error" : message);
        error = message == null ? "Ошибка Android-службы" : message;
        lastIssue = error;
        lastIssueAt = System.currentTimeMillis();
        state = "error";
        startId = probeId = null;
        releaseService();
        publish();
    }

    private void releaseService() {
        handler.removeCallbacks(watchdog);
        OlinkBackgroundService nativeService = service;
        // The field is cleared before finish, so any later serviceDestroyed for this instance
        // finds no match and returns early.
        service = null;
        serviceStartedAt = 0;
        if (nativeService != null) nativeService.finish();
    }

    /** Android can stop the service on its own. */
    void serviceDestroyed(OlinkBackgroundService nativeService) {
        // Only the current service counts; the engine and its bootstrap state are kept, so a later
        // serviceStarted reuses them.
        if (service != nativeService) return;
        service = null;
        serviceStartedAt = 0;
        handler.removeCallbacks(watchdog);
        startId = probeId = null;
        state = "error";
        lastIssue = "Android остановил фоновую службу";
        error = lastIssue;
        lastIssueAt = System.currentTimeMillis();
        publish();
    }
}
