/*
 * Passes the fill task id and the report classification id between the pages of the detail
 * maintenance screen, and builds the parameters that open it. Readers take the ids either from a
 * show parameter or by walking up from a view through its parents. Every reader returns 0 instead
 * of null when no value is found.
 */
package kd.sihc.soehrr.formplugin.web.mttalentdetail;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soehrr.business.queryservice.QuickFillConfigQueryService;

import org.apache.commons.lang3.StringUtils;

/**
 * 明细数据维护界面公共方法：填报任务和报表分类作为页面参数 filltaskid、reportclassifyid 传递，
 * 嵌入的页面（页签、明细列表）从自身或上级页面取得；取不到时为 0
 */
public final class MaintainTalentDetailViewCommon {

    /**
     * 明细数据维护（多页签）页面
     */
    public static final String FORM_MAINTAIN_TALENT_DETAIL = "soehrr_mttalentmultipe";

    private static final String FILL_TASK_ID = "filltaskid";

    private static final String REPORT_CLASSIFY_ID = "reportclassifyid";

    /**
     * Shared helper for the soehrr_filltask entity, used here only to read task names.
     */
    private static final HRBaseServiceHelper FILL_TASK_HELPER = new HRBaseServiceHelper("soehrr_filltask");

    private MaintainTalentDetailViewCommon() {
    }

    public static Long getFillTaskId(FormShowParameter showParameter) {
        return toLong(showParameter.getCustomParam(FILL_TASK_ID));
    }

    public static Long getFillTaskId(IFormView view) {
        return getParamOfViews(view, FILL_TASK_ID);
    }

    public static Long getReportClassifyId(FormShowParameter showParameter) {
        return toLong(showParameter.getCustomParam(REPORT_CLASSIFY_ID));
    }

    public static Long getReportClassifyId(IFormView view) {
        return getParamOfViews(view, REPORT_CLASSIFY_ID);
    }

    /**
     * 页面标题：明细数据维护-填报任务名称
     */
    public static void setCaptionName(FormShowParameter showParameter, Long fillTaskId) {
        // Loads only the name field; when no task matches, the caption is left as it was.
        DynamicObject fillTask = FILL_TASK_HELPER.queryOne("name", fillTaskId);
        if (fillTask != null) {
            // The task name replaces %s in the localized pattern.
            showParameter.setCaption(ResManager.loadKDString("明细数据维护-%s", "MaintainTalentDetailViewCommon_0",
                "sihc-soehrr-formplugin", fillTask.getString("name")));
        }
    }

    /**
     * 打开明细数据维护页面的参数：报表分类的每个系统取数策略一个页签
     */
    public static FormShowParameter showMaintainTalentDetailForm(long reportClassifyId, Long fillTaskId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORM_MAINTAIN_TALENT_DETAIL);
        showParameter.setCustomParam(FILL_TASK_ID, fillTaskId);
        showParameter.setCustomParam(REPORT_CLASSIFY_ID, reportClassifyId);
        // The data strategy ids of the classification travel with the page parameters.
        showParameter.setCustomParam("datastrategyids",
            QuickFillConfigQueryService.getReportClassDataStrategys(reportClassifyId));
        // Opens as a new tab of the main page.
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return showParameter;
    }

    private static Long getParamOfViews(IFormView view, String key) {
        // Walks from the view up its parent chain; the first view carrying the key wins, so a
        // value on the view itself hides one on its parent.
        for (IFormView current = view; current != null; current = current.getParentView()) {
            Object value = current.getFormShowParameter().getCustomParam(key);
            // A present but blank value stops the walk and yields 0 rather than looking further
            // up.
            if (value != null) {
                return toLong(value);
            }
        }
        return 0L;
    }

    private static Long toLong(Object value) {
        // null or blank gives 0; any other text must be a decimal number, or Long.valueOf throws
        // NumberFormatException.
        return value == null || StringUtils.isBlank(value.toString()) ? 0L : Long.valueOf(value.toString());
    }
}
