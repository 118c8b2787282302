/*
 * Drives the spreadsheet fill page over the fill-task spreadsheet fixture, with the browser side
 * played by the test. An operation that needs the workbook first emits getSpreadJson naming a
 * callback. The test answers it through callBack with a workbook built by book, and status reads
 * the stored fill task afterwards for plain assertions. The sessions cover opening and cell
 * locking, sheet steps and row limits, save, report with failed check rules, repulse and reject
 * records, quoting summary data, Excel export and fast fill. The last test calls
 * CheckRuleEvaluator directly.
 */
package kd.sihc.soehrr.formplugin.web.collecttask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Host;
import kd.sdk.sihc.soehrr.common.internal.tools.GzipTools;
import kd.sihc.soehrr.Scenario;
import kd.sihc.soehrr.business.domain.report.CheckRuleEvaluator;

public class FillTaskPluginTest {

    private static final String DATA = "data src/test/resources/data/filltaskspread.json";

    /** B3, B4 and the total B5 of sheet T01 as the client sends them back. */
    private static String book(int b3, int b4, int b5) {
        // dataTable keys are zero-based row then column, so row "2" col "1" is B3 and row "4" col
        // "1" is B5. book(100, 20, 120) passes the rule B5=SUM(B3:B4), and book(100, 20, 130)
        // fails it.
        return "{\"sheets\": {\"T01\": {\"name\": \"T01\", \"index\": 0, \"data\": {\"dataTable\": {\"2\": {\"1\": {\"value\": "
            + b3 + "}}, \"3\": {\"1\": {\"value\": " + b4 + "}}, \"4\": {\"1\": {\"value\": " + b5 + "}}}}}}}";
    }

    /**
     * Wraps the method name and its JSON arg as the spreadCallBack event. For example,
     * callBack("savefilltaskspreaddata", book(...)) answers the getSpreadJson request that save
     * emits.
     */
    private static String callBack(String method, String arg) {
        return "event spreadsheetap spreadCallBack {\"methodName\": \"" + method + "\", \"arg\": " + arg + "}";
    }

    /**
     * Reads one field of a fill task from the host store once play has returned, so the assertion
     * sees what the steps persisted.
     */
    private static String status(long fillTaskId, String field) {
        return Host.store().find("soehrr_filltask", fillTaskId).getString(field);
    }

    @Test
    public void openingBuildsTheWorkbookFromTheSamplesLocksTheAreasAndSetsTheToolbar() {
        // In lock selections, r and c give the start cell and rc and cc give the row and column
        // counts. Sheet 1 is unlocked whole and then the 2×2 block from A1 is relocked. Task 302
        // gets the read-only toolbar, and user 2 coming from a message lacks the fill right, so a
        // notice shows and the page closes.
        Scenario.play(DATA, "open soehrr_filltaskapproval 301", "open soehrr_filltaskapproval 302",
                "user 2", "open soehrr_filltaskapproval 301 {\"from\": \"msg\"}", "confirm Yes")
            .inOrder("sheetcombo setComboItems T01,T02", "setSpreadJson", "2025年第一季度", "华东分公司",
                "attachmentnum setText 1", "labelapyear setText 2025年",
                "unLockCell[{\"si\":0,\"selections\":[{\"r\":2,\"c\":1,\"rc\":2,\"cc\":1}]}]",
                "lockCell[{\"si\":0,\"selections\":[{\"r\":4,\"c\":1,\"rc\":1,\"cc\":1}]}]", "unLockSheet[{\"si\":[1]}]",
                "lockCell[{\"si\":1,\"selections\":[{\"r\":0,\"c\":0,\"rc\":2,\"cc\":2}]}]",
                "setVisible true bar_save,report,datacheck,rejectrecord,export", "setVisible true maintaindetail,fastautofill",
                "open page=page3", "setVisible true unsubmit",
                "setVisible false bar_save,report,datacheck,importdata,viewflowchart,rejectrecord,repulsebox,export",
                "confirm(msg_no_permission, OK): 无“数据填报任务”的“填报”权限", "[soehrr_filltaskapproval] closed");
    }

    @Test
    public void stepsSwitchSheetsAndOnlyDetailSheetsTakeRowInserts() {
        // Stepping onto the last sheet T02 disables the next button. Inserting 2 rows at row 3
        // goes through, but 1001 rows exceeds the cap of 999. Back on T01, delete is refused
        // because T01 is not a detail sheet.
        Scenario.play(DATA, "open soehrr_filltaskapproval 301", "click filltasknextstep",
                "event spreadsheetap toolBarAskExecute {\"methodName\": \"insertRow\", \"arg\": {\"row\": 3, \"count\": 2}}",
                "event spreadsheetap toolBarAskExecute {\"methodName\": \"insertRow\", \"arg\": {\"count\": 1001}}",
                "click filltaskpreviousstep",
                "event spreadsheetap toolBarAskExecute {\"methodName\": \"deleteRow\", \"arg\": [2]}")
            .inOrder("setValue sheetcombo = T02", "setActiveSheet[{\"sheetName\":\"T02\"}]",
                "setEnable false filltasknextstep", "addRows[{\"sheet\":\"T02\",\"row\":3,\"count\":2}]",
                "tip: 单次增行最大值999。", "setValue sheetcombo = T01", "tip: 仅明细表可删除行。");
    }

    @Test
    public void saveKeepsTheClientWorkbookTheFillAreasAndTheUserInputs() {
        // updateMulValue marks B3 (row 2, col 1) as user input. Save stores the fill areas, then
        // fetches the workbook and stores it with the input record. Task 303's status does not
        // allow saving.
        Scenario.play(DATA, "open soehrr_filltaskapproval 301", "event spreadsheetap updateMulValue [{\"row\": 2, \"col\": 1}]",
                "op save", callBack("savefilltaskspreaddata", book(100, 20, 120)),
                "open soehrr_filltaskapproval 303", "op save")
            .inOrder("[op] save soehrr_filltask [301] ok", "save soehrr_filltaskarea",
                "getSpreadJson[{\"callBack\":\"savefilltaskspreaddata\"}]", "save soehrr_fillbyuserinput",
                "success: 保存成功。", "tip: 仅“暂存”、“待重新提交”、“待重新上报”的数据允许保存。");
        // reportcontent_tag holds the workbook gzip-compressed, so it is unpacked before looking
        // for the total 120 sent by book.
        assertTrue(GzipTools.uncompressJson(status(301, "reportcontent_tag")).contains("{\"value\":120}"));
        // A single edited cell yields exactly one user-input record.
        assertEquals(1, Host.store().select("soehrr_fillbyuserinput", null, null).size());
    }

    @Test
    public void reportSubmitsAfterTheFailedRuleIsConfirmedAndUnsubmitNeedsASubmittedTask() {
        // 130 ≠ 100 + 20, so the confirm lists the failed sum rule, and Yes submits anyway. The
        // first unsubmit works, and the second is refused because the task is no longer submitted.
        Scenario.play(DATA, "open soehrr_filltaskapproval 301", "op beforereport",
                callBack("saveandsubmitspreaddata", book(100, 20, 130)), "confirm Yes", "op unsubmit", "op unsubmit")
            .inOrder("confirm(submit_confirm_callback, OKCancel): 以下校验未通过：合计校验（T01!B5=SUM(B3:B4)）",
                "[op] submit soehrr_filltask [301] ok", "refreshed", "[op] unsubmit soehrr_filltask [301] ok",
                "tip: 仅“已提交”、“审批中”的填报任务允许撤销。");
        assertEquals("A", status(301, "billstatus"));
    }

    @Test
    public void checksRunTheTemplateRulesOnTheWorkbook() {
        // 130 fails the data check, 120 passes the audit, and after 130 is saved the gzw check
        // fails. Task 302 is not in a state that allows the check.
        Scenario.play(DATA, "open soehrr_filltaskapproval 301", "op datacheck",
                callBack("fillcheckrulebutton", book(100, 20, 130)), "op reporttest",
                callBack("filltaskauditreport", book(100, 20, 120)), "op save",
                callBack("savefilltaskspreaddata", book(100, 20, 130)), "op gzwdatacheck",
                "open soehrr_filltaskapproval 302", "op datacheck")
            .inOrder("error: 校验未通过：合计校验（T01!B5=SUM(B3:B4)）", "success: 审计通过。",
                "[op] gzwdatacheck soehrr_filltask [] failed: 国资委校核未通过：合计校验",
                "tip: 仅“暂存、待重新提交、待重新上报”的数据允许上报。");
    }

    @Test
    public void repulseOpensTheDialogOnReportedTracePagesAndRejectRecordsShowTheHistory() {
        // From the trace page, reported task 303 fetches the workbook and opens the repulse
        // message dialog, while unreported 301 is refused. Task 301 has no reject records, and
        // task 304 shows its history.
        Scenario.play(DATA, "open soehrr_filltaskapproval 303 {\"from\": \"trace\"}", "op repulsebox",
                callBack("aftergetjsontorepulse", book(80, 20, 100)), "view soehrr_msgsend_urge", "close",
                "open soehrr_filltaskapproval 301 {\"from\": \"trace\"}", "op repulsebox",
                "open soehrr_filltaskapproval 301", "op rejectrecord", "open soehrr_filltaskapproval 304", "op rejectrecord")
            .inOrder("setVisible true bar_save,repulsebox,export", "showForm soehrr_msgsend_urge (Modal)",
                "params={parameteroptype=repulse, page=repulseDetails, id=303, filltask=", "[soehrr_msgsend_urge] closed",
                "refreshed", "tip: 仅“已上报”的填报任务允许“打回”。", "tip: 暂无打回记录。",
                "showForm soehrr_repulserecordbox (Modal)", "setValue rejectreason[0] = 数据有误");
    }

    @Test
    public void quotingCopiesTheSummaryIntoTheFillAreasBeforeTheReport() {
        // User 2 lacks the quote right, and report before quoting is refused. The quote takes
        // summary 401 of collect task 202 and overwrites the workbook sent back (1, 2, 3) with the
        // summary values, shown by the escaped 300. Report then warns of an unfinished
        // subordinate, and Yes submits.
        Scenario.play(DATA, "user 2", "open soehrr_filltaskapproval 304", "op importandcoverdata",
                "view soehrr_sumreports", "close rows:401", "confirm Yes", "user 1",
                "open soehrr_filltaskapproval 304", "op beforereport", "op importandcoverdata",
                "view soehrr_sumreports", "close rows:401", "confirm Yes", callBack("filltaskimportdata", book(1, 2, 3)),
                "op beforereport", "confirm Yes", callBack("saveandsubmitspreaddata", book(300, 50, 350)))
            .inOrder("tip: 无“数据填报任务”的“引用数据”权限", "tip: 请先引用汇总数据，再进行“上报”。",
                "filters [collecttask = 202 and (sumstatus = 0)", "confirm(importdata, OKCancel)",
                "getSpreadJson[{\"callBack\":\"filltaskimportdata\"}]", "{\\\"value\\\":300}", "success: 引用成功。",
                "confirm(queryNoSummitOfHatchSolution, OKCancel): 成都子公司还未完成填报", "[op] submit soehrr_filltask [304] ok");
        // A successful submit leaves bill status B.
        assertEquals("B", status(304, "billstatus"));
    }

    @Test
    public void exportWritesTheWorkbookAsAnExcelFile() {
        // The export name ends with today's date in yyyyMMdd form, so it matches the file written
        // on the same day.
        String name = "2025年人才统计_" + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + ".xlsx";
        // Deletes any earlier export so the size check below can only pass on a file this run
        // wrote.
        new File("target/export", name).delete();
        Scenario.play(DATA, "open soehrr_filltaskapproval 303", "op exportdonothing")
            .has("[download] target/export/" + name + " (1 sheets)");
        assertTrue(new File("target/export", name).length() > 0);
    }

    @Test
    public void fastFillRunsTheJobAndMaintainDetailIsClosedWithTheTask() {
        // Closing the maintained-detail page asks before closing. Save during a running fast fill
        // is refused with a busy tip. The job then completes and refreshes the page, and task 304
        // has no detail data to fill from.
        Scenario.play(DATA, "open soehrr_filltaskapproval 301", "op maintaindetail", "view soehrr_filltaskapproval",
                "close", "confirm Yes", "open soehrr_filltaskapproval 301", "upload attachmentpanelap pom.xml",
                "op fastautofill", "confirm Yes", "op save",
                callBack("savefilltaskspreaddata", "{\"sheets\": {\"T02\": {\"name\": \"T02\", \"index\": 1}}}"),
                "open soehrr_filltaskapproval 304", "op fastautofill")
            .inOrder("[soehrr_mttalentmultipe] open page=page1_mt_301", "confirm(maintaindetail, OKCancel)", "[soehrr_mttalentmultipe] closed",
                "description=收入情况表", "confirm(fastautofill, OKCancel)", "{fastautofill=fastautofill}",
                "tip: 快速填数中，请稍后操作。", "job fastautofill COMPLETED", "refreshed",
                "tip: 没有检测到明细数据，请先“维护明细数据”，再进行“快速填数”。");
        // The filled workbook must contain a name taken from the detail data, and fastfillstatus
        // ends at D.
        String workbook = GzipTools.uncompressJson(status(301, "reportcontent_tag"));
        assertTrue(workbook.contains("韩梅梅"));
        assertEquals("D", status(301, "fastfillstatus"));
    }

    @Test
    public void rulesReadOtherSheetsQuotedNamesAndSums() {
        // Sheet "RT 01" holds A1 = 5 and B1 = "x"; sheet T2 holds A2 = 2 and A3 = 3. The space in
        // "RT 01" forces quoting in rules.
        JSONObject book = JSON.parseObject("{\"sheets\": {\"RT 01\": {\"data\": {\"dataTable\": {\"0\": {\"0\": "
            + "{\"value\": 5}, \"1\": {\"value\": \"x\"}}}}}, \"T2\": {\"data\": {\"dataTable\": {\"1\": {\"0\": "
            + "{\"value\": 2}}, \"2\": {\"0\": {\"value\": 3}}}}}}}");
        // References without a sheet resolve on the third argument, T2; 5 = 2 + 3 holds.
        assertTrue(CheckRuleEvaluator.check("'RT 01'!A1 = SUM(T2!A2:A3)", book, "T2"));
        // 2 × (3 − 1) / 4 = 1, which differs from "x", so <> holds.
        assertTrue(CheckRuleEvaluator.check("A2*(A3-1)/4 <> 'RT 01'!B1", book, "T2"));
        // 2 >= 3 is false.
        assertFalse(CheckRuleEvaluator.check("A2 >= A3", book, "T2"));
        // An unbalanced parenthesis yields false, not an exception.
        assertFalse(CheckRuleEvaluator.check("SUM(A2 = 1", book, "T2"));
    }
}
