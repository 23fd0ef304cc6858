package ru.rallavo.olinkcontrol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.time.Duration;
import java.util.List;

import nodejs.NodeRuntime;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Plays the app's hosts under Robolectric: Capacitor's bridge and Android's service start. */
final class Hosts {
    final Application app = RuntimeEnvironment.getApplication();
    final OlinkBackgroundPlugin plugin = new OlinkBackgroundPlugin();
    ServiceController<OlinkBackgroundService> service;

    /** A fresh manager singleton, and the plugin loaded with its events going to events. */
    Hosts(List<String> events) throws Exception {
        java.lang.reflect.Field instance = OlinkNodeManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        plugin.setContext(app);
        plugin.setListener((name, data) -> events.add(name + " " + data));
        plugin.load();
    }

    OlinkNodeManager manager() { return OlinkNodeManager.get(app); }
    NodeRuntime node() { return NodeRuntime.latest(); }

    /** Calls a plugin method as the web UI does and returns the call once the main looper is idle. */
    PluginCall call(String method, JSObject data) throws Exception {
        PluginCall call = new PluginCall(data);
        OlinkBackgroundPlugin.class.getMethod(method, PluginCall.class).invoke(plugin, call);
        idle(0);
        return call;
    }

    /** Android's part: creates and starts the service from the intent the manager started. */
    OlinkBackgroundService startService() {
        Intent intent = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(OlinkBackgroundService.class, intent).create().startCommand(0, 1);
        idle(0);
        return service.get();
    }

    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }
}
