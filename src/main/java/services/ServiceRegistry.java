package services;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The services that the container's caller hands in, one per type.
 */
public final class ServiceRegistry {
    private static final ConcurrentHashMap<Class<?>, Object> services = new ConcurrentHashMap<>();

    public static <T> void register(Class<T> type, T service) {
        services.put(type, service);
    }

    public static <T> T get(Class<T> type) {
        return type.cast(services.get(type));
    }
}
