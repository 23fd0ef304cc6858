package ru.rallavo.olinkcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private final List<String> events = new ArrayList<>();

    @Test
    public void startReachesRunningAndPollingKeepsIt() throws Exception {
        Hosts hosts = new Hosts(events);
        hosts.call("start", new JSObject());
        hosts.startService();
        JSObject status = hosts.manager().snapshot();
        assertEquals("running", status.getString("state"));
        assertTrue(status.getBoolean("nodeAvailable"));
        Hosts.idle(60_000);
        assertTrue(hosts.manager().snapshot().getBoolean("nodeAvailable"));
        hosts.call("stop", new JSObject());
        assertEquals("stopped", hosts.manager().snapshot().getString("state"));
        System.out.println(events);
    }
}
