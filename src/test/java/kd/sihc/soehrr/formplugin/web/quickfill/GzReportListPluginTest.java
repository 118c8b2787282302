/*
 * Checks the person-detail list order, unit first and then newest, which gives 304, 303, 301, 302.
 * With 301 focused, compeview and trainview each open their view modally with id 301.
 */
package kd.sihc.soehrr.formplugin.web.quickfill;

import org.junit.Test;

import kd.sihc.soehrr.Scenario;

public class GzReportListPluginTest {

    @Test
    public void rowsAreOrderedByUnitThenNewestAndAViewOpensForTheFocusedRow() {
        Scenario.play("data examples/demo-data.json", "list soehrr_persondetail", "select 301",
                "op compeview", "view soehrr_persondetail", "op trainview")
            .inOrder("#304 ", "#303 ", "#301 ", "#302 ", "showForm soehrr_competviewshow (Modal)",
                "[soehrr_competviewshow] open page=page2 status=ADDNEW params={id=301}",
                "showForm soehrr_trainviewshow (Modal)", "[soehrr_trainviewshow] open page=page3 status=ADDNEW params={id=301}");
    }
}
