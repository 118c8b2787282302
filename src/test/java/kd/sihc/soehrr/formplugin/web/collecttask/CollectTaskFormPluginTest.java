/*
 * Exercises the collect-task edit form over the collect-task fixture. The sessions cover the
 * defaults and picker filters of a new task, and the child forms that fill the report entry. They
 * also cover the confirm asked when a header field changes while rows exist, with No restoring the
 * old value, and the date-order checks. The last sessions cover save with its permission check,
 * publish creating one fill task per unit, and issuing a task that is linked back to its source
 * fill task.
 */
package kd.sihc.soehrr.formplugin.web.collecttask;

import org.junit.Test;

import kd.sihc.soehrr.Scenario;

public class CollectTaskFormPluginTest {

    private static final String DATA = "data src/test/resources/data/collecttask.json";

    @Test
    public void aNewTaskGetsItsDefaultsAndFiltersItsPickers() {
        // Record 0 with ADDNEW opens a blank task. The picker lines are checked with has, so only
        // their presence counts; the fill-unit list is limited to ids 12 and 14 and the period
        // picker to periodtype 31.
        Scenario.play(DATA, "open soehrr_collecttask 0 ADDNEW", "set disunit 12", "f7 fillunits 0",
            "open soehrr_collecttask 201", "f7 belongperiod 0")
            .inOrder("setValue ifinform = 1", "setValue tasksource = 0", "setValue org = #1(集团)",
                "year setComboItems", "starttime setMinDate", "reporttype setMustInput true")
            .has("f7 fillunits cancelled", "[list haos_adminorghr] filters [id in [12, 14]]",
                "f7 belongperiod filters [periodtype = 31]", "f7 belongperiod rows [#32(2025Q1)]");
    }

    @Test
    public void theChildFormsFillTheEntry() {
        // The batch setting without a selected row only tips. With row 2 selected, it fills the
        // period and derives its data start time. Answering Yes to the reporttype change leaves
        // rpttpl[0] = #42, and no row 1 or row 3 template is ever set.
        Scenario.play(DATA, "open soehrr_collecttask 201", "op addreport", "view soehrr_rpttpl", "close rows:41,44",
            "op batchsetting", "selectentry taskfillobjs 2", "op batchsetting", "view soehrr_batchsetting",
            "close {\"belongperiod\": 32}", "f7 fillunits 2", "view haos_adminorghr", "close rows:14",
            "view soehrr_collecttask", "set reporttype 1", "confirm Yes")
            .inOrder("[list soehrr_rpttpl] filters [reportclassify = 21 and (rpttype = 0)]", "rows 2",
                "rpttpl[2] = #44(人员流动表)", "tip: 请选择要执行的数据。", "belongperiod[2] = #32(2025Q1)",
                "datastarttime[2] = 2025-01-01", "fillunits[2] = [#14(上海子公司)]", "rpttpl[0] = #42(人才明细表)")
            .hasNot("rpttpl[3]", "rpttpl[1]");
    }

    @Test
    public void aChangeWithRowsAsksAndNoPutsTheOldValueBack() {
        // Each change on a task with rows asks first, and No puts back #21, #11 or false. A data
        // start later than the data end clears the start just set, and an end earlier than the
        // start clears the end.
        Scenario.play(DATA, "open soehrr_collecttask 201", "set reportclassify 22", "confirm No",
            "set reportclassify 22", "confirm Yes", "set disunit 12", "confirm No", "set islarge true", "confirm No",
            "set dataendtime[0] 2024-01-01", "set datastarttime[0] 2024-02-01", "set starttime 2030-01-01",
            "set endtime 2029-01-01")
            .inOrder("confirm(changeReportClass", "confirm answered No", "reportclassify = #21(人才统计)",
                "confirm(changeReportClass", "confirm answered Yes", "rpttpl[0] = #43(薪酬表)",
                "confirm(changeDisUnit", "disunit = #11(总部)", "confirm(changeLarge", "islarge = false",
                "tip: 数据开始时间不能晚于数据结束时间。", "datastarttime[0] = null", "tip: 结束时间不能早于开始时间。",
                "endtime = null");
    }

    @Test
    public void saveTipsTheEmptyOrgAndRefusesAFillUnitOutsideTheUsersScope() {
        // The first save only tips the empty org field and still stores 201 with its exe units.
        // The second save, after disunit 12 is confirmed, is refused with a permission error and
        // cancelled.
        Scenario.play(DATA, "open soehrr_collecttask 201", "set org null", "op save", "set disunit 12",
            "confirm Yes", "op save")
            .inOrder("fieldTip org: 值不能为空", "fieldTip disunit: ", "[store] save soehrr_collecttask #201",
                "exeunits = [#14(上海子公司)]", "error: 无”数据采集任务“的“保存”权限", "operation save cancelled");
    }

    @Test
    public void publishCreatesAFillTaskPerUnitThenOpensTheDetailPage() {
        // Publishing 201 creates one fill task per fill unit, 12 and 13. Task 202 has no fill
        // unit, so its publish fails. After renaming it, close asks about the unsaved change.
        Scenario.play(DATA, "open soehrr_collecttask 201", "op publish", "close", "print soehrr_filltask solution,exeunit",
            "open soehrr_collecttask 202", "op publish", "set name 空任务二", "close")
            .inOrder("[op] publish soehrr_collecttask [201] ok", "showForm soehrr_clcttaskdet",
                "success: 发布成功。", "[soehrr_collecttask] closed", "solution=201 exeunit=#12(华东分公司)",
                "solution=201 exeunit=#13(华南分公司)", "failed: “空任务”没有填报单位，不能发布。",
                "confirm(unsaved): 检测到您有更改内容，是否不保存直接退出？");
    }

    @Test
    public void anIssuedTaskIsConfirmedAndLinkedToItsFillTask() {
        // Opening ADDNEW with filltask 302 makes an issued task whose disunit defaults to 13. With
        // ismsg on and a future start time, publish opens the message page as timed_publish. Fill
        // task 302 then points at the new task 1000, and the new task's idlinks start from 203.
        Scenario.play(DATA, "open soehrr_collecttask 0 ADDNEW {\"filltask\": 302}", "set ismsg true",
            "set starttime 2099-01-01", "set fillunits[0] [13]", "op publish", "confirm Yes",
            "print soehrr_filltask hatchsolution,taskstatus", "print soehrr_collecttask idlinks")
            .inOrder("setValue disunit = #13(华南分公司)", "confirm(collectTaskForm", "[op] publish",
                "showForm soehrr_msgsend_pub", "parameteroptype=timed_publish", "#302 hatchsolution=1000",
                "hatchsolution=0 taskstatus=E", "idlinks=203,1000");
    }
}
