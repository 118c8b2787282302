/*
 * Small working replacement of the sibling app (soecadm): its service factory, one instance per
 * service class asked for; it hands on to the sibling's soebs factory.
 */
package kd.sdk.sihc.soecadm.business.internal;

public final class ServiceFactory {

    private ServiceFactory() {
    }

    public static <T> T getService(Class<T> serviceClass) {
        return kd.sihc.soebs.business.servicehelper.ServiceFactory.getService(serviceClass);
    }
}
