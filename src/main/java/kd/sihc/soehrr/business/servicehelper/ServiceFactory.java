/*
 * Passes every service lookup straight to the ServiceFactory of kd.sihc.soebs, adding nothing of
 * its own.
 */
package kd.sihc.soehrr.business.servicehelper;

/**
 * 服务工厂：每个服务类一个实例，由基础服务的工厂提供
 */
public final class ServiceFactory {

    private ServiceFactory() {
    }

    public static <T> T getService(Class<T> serviceClass) {
        return kd.sihc.soebs.business.servicehelper.ServiceFactory.getService(serviceClass);
    }
}
