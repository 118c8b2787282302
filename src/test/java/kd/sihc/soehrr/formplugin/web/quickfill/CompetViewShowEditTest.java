/*
 * Checks entry deletion on the competition view: confirmed deletion of the selected entry of 301
 * saves the record instead of deleting it, leaves row 3012, and flags task 101. Entry deletion is
 * refused on 303, and 302 with nothing selected asks about zero rows.
 */
package kd.sihc.soehrr.formplugin.web.quickfill;

import org.junit.Test;

import kd.sihc.soehrr.Scenario;

public class CompetViewShowEditTest {

    private static final String DATA = "data src/test/resources/data/quickfill.json";

    @Test
    public void selectedEntryIsDeletedAndTheTaskFlaggedButNotOnAReportedTask() {
        // hasNot ensures entry 3011 is gone and no persondetail record is deleted by any of the
        // three attempts.
        Scenario.play(DATA, "open soehrr_competviewshow {\"id\": 301}", "selectentry entryentity 0", "op deleteentry",
                "confirm Yes", "show entryentity", "print soehrr_filltask ismodifyafterfill",
                "open soehrr_competviewshow {\"id\": 303}", "selectentry entryentity 0", "op deleteentry",
                "open soehrr_competviewshow {\"id\": 302}", "op deleteentry")
            .inOrder("confirm(deleteentry, OKCancel): 删除选中的1条数据", "[store] save soehrr_persondetail #301",
                "success: 删除成功。", "entryentity: 1 rows", "entryid=3012", "#101 ismodifyafterfill=true",
                "tip: 当前数据填报任务状态已发生变化，不可操作。", "operation deleteentry cancelled",
                "confirm(deleteentry, OKCancel): 删除选中的0条数据")
            .hasNot("entryid=3011 ", "delete soehrr_persondetail");
    }
}
