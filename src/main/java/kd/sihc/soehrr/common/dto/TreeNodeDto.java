/*
 * Immutable serializable node that refers to its parent only through the parent's seq value, so
 * nodes link up by matching numbers rather than by references; all fields are fixed at
 * construction.
 */
package kd.sihc.soehrr.common.dto;

import java.io.Serializable;

/**
 * 全级次发布的填报单位树节点：序号（树形分录行 id）、上级节点序号（根节点为 0）、填报单位及其名称
 */
public class TreeNodeDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long seq;

    private final long parentSeq;

    private final long fillUnitId;

    private final String name;

    public TreeNodeDto(long seq, long parentSeq, long fillUnitId, String name) {
        this.seq = seq;
        this.parentSeq = parentSeq;
        this.fillUnitId = fillUnitId;
        this.name = name;
    }

    public long getSeq() {
        return seq;
    }

    public long getParentSeq() {
        return parentSeq;
    }

    public long getFillUnitId() {
        return fillUnitId;
    }

    public String getName() {
        return name;
    }
}
