/*
 * List plugin for detail data that orders the rows and, after the trainview or compeview
 * operation, opens a modal view form for the focused row.
 */
package kd.sihc.soehrr.formplugin.web.quickfill;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * 明细数据信息列表插件类
 *
 */
public final class GzReportListPlugin extends HRDataBaseList {

    @Override
    public void setFilter(SetFilterEvent e) {
        // Sorts by fill unit sort code ascending, then by newest modification first; no filter is
        // added here.
        e.setOrderBy("fillunit.sortcode asc,modifytime desc");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("trainview".equals(operateKey)) {
            // The focused row's primary key is cast to Long and passed as the id custom parameter
            // of the modal form.
            showDetailForm("soehrr_trainviewshow", (Long)getFocusRowPkId());
        }
        if ("compeview".equals(operateKey)) {
            showDetailForm("soehrr_competviewshow", (Long)getFocusRowPkId());
        }
    }

    private void showDetailForm(String formId, Long id) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.setCustomParam("id", id);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(formShowParameter);
    }
}
