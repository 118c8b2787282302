/*
 * Stand-in for the host platform: the grid of a list.
 */
package kd.bos.list;

import kd.bos.entity.EntityType;
import kd.bos.form.control.Control;
import kd.bos.host.Host;

public class BillList extends Control {

    private String billFormId;

    private String entityId;

    public String getBillFormId() {
        return billFormId != null ? billFormId : view instanceof IListView ? ((IListView) view).getBillFormId() : null;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getEntityId() {
        return entityId != null ? entityId : getBillFormId();
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public EntityType getEntityType() {
        return Host.store().type(getEntityId());
    }

    public Object getFocusRowPkId() {
        return ((IListView) view).getFocusRowPkId();
    }


}
