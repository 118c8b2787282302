/*
 * Exercises the large-detail fill form soehrr_detailfilltask over largedetail.json, mostly on task
 * 501 with detail sheet T02. The tests cover the virtual-mode spreadsheet and its paging, row
 * insert and delete, and saving through the compressed range callback. They also cover report and
 * unsubmit, quoting summary data, repulse and reject records, export, test-data generation and
 * fast fill. Each test replays commands through Scenario and then reads Host.store directly to
 * check what was persisted. ImportExcelPluginTest reuses DATA, OPEN, detailFile and area.
 */
package kd.sihc.soehrr.formplugin.web.largedetail;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.sdk.sihc.soehrr.common.internal.tools.GzipTools;
import kd.sihc.soehrr.Scenario;
import kd.sihc.soehrr.business.domain.largedetail.LargeDetailRptService;

public class FillDetailRptPluginTest {

    static final String DATA = "data src/test/resources/data/largedetail.json";

    static final String OPEN = "open soehrr_detailfilltask 501";

    /**
     * arg is spliced in as raw JSON, so a string argument must carry its own quotes, as the
     * callers' "\"\"" and quoted range do.
     */
    private static String callBack(String method, String arg) {
        return "event spreadsheetap spreadCallBack {\"methodName\": \"" + method + "\", \"arg\": " + arg + "}";
    }

    /** The task's detail file row of a sheet: {url, totalnum}. */
    static DynamicObject detailFile(long fillTaskId, String sheet) {
        // Finds the task's entryentity row whose rpttplnum equals the sheet; null when the task
        // has no row for that sheet.
        return Host.store().find("soehrr_filltask", fillTaskId).getDynamicObjectCollection("entryentity").stream()
            .filter(entry -> sheet.equals(entry.getString("rpttplnum"))).findFirst().orElse(null);
    }

    static String area(String sheet) {
        // Scans every soehrr_filltaskarea row regardless of task and takes the first with the
        // sheet number; get() throws when none matches.
        return Host.store().select("soehrr_filltaskarea", null, null).stream()
            .filter(row -> sheet.equals(row.getString("sheetnumber"))).findFirst().get().getString("areapoint");
    }

    @Test
    public void fillFromTheListDrawsTheFirstPageOfTheDetailFileAndTheMessageGateCloses() {
        // As user 2 the message-opened form lacks the fill permission, so it confirms and closes
        // after Yes. Earlier, as user 1, the first page is 100 of 105 rows, drawn from row 2, with
        // the 2x2 header block at 0,0 locked.
        Scenario.play(DATA, "list soehrr_filltask", "select 501", "op fill", "user 2",
                "open soehrr_detailfilltask 501 {\"from\": \"msg\"}", "confirm Yes")
            .inOrder("showForm soehrr_detailfilltaskappr", "sheetcombo setComboItems T02,T01", "setSpreadJson", "setVirtualMode[{\"virtualMode\":true",
                "setVirtualPageData[{\"si\":0,\"page\":0,\"pageSize\":100,\"totalNum\":105,\"row\":2,\"col\":0",
                "lockCell[{\"si\":0,\"selections\":[{\"r\":0,\"c\":0,\"rc\":2,\"cc\":2}]}]",
                "showForm soehrr_emptyspread (InContainer in empytspread)",
                "setVisible true bar_save,report,datacheck,rejectrecord,export,barimport", "setVisible true barimport",
                "confirm(msg_no_permission, OK): 无“数据填报任务”的“填报”权限", "[soehrr_detailfilltask] closed");
    }

    @Test
    public void nextPageRowInsertsAndTheRangeDataRewriteTheDetailFile() {
        // Sheet 0 gets two rows, the second with a third cell "x", and sheet 1 gets one row; the
        // stored row 1 reads [N2, 新2], so only the two columns are kept.
        String range = "\"" + GzipTools.compressJson("{\"0\": [[\"N1\", \"新1\"], [\"N2\", \"新2\", \"x\"]], \"1\": [[\"5\"]]}")
            + "\"";
        // Page 1 starts at row 102 (2 title rows + 100). A count of 1001 is refused against the
        // limit of 999. Deleting on T01 is refused because it is not the detail sheet. The save
        // asks for 107 rows, which is 105 plus the 2 inserted.
        Scenario.play(DATA, OPEN, callBack("loadnextpage", "{\"page\": 1}"),
                "event spreadsheetap toolBarAskExecute {\"methodName\": \"insertRow\", \"arg\": {\"count\": 1001}}",
                "event spreadsheetap toolBarAskExecute {\"methodName\": \"insertRow\", \"arg\": {\"row\": 4, \"count\": 2}}",
                "click filltasknextstep", "event spreadsheetap toolBarAskExecute {\"methodName\": \"deleteRow\", \"arg\": [2]}",
                "click filltaskpreviousstep", "op save", callBack("getcompressrangejson", range))
            .inOrder("\"page\":1,\"pageSize\":100,\"totalNum\":105,\"row\":102,\"col\":0,\"locked\":false,\"data\":[[\"E101\"",
                "tip: 单次增行最大值999。", "addRows[{\"sheet\":\"T02\",\"row\":4,\"count\":2}]", "setActiveSheet[{\"sheetName\":\"T01\"}]",
                "tip: 仅明细表可删除行。", "setActiveSheet[{\"sheetName\":\"T02\"}]",
                "getRangeValues[{\"callBack\":\"getcompressrangejson\",\"ranges\":[{\"si\":0,\"row\":2,\"col\":0,\"rowCount\":107",
                "success: 保存成功。", "[file] upload 501_T02.json", "[store] save soehrr_filltask #501", "hideLoading");
        // The area follows the 107 rows asked for, not the 2 returned: it starts at A3, and 3 +
        // 107 - 1 = 109.
        assertEquals("A3:B109", area("T02"));
        DynamicObject file = detailFile(501, "T02");
        // totalnum counts only the rows that sheet 0 of the range payload actually held.
        assertEquals(2, file.getLong("totalnum"));
        assertEquals("[N2, 新2]", java.util.Arrays.toString(LargeDetailRptService.readDetailFile(file.getString("url")).get(1)));
    }

    @Test
    public void reportSubmitsAfterTheRangeDataAndUnsubmitNeedsASubmittedTask() {
        // The empty range callback completes the report, and 501 is submitted. The first unsubmit
        // succeeds, and the second is refused because 501 is no longer submitted. Task 504 cannot
        // be reported while it holds detail data that still needs fast fill.
        Scenario.play(DATA, OPEN, "op beforereport", callBack("getcompressrangejson", "\"\""), "op unsubmit", "op unsubmit",
                "open soehrr_detailfilltask 504", "op beforereport")
            .inOrder("showLoading 数据正在处理中", "[op] submit soehrr_filltask [501] ok", "refreshed", "success: 上报成功。",
                "[op] unsubmit soehrr_filltask [501] ok", "tip: 仅“已提交”、“审批中”的填报任务允许撤销。",
                "tip: 存在明细数据，请进行“快速填数”后再进行上报。");
        assertEquals("A", Host.store().find("soehrr_filltask", 501).getString("billstatus"));
    }

    @Test
    public void summaryDataIsQuotedIntoTheDetailFileRepulseAndRejectRecordsOpenTheirForms() {
        // Task 503 quotes summary 401 of collect task 202, writing three rows and protecting sheet
        // 1. Its reject record only tips that there are none, while 501 opens the record box. From
        // the trace, repulse is refused for 501 and opens the message form for 502.
        Scenario.play(DATA, "open soehrr_detailfilltask 503", "op importandcoverdata", "view soehrr_sumreports",
                "close rows:401", "confirm Yes", "op rejectrecord", OPEN, "op rejectrecord",
                "open soehrr_detailfilltask 501 {\"from\": \"trace\"}", "op repulsebox",
                "open soehrr_detailfilltask 502 {\"from\": \"trace\"}", "op repulsebox")
            .inOrder("filters [collecttask = 202", "confirm(importdata, OKCancel)", "success: 引用成功。",
                "\"totalNum\":3,\"row\":2,\"col\":0,\"locked\":false,\"data\":[[\"S001\",\"汇总甲\"],[\"S002\",\"汇总乙\"],[\"S003\"",
                "setWorksheetOptions[[{\"options\":{\"isProtected\":true},\"si\":1}]]", "tip: 暂无打回记录。",
                "showForm soehrr_repulserecordbox (Modal)", "tip: 仅“已上报”的填报任务允许“打回”。",
                "showForm soehrr_msgsend_urge (Modal)");
        assertEquals(true, Host.store().find("soehrr_filltask", 503).getBoolean("isimportdata"));
    }

    @Test
    public void exportTestDataAndUploadTags() {
        // Generating test data deletes the old 501_T02.json and writes 200 rows; uploading a file
        // to the attachment panel gives it the description 人才明细表.
        Scenario.play(DATA, OPEN, "op exportdonothing", "op gendetailtestdata", "upload attachmentpanelap pom.xml")
            .inOrder("[download] target/export/人才明细_", "success: 导出成功。", "[file] delete 501_T02.json",
                "\"totalNum\":200,\"row\":2,\"col\":0,\"locked\":false,\"data\":[[\"1-1\",\"1-2\"]", "description=人才明细表");
        // 200 rows from row 3 end at row 202.
        assertEquals("A3:B202", area("T02"));
    }

    @Test
    public void fastFillWritesTheDetailsAndClosingAsksToCloseTheMaintainPage() {
        // Fast fill on 501 finds no details and is cancelled. Closing the fill form after Yes also
        // closes the maintain page it opened. On 504 the confirmed job completes and rewrites T02
        // with two rows.
        Scenario.play(DATA, OPEN, "op fastautofill", "op maintaindetail", "view soehrr_detailfilltask", "close",
                "confirm Yes", "open soehrr_detailfilltask 504", "op fastautofill", "confirm Yes")
            .inOrder("tip: 没有检测到明细数据", "operation fastautofill cancelled", "showForm soehrr_mttalentmultipe",
                "confirm(maintaindetail, OKCancel)",
                "[soehrr_mttalentmultipe] closed", "[soehrr_detailfilltask] closed", "confirm(fastautofill, OKCancel)",
                "job fastautofill COMPLETED", "[file] upload 504_T02.json",
                "\"totalNum\":2,\"row\":2,\"col\":0,\"locked\":false,\"data\":[[\"P001\",\"李雷\"],[\"P002\",\"韩梅梅\"]]");
    }
}
