/*
 * Stand-in for the embedded Node.js runtime with the app's backend (native Node.js and the
 * backend's JavaScript are not in this repository). It plays the backend's side of the protocol
 * from what it receives; the host-side controls let the example and the tests act for the backend.
 */
package nodejs;

import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NodeRuntime {
    private static NodeRuntime latest;
    private final BiConsumer<String, JSONArray> toHost;
    private final Consumer<String> exits;
    private final Map<String, Consumer<JSONObject>> calls = new HashMap<>();
    private final List<JSONObject> bleEvents = new ArrayList<>();
    private String lifecycle = "stopped", error;
    private boolean started, silent;
    private int sequence;

    /** toHost receives each message as (eventName, args); exits the reason the runtime ended. */
    public NodeRuntime(BiConsumer<String, JSONArray> toHost, Consumer<String> exits) {
        this.toHost = toHost;
        this.exits = exits;
        latest = this;
    }

    /** The host's handle on the backend. */
    public static NodeRuntime latest() { return latest; }

    public void start() {
        started = true;
        emit("bootstrapped", null);
    }

    public void post(String eventName, JSONArray args) {
        if (!started) throw new IllegalStateException("Node.js не запущен");
        JSONObject data = args.optJSONObject(0);
        if (eventName.equals("bleEvent")) bleEvents.add(data);
        else if (eventName.equals("nativeReply")) {
            Consumer<JSONObject> call = calls.remove(data.optString("id"));
            if (call != null) call.accept(data);
        } else if (eventName.equals("control") && !silent) {
            String action = data.optString("action");
            JSObject reply = new JSObject().put("id", data.optString("id"));
            // A backend with an error fails to start until the host clears it.
            if (action.equals("start") && error == null) lifecycle = "running";
            else if (action.equals("stop")) lifecycle = "stopped";
            else if (!action.equals("status")) {
                emit("reply", reply.put("error", action.equals("start") ? error : "Неизвестная команда: " + action));
                return;
            }
            emit("reply", reply.put("result", status()));
        }
    }

    // Host-side controls.
    public void setSilent(boolean silent) { this.silent = silent; }
    public void setLifecycle(String lifecycle, String error) { this.lifecycle = lifecycle; this.error = error; }
    public void sendStatus() { emit("status", status()); }
    public List<JSONObject> bleEvents() { return bleEvents; }

    public void exit(String reason) {
        started = false;
        exits.accept(reason);
    }

    /** Calls the host as the backend does; reply receives the matching nativeReply. */
    public void nativeCall(JSObject call, Consumer<JSONObject> reply) {
        String id = "native-" + ++sequence;
        calls.put(id, reply);
        emit("nativeCall", call.put("id", id));
    }

    private JSObject status() { return new JSObject().put("lifecycle", lifecycle).put("error", error); }

    private void emit(String eventName, JSONObject data) {
        JSONArray args = new JSONArray();
        if (data != null) args.put(data);
        toHost.accept(eventName, args);
    }
}
