/* Stand-in for Paper 1.21's org.bukkit.plugin.ServicesManager: looking a service up. */
package org.bukkit.plugin;

/** Holds services such as Vault's economy. */
public interface ServicesManager {

    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
}
