/*
 * Drives the summary-report list soehrr_sumreports over filltask.json. It covers opening the list
 * from a collect-task detail, its filters, and the summing-units text and toolbar for root and
 * non-root tasks. It also covers the set-final-version and data-check operations, the check result
 * handed to the result form through the page cache, and number hyperlinks gated by bill status and
 * permission. Tests append BARE after DATA to switch to a minimal data set for the refusal paths.
 */
package kd.sihc.soehrr.formplugin.web.collecttask;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.form.IFormView;
import kd.bos.host.Host;
import kd.sihc.soehrr.Scenario;

public class SumReportListPluginTest {

    private static final String DATA = "data src/test/resources/data/filltask.json";

    /**
     * One collect task 1 whose disunit 11 is not among the admin orgs [12], and one summary report
     * 2 of it; loading it mid-scenario gives the failed check and the missing summary permission.
     */
    private static final String BARE = "data {\"$settings\": {\"adminOrgs\": [12]}, \"soehrr_collecttask\": [{\"id\": 1, "
        + "\"disunit\": 11}], \"soehrr_sumreports\": [{\"id\": 2, \"collecttask\": 1}]}";

    @Test
    public void theListShowsOneTaskOfEveryOrgWithItsUnitsAndTheRootToolbar() {
        // The flexactive2 click opens the list for task 203 as root, which shows gzwdatacheck and
        // two rows; the list opened directly with isRoot false hides gzwdatacheck and baritemap2
        // and shows only row 403.
        Scenario.play(DATA, "open soehrr_clcttaskdet {\"id\": 203}", "click flexactive2",
            "list soehrr_sumreports {\"collectTaskId\": 204, \"isRoot\": false}")
            .inOrder("params={collectTaskId=203, isRoot=true}", "setVisible true gzwdatacheck",
                "filters [collecttask = 203, org in [1] or (org != 1)]", "rows 2", "#401 ", "sumorgstext=华东分公司",
                "#402 number=SUM-002 | org=#2(子集团)", "sumorgstext=华东分公司；总部；华北分公司",
                "setVisible false gzwdatacheck", "setVisible false baritemap2", "rows 1", "#403");
    }

    @Test
    public void setFinalVersionMovesTheFlagAndTheDataCheckShowsItsResults() {
        // Setting 402 final saves 401 and then 402, taking the flag off one and putting it on the
        // other. Checking 401 passes, checking 402 opens the modal result form, and BARE's report
        // 2 fails with an error.
        Scenario.play(DATA, "list soehrr_sumreports {\"collectTaskId\": 203}", "select 402", "op setfinalvarsion",
            "select 401", "op gzwdatacheck", "select 402", "op gzwdatacheck", BARE,
            "list soehrr_sumreports {\"collectTaskId\": 1}", "select 2", "op gzwdatacheck")
            .inOrder("[store] save soehrr_sumreports #401", "[store] save soehrr_sumreports #402",
                "isfinalversion=false", "isfinalversion=true", "updateView", "success: 校核通过。",
                "showForm soehrr_gzwvalidatorresult (Modal)", "error: 校核失败。");
    }

    @Test
    public void theFailuresReachTheResultFormSortedBySheet() {
        Scenario.play(DATA, "list soehrr_sumreports {\"collectTaskId\": 203}", "select 402", "op gzwdatacheck");
        // The result form gets the failures only through the page-cache key gzwcheckresult, so the
        // test searches every open view for the one that holds it.
        IFormView list = Host.views().stream().filter(view -> view.getPageCache().get("gzwcheckresult") != null)
            .findFirst().get();
        String result = list.getPageCache().getBigObject("gzwcheckresult");
        // The failures are sorted by sheet: 华北分公司 comes before 华南分公司, and no 华东 row is present.
        assertTrue(result, result.indexOf("华北分公司") < result.indexOf("华南分公司") && !result.contains("华东"));
    }

    @Test
    public void theNumberOpensAnEffectiveSummaryAfterThePermission() {
        // Report 401 opens audited in a new tab with its fill task 301, report 402 is refused with
        // the effective-only tip, and BARE's report 2 is refused for lack of the summary
        // permission.
        Scenario.play(DATA, "list soehrr_sumreports {\"collectTaskId\": 203}", "hyperlink number 401", "view bos_list",
            "hyperlink number 402", BARE, "list soehrr_sumreports {\"collectTaskId\": 1}", "hyperlink number 2")
            .inOrder("showForm soehrr_sumreports (MainNewTabPage) pk=401", "billStatus=AUDIT",
                "params={collectTaskId=203, fillTaskIds=[301], fromBillListHyperLinkClick=fromBillListHyperLinkClick}",
                "tip: 仅“生效中”的汇总数据允许查看。", "error: 无“数据采集任务”的“汇总”权限，请联系管理员。");
    }
}
