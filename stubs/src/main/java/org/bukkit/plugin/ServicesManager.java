/* Stand-in for org.bukkit.plugin.ServicesManager: services (Vault's economy and chat, city and faction APIs) by type. */
package org.bukkit.plugin;

import java.util.Collection;

/** Service providers by service type. */
public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin);
    /** The first provider registered for the type, or null. */
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
    Collection<Class<?>> getKnownServices();
}
