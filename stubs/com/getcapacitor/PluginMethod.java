/* Stand-in for Capacitor's PluginMethod: marks a method the web UI can call. */
package com.getcapacitor;

public @interface PluginMethod {}
