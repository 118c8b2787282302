/*
 * Stand-in for the host's HR layer: the stored records the imported rows may update, one array a
 * row; what a plugin leaves here is what the rows update.
 */
package kd.hr.impt.common.plugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class AfterLoadEntityEventArgs extends ImportEventArgs {

    private List<DynamicObject[]> listDys;

    public AfterLoadEntityEventArgs(String extParams, List<DynamicObject[]> listDys) {
        super(extParams);
        this.listDys = listDys;
    }

    public List<DynamicObject[]> getListDys() {
        return listDys;
    }

    public void setListDys(List<DynamicObject[]> listDys) {
        this.listDys = listDys;
    }
}
