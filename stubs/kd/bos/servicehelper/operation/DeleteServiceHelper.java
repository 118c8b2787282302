/*
 * Stand-in for the host platform: deletes data entities from the store.
 */
package kd.bos.servicehelper.operation;

import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;

public final class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    public static int delete(String entity, QFilter[] filters) {
        return Host.store().delete(entity, filters);
    }

}
