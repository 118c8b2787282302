/*
 * Checks the collect-task detail page over the collect-task fixture. One session covers the
 * header, the success notice passed in through the open parameters, and the tabs that embed the
 * trace view, the summary list and the task info form in flex_def. The other sessions cover
 * complete and stop, which confirm first, and the permission and summary preconditions that cancel
 * them.
 */
package kd.sihc.soehrr.formplugin.web.collecttask;

import org.junit.Test;

import kd.sihc.soehrr.Scenario;

public class CollectTaskDetailFormPluginTest {

    private static final String DATA = "data src/test/resources/data/collecttask.json";

    @Test
    public void theHeaderNoticeAndTabsShowTheTask() {
        // The id 203 opening carries a success marker and the urgent op type, so the urge-success
        // tip shows. Opening 204 from summary reports hides the two bar items and passes
        // isRoot=false to the summary tab.
        Scenario.play(DATA, "open soehrr_clcttaskdet {\"id\": 203, \"successsIdf\": \"success\", \"parameteroptype\": \"urgent\"}",
            "click flexactive2", "click flexactive0", "open soehrr_clcttaskdet {\"id\": 204, \"fromSumReports\": \"1\"}")
            .inOrder("setValue name = 年报", "taskstatus = B", "setVisible true baritemap,baritemap1", "success: 催办成功。",
                "showForm soehrr_tasktraceview (InContainer in flex_def)", "collectTaskId=203",
                "showForm bos_list/soehrr_sumreports (InContainer in flex_def)", "isRoot=true",
                "showForm soehrr_collecttaskinfo (InContainer in flex_def) pk=203", "[soehrr_collecttaskinfo] open",
                "setVisible false baritemap,baritemap1", "success: 保存成功。", "isRoot=false");
    }

    @Test
    public void completeFinishesTheTaskAfterTheConfirmAndNeedsASummary() {
        // Completing 203 finishes it and moves its unreported fill task #302 to D with a stop
        // reason. Task 204 has no summary, so complete is refused. Stopping 203 afterwards sets
        // its status to D.
        Scenario.play(DATA, "open soehrr_clcttaskdet {\"id\": 203}", "op complete", "confirm Yes",
            "print soehrr_filltask taskstatus,stopreason", "open soehrr_clcttaskdet {\"id\": 204}", "op complete",
            "open soehrr_clcttaskdet {\"id\": 203}", "op stop", "confirm Yes", "print soehrr_collecttask status")
            .inOrder("confirm(completeTask", "[op] finish soehrr_collecttask [203] ok",
                "success: 完成采集任务。", "refreshed", "taskstatus = C", "save soebs_applog",
                "#302 taskstatus=D stopreason=采集任务已完成，填报任务未上报。", "tip: 请先进行数据汇总。",
                "operation complete cancelled", "confirm(stopTask", "success: 终止成功。", "#203 status=D");
    }

    @Test
    public void stoppingARootTaskStopsItsSubTasksAndNeedsThePermission() {
        // Stopping root task 203 also saves its sub task 204 and fill task 303, so both end with
        // status D; task 205 is refused for lack of the stop permission.
        Scenario.play(DATA, "open soehrr_clcttaskdet {\"id\": 203}", "op stop", "confirm Yes",
            "print soehrr_collecttask status", "open soehrr_clcttaskdet {\"id\": 205}", "op stop")
            .inOrder("confirm(stopTask", "[store] save soehrr_collecttask #204", "[store] save soehrr_filltask #303",
                "success: 终止成功。", "#203 status=D", "#204 status=D", "error: 无“数据采集任务”的“终止任务”权限",
                "operation stop cancelled");
    }
}
