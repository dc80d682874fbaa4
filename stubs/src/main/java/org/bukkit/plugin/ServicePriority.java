/* Stand-in for Paper 1.21's org.bukkit.plugin.ServicePriority. */
package org.bukkit.plugin;

/** How strongly a service provider is preferred. */
public enum ServicePriority { Normal }
