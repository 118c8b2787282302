/*
 * Stand-in for the host's HR layer: the filters of the import template list about to be shown.
 */
package kd.hr.impt.common.plugin;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class BeforeShowTemplateSelectListEventArgs extends ImportEventArgs {

    private List<QFilter> qFilterList;

    public BeforeShowTemplateSelectListEventArgs(String extParams) {
        super(extParams);
    }

    public List<QFilter> getqFilterList() {
        return qFilterList;
    }

    public void setqFilterList(List<QFilter> qFilterList) {
        this.qFilterList = qFilterList;
    }
}
