/* Stand-in for Capacitor's CapacitorPlugin: names a plugin for the web UI. */
package com.getcapacitor.annotation;

public @interface CapacitorPlugin {
    String name();
}
