/* Stand-in for Paper 1.21's org.bukkit.plugin.RegisteredServiceProvider. */
package org.bukkit.plugin;

/** One registered provider of a service. */
public class RegisteredServiceProvider<T> {

    private final T provider;

    public RegisteredServiceProvider(Class<T> service, T provider, ServicePriority priority, Plugin plugin) {
        this.provider = provider;
    }

    public T getProvider() {
        return provider;
    }
}
