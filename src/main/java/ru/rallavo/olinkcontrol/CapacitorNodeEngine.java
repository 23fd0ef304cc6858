package ru.rallavo.olinkcontrol;

import android.content.Context;

import com.getcapacitor.JSObject;

import java.util.function.Consumer;

import nodejs.NodeRuntime;

import org.json.JSONArray;

/** The production engine: the embedded Node.js runtime running the app's backend. */
final class CapacitorNodeEngine implements NodeEngine {
    /** Control commands reach Node as posts on this event. */
    private static final String CONTROL_EVENT = "control";
    private final NodeRuntime runtime;

    CapacitorNodeEngine(Context context, Consumer<JSObject> events, Consumer<String> failures) {
        runtime = new NodeRuntime(
                (eventName, args) -> events.accept(new JSObject().put("eventName", eventName).put("args", args)),
                reason -> failures.accept("Node.js завершился: " + reason));
    }

    @Override public void start() { runtime.start(); }
    @Override public void send(JSObject command) { post(CONTROL_EVENT, command); }
    @Override public void post(String eventName, JSObject payload) { runtime.post(eventName, new JSONArray().put(payload)); }
}
