/*
 * Small working replacement of the sibling app (soebs): its service factory, one instance per
 * service class asked for.
 */
package kd.sihc.soebs.business.servicehelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ServiceFactory {

    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    private ServiceFactory() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> serviceClass) {
        return (T) SERVICES.computeIfAbsent(serviceClass, type -> {
            try {
                return type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("no service " + type.getName(), e);
            }
        });
    }
}
