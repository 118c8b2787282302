package kd.sihc.soehrr.business.servicehelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 服务工厂：每个服务类一个实例
 */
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
