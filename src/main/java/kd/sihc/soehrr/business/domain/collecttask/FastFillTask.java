/*
 * Fills the detail sheets of one fill task from its person detail rows in a background job, then
 * saves the workbook back to the task. execute loads the task and makes sure it has a workbook,
 * then uncompresses it. It writes code and name values into the fill area of every DETAIL sheet
 * and records each area's new row span. At the end it saves the recompressed workbook with the
 * fast-fill status in a single save. The result goes out through feedbackCustomdata as a success
 * flag, which the page reads when the job form closes.
 */
package kd.sihc.soehrr.business.domain.collecttask;

import java.util.Collections;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sihc.soehrr.business.internal.SpreadJsonHelper;
import kd.sdk.sihc.soehrr.common.internal.DataTableManager;
import kd.sdk.sihc.soehrr.common.internal.SpreadSelector;
import kd.sdk.sihc.soehrr.common.internal.enums.RptTypeEnum;
import kd.sdk.sihc.soehrr.common.internal.tools.GzipTools;
import kd.sdk.sihc.soehrr.common.model.AreaSettingDto;
import kd.sihc.soehrr.business.application.report.ReportApplicationService;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;
import kd.sihc.soehrr.business.domain.report.ReportService;

import org.apache.commons.lang3.StringUtils;

/**
 * 快速填数后台任务（参数 filltaskid）：把填报任务的明细数据（soehrr_persondetail）按编码顺序逐人一行填入各明细表的
 * 填报区（依列序为编码、姓名），填报区行数随人数调整并回写；任务保存工作簿，快速填数状态置为已填数（D），
 * 清除明细变更标记。任务从未保存（库中没有工作簿）时，工作簿如页面打开时那样生成。
 * 反馈 success：任务没有工作簿时为 false
 */
public class FastFillTask extends AbstractTask {

    /**
     * Column order of the fill area: column offset 0 gets number and offset 1 gets name. The same
     * list is the field list of the detail query.
     */
    private static final String[] DETAIL_FIELDS = {"number", "name"};

    private static final HRBaseServiceHelper FILL_TASK_HELPER = new HRBaseServiceHelper("soehrr_filltask");

    private static final HRBaseServiceHelper DETAIL_HELPER = new HRBaseServiceHelper("soehrr_persondetail");

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        // filltaskid is put into the job params by the dispatching page; a missing or non-numeric
        // value makes parseLong throw.
        long fillTaskId = Long.parseLong(String.valueOf(params.get("filltaskid")));
        DynamicObject fillTask = FILL_TASK_HELPER.loadSingle(fillTaskId);
        if (fillTask != null && StringUtils.isEmpty(fillTask.getString("reportcontent_tag"))) {
            ReportApplicationService.dataRetrival(fillTask);
        }
        // Read again after the generation step. When the task does not exist or still has no
        // workbook, the job reports false and saves nothing.
        String json = fillTask == null ? null : fillTask.getString("reportcontent_tag");
        if (StringUtils.isEmpty(json)) {
            feedbackCustomdata(Collections.singletonMap("success", "false"));
            return;
        }
        JSONObject workbook = SpreadJsonHelper.getSpreadJsonByUncompress(json);
        // Sorted by number, so row i of every fill area holds the i-th detail by code.
        DynamicObject[] details = DETAIL_HELPER.query(String.join(",", DETAIL_FIELDS),
            new QFilter("filltask", "=", fillTaskId).toArray(), "number");
        for (DataTableManager manager : FillTaskService.ins().buildSheetManager(fillTaskId).getDataTableManagers()) {
            AreaSettingDto area = RepCacheService.ins().getFillOrTotalArea(manager.getInvoker());
            JSONObject sheet = workbook.getJSONObject("sheets").getJSONObject(manager.getSheetName());
            if (area == null || area.getRptTplType() != RptTypeEnum.DETAIL || sheet == null) {
                continue;
            }
            SpreadSelector selector = area.convert2Selector();
            // Writes at least as many rows as the current area so that rows left over from a
            // longer earlier fill are cleared. With 3 details and a span of 5, rows 3 and 4 get
            // null.
            int rows = Math.max(details.length, selector.getSpanRow());
            for (int i = 0; i < rows; i++) {
                // Only the first two area columns are written; a one-column area gets only the
                // code.
                for (int c = 0; c < Math.min(selector.getSpanCol(), DETAIL_FIELDS.length); c++) {
                    SpreadJsonHelper.getOrCreateCell(sheet, selector.getStartRow() + i, selector.getStartCol() + c)
                        .put("value", i < details.length ? details[i].getString(DETAIL_FIELDS[c]) : null);
                }
            }
            // The stored span shrinks or grows to the detail count but never drops below one row:
            // 0 details give a span of 1.
            selector.setSpanRow(Math.max(details.length, 1));
            ReportService.ins().updateFillAreaWhenFillTask(selector.getAreaPoint(), fillTaskId, manager.getSheetName());
        }
        fillTask.set("reportcontent_tag", GzipTools.compressJson(workbook.toJSONString()));
        fillTask.set("fastfillstatus", "D");
        fillTask.set("ismodifyafterfill", false);
        FILL_TASK_HELPER.saveOne(fillTask);
        feedbackCustomdata(Collections.singletonMap("success", "true"));
    }
}
