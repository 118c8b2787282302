/*
 * Stand-in for the host platform: a list's operation column (row buttons); its cell value is the
 * row's list of OperationColItem.
 */
package kd.bos.list.column;

import kd.bos.entity.list.column.AbstractColumnDesc;

public class ListOperationColumnDesc extends AbstractColumnDesc {

    public ListOperationColumnDesc(String key) {
        super(key);
    }
}
