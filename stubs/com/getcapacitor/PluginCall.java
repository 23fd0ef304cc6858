/* Stand-in for Capacitor's PluginCall: one call from the web UI, its data and its answer. */
package com.getcapacitor;

public class PluginCall {
    private final JSObject data;
    private JSObject result;
    private String error;

    public PluginCall(JSObject data) { this.data = data; }

    public JSObject getData() { return data; }
    public void resolve(JSObject result) { this.result = result; }
    public void reject(String error) { this.error = error; }

    // The host reads the answer.
    public JSObject getResult() { return result; }
    public String getError() { return error; }
}
