/*
 * Stand-in for the Hytale server: what the host hands a plugin's constructor (nothing here).
 */
package com.hypixel.hytale.server.core.plugin;

public class JavaPluginInit {
}
