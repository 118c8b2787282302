/*
 * Stand-in for the host's HR layer: the filters of the export template list about to be shown.
 */
package kd.hr.expt.common.plugin;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class BeforeShowTemplateSelectListEventArgs {

    private List<QFilter> qFilterList;

    public List<QFilter> getqFilterList() {
        return qFilterList;
    }

    public void setqFilterList(List<QFilter> qFilterList) {
        this.qFilterList = qFilterList;
    }
}
