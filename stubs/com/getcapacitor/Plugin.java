/*
 * Stand-in for Capacitor's Plugin: Capacitor's bridge (WebView and JavaScript) can't run here.
 * It holds what the app's plugin uses, and the host's side: hand the plugin its context and
 * listen to the events it sends to the web UI.
 */
package com.getcapacitor;

import android.content.Context;

import java.util.function.BiConsumer;

public class Plugin {
    private Context context;
    private BiConsumer<String, JSObject> listener = (eventName, data) -> {};

    public void setContext(Context context) { this.context = context; }
    public void setListener(BiConsumer<String, JSObject> listener) { this.listener = listener; }

    public Context getContext() { return context; }
    public void load() {}
    protected void handleOnDestroy() {}
    protected void notifyListeners(String eventName, JSObject data) { listener.accept(eventName, data); }
}
