/*
 * Stand-in for the host platform: ids from the store's counter.
 */
package kd.bos.id;

import kd.bos.host.Host;

public final class ID {

    private ID() {
    }

    public static long genLongId() {
        return Host.store().genId();
    }
}
