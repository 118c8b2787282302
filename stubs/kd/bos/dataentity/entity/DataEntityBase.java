/*
 * Stand-in for the host platform: base of the data entities.
 */
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {

    public abstract Object getPkValue();
}
