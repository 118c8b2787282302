/*
 * Checks the fill-task list over the fill-task fixture. The sessions cover the filter that hides
 * tasks in state E, the per-row operation buttons chosen by task and bill status, and the fill
 * action with its edit lock and permission checks. They also cover issuing a sub task from an A/A
 * row, viewing an issued task, and submit after a confirm. The two inline data steps reload the
 * store with one row and deny a single permission each.
 */
package kd.sihc.soehrr.formplugin.web.collecttask;

import org.junit.Test;

import kd.sihc.soehrr.Scenario;

public class FillTaskListPluginTest {

    private static final String DATA = "data src/test/resources/data/filltask.json";

    @Test
    public void theListHidesIneffectiveTasksAndShowsTheRowButtonsByState() {
        // Rows are shown as field=value pairs joined by " | ". Task 303 in A/A gets fill and
        // issuetask, while 305, also A/A, gets only fill, and 301 in B/C gets only viewissuetask.
        Scenario.play(DATA, "list soehrr_filltask")
            .inOrder("filters [taskstatus != E]", "rows 4",
                "#301 name=年报 | orgalias=华东分公司 | taskstatus=B | billstatus=C | operationcolumnap=[viewissuetask]",
                "#302 name=年报 | orgalias=华南（代填） | taskstatus=C | billstatus=G | operationcolumnap=[fill]",
                "#303 name=年报 | orgalias=华北分公司 | taskstatus=A | billstatus=A | operationcolumnap=[fill, issuetask]",
                "#305 name=年报-华东 | orgalias=华东分公司 | taskstatus=A | billstatus=A | operationcolumnap=[fill]")
            .hasNot("#304");
    }

    @Test
    public void fillOpensTheFillFormUnlessAnotherUserHoldsTheLockOrARightIsMissing() {
        // Task 302 is being edited by another user, so fill asks and then opens read-only. Task
        // 303 opens the detail form for editing, and the 301 hyperlink opens in audit status. Fill
        // on 301 is refused by its status, and each denied permission yields its own tip.
        Scenario.play(DATA, "list soehrr_filltask", "select 302", "op fill", "confirm Yes", "view soehrr_filltask",
            "select 303", "op fill", "view soehrr_filltask", "hyperlink name 301", "view soehrr_filltask", "select 301",
            "op fill", "data {\"$settings\": {\"denied\": [\"soehrr_filltask/4715a0df000000ac\"]}, "
                + "\"soehrr_filltask\": [{\"id\": 1, \"taskstatus\": \"A\"}]}",
            "list soehrr_filltask", "hyperlink name 1",
            "data {\"$settings\": {\"denied\": [\"soehrr_filltask/47150e89000000ac\"]}, \"soehrr_filltask\": [{\"id\": 1}]}",
            "list soehrr_filltask", "hyperlink name 1")
            .inOrder("confirm(fillmutexbox, OKCancel): 张三 正在PC端编辑该记录", "showForm soehrr_filltaskapproval",
                "pk=302", "status=VIEW", "params={from=fill, id=302}", "showForm soehrr_detailfilltaskappr", "pk=303",
                "status=EDIT", "showForm soehrr_filltaskapproval", "pk=301", "billStatus=AUDIT",
                "tip: 仅“待上报”、“已打回”的任务允许填报。", "tip: 很抱歉。您没有“修改”“数据填报任务”的数据规则权限",
                "tip: 无“数据填报任务”的“查询”权限");
    }

    @Test
    public void issueOpensTheIssuePageAndTheIssuedTaskAndSubmitRunsAfterTheConfirm() {
        // Submit with no selection only tips. Issuing 303 opens a new collect task prefilled with
        // its org and class. Issuing 302 is refused, so no page gets filltask=302, and submitting
        // 303 after the confirm sets billstatus B.
        Scenario.play(DATA, "list soehrr_filltask", "item tblsubmit submit", "select 303", "op issuetask",
            "view soehrr_filltask", "select 301",
            "op viewissuetask", "view soehrr_filltask", "select 302", "op issuetask", "select 303",
            "item tblsubmit submit", "confirm Yes", "print soehrr_filltask billstatus")
            .inOrder("tip: 请选择要执行的数据。", "showForm soehrr_colltaskfillissue (MainNewTabPage) caption=新增数据采集任务",
                "status=ADDNEW", "params={filltask=303, orgid=1}", "disunit = #14(华北分公司)", "reportclassify = #21(年报)",
                "showForm soehrr_clcttaskdet (MainNewTabPage) caption=采集任务详情-年报-华东",
                "params={id=204}", "tip: 仅任务状态为“待上报”、单据状态为“暂存”的填报任务允许下发任务。",
                "confirm(submit_confirm_callback", "[op] submit soehrr_filltask [303] ok", "#303 billstatus=B")
            .hasNot("filltask=302");
    }
}
