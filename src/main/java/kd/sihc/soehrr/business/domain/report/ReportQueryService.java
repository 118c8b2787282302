/*
 * Finds the fill-object rows of a collect task that a given executing unit must fill.
 * getRptTplsByCollectTask does the matching. getRptTplByFillTasks resolves a fill task to its
 * collect task, taken from the solution field, and to its executing unit, and the sheet-number
 * lookups scan that result. Every call reloads from the database.
 */
package kd.sihc.soehrr.business.domain.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 报表领域查询服务：填报任务所用的报表模板，即其采集任务中填报单位含该任务执行单位的填报对象行，
 * 每行带报表模板 rpttpl、所属期间 belongperiod 及采集任务的年度 year
 */
public class ReportQueryService {

    private static final HRBaseServiceHelper FILL_TASK_HELPER = new HRBaseServiceHelper("soehrr_filltask");

    private static final HRBaseServiceHelper COLLECT_TASK_HELPER = new HRBaseServiceHelper("soehrr_collecttask");

    /**
     * 采集任务分给某执行单位的填报对象行（按工作表顺序），采集任务不存在时为空
     */
    public DynamicObject[] getRptTplsByCollectTask(Long collectTaskId, long exeunitId) {
        List<DynamicObject> rows = new ArrayList<>();
        // A null id and an unknown collect task both give an empty array.
        DynamicObject collectTask = collectTaskId == null ? null : COLLECT_TASK_HELPER.loadSingle(collectTaskId);
        if (collectTask == null) {
            return new DynamicObject[0];
        }
        for (DynamicObject row : collectTask.getDynamicObjectCollection("taskfillobjs")) {
            // A row counts when any of its fillunits entries has fbasedataid_id equal to the unit
            // id.
            boolean assigned = row.getDynamicObjectCollection("fillunits").stream()
                .anyMatch(unit -> unit.getLong("fbasedataid_id") == exeunitId);
            // Rows without a template are dropped, because callers read the template's number.
            if (assigned && row.getDynamicObject("rpttpl") != null) {
                // The collect task's year is copied onto each returned row in memory so that
                // callers can read it with the row; nothing is saved here.
                row.set("year", collectTask.getString("year"));
                rows.add(row);
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }

    /**
     * 填报任务的全部报表模板行
     */
    public DynamicObject[] getRptTplByFillTasks(Long fillTaskId) {
        DynamicObject fillTask = FILL_TASK_HELPER.loadSingle(fillTaskId);
        // A missing task, or a task without an executing unit, gives an empty array.
        if (fillTask == null || fillTask.getDynamicObject("exeunit") == null) {
            return new DynamicObject[0];
        }
        return getRptTplsByCollectTask(fillTask.getLong("solution"), fillTask.getDynamicObject("exeunit").getLong("id"));
    }

    /**
     * 填报任务中编码（工作表名）为 sheetNumber 的报表模板行，没有时为null
     */
    public DynamicObject getRptTplByFillTask(Long fillTaskId, String sheetNumber) {
        for (DynamicObject row : getRptTplByFillTasks(fillTaskId)) {
            // The number must match exactly, case included. If several rows share a number, the
            // first one wins.
            if (row.getDynamicObject("rpttpl").getString("number").equals(sheetNumber)) {
                return row;
            }
        }
        return null;
    }

    /**
     * 同 getRptTplByFillTask
     */
    public DynamicObject getRptTplByFillTaskAndSheetNumber(Long fillTaskId, String sheetNumber) {
        return getRptTplByFillTask(fillTaskId, sheetNumber);
    }
}
