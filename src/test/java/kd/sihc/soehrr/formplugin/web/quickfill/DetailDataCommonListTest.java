/*
 * Checks the person-detail list filtered by fill task. Confirmed custom delete of 302 removes it
 * from the store, leaves one row and flags task 101. Task 102 refuses delete and import with the
 * state-changed tip. Task 103 refuses delete while details are generated.
 */
package kd.sihc.soehrr.formplugin.web.quickfill;

import java.io.IOException;

import org.junit.Test;

import kd.sihc.soehrr.Scenario;

public class DetailDataCommonListTest {

    private static final String DATA = "data src/test/resources/data/quickfill.json";

    @Test
    public void rowsOfTheTaskAreDeletedAfterConfirmAndTheTaskFlagged() {
        // hasNot("#303 ") shows that the task-101 list never includes record 303.
        Scenario.play(DATA, "list soehrr_persondetail {\"filltaskid\": 101}", "select 302", "op customdelete",
                "confirm Yes", "print soehrr_filltask ismodifyafterfill")
            .inOrder("filters [filltask = 101]", "rows 2", "confirm(deleteentry, OKCancel): 删除选中的1条数据",
                "[store] delete soehrr_persondetail #302", "rows 1", "success: 删除成功。", "#101 ismodifyafterfill=true")
            .hasNot("#303 ");
    }

    @Test
    public void importAndDeleteAreRefusedOnAReportedTaskAndWhileDetailsAreGenerated() throws IOException {
        // hasNot ensures that no refusal reaches a confirm dialog and that no import runs.
        Scenario.play(DATA, "list soehrr_persondetail {\"filltaskid\": 102}", "select 303", "op customdelete",
                "import " + DetailDataCommonImportEditTest.xlsx("E005,周八"),
                "list soehrr_persondetail {\"filltaskid\": 103}", "op customdelete")
            .inOrder("tip: 当前数据填报任务状态已发生变化，不可操作。", "operation customdelete cancelled",
                "tip: 当前数据填报任务状态已发生变化，不可操作。", "operation importdata_hr cancelled",
                "tip: 明细数据生成中，请稍后操作。", "operation customdelete cancelled")
            .hasNot("confirm(", "[import]");
    }
}
