package ru.rallavo.olinkcontrol;

import android.content.Context;

import com.getcapacitor.JSObject;

import java.util.function.Consumer;

/** The Node.js runtime that runs the backend, as the manager drives it. */
interface NodeEngine {
    interface Factory {
        /** events receives each message from Node as {eventName, args}; failures a reason. */
        NodeEngine create(Context context, Consumer<JSObject> events, Consumer<String> failures);
    }

    void start() throws Exception;
    void send(JSObject command) throws Exception;
    void post(String eventName, JSObject payload) throws Exception;
}
