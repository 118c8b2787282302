/*
 * Tests the Excel import dialog soehrr_importexcel that task 501's fill form opens, reusing DATA,
 * OPEN and the store helpers of FillDetailRptPluginTest. A real workbook built with EasyExcel is
 * uploaded. The first test covers template download, how an upload is shown, and the permission
 * and bill-status gates on start. The second covers reading up to a row limit, with a background
 * job saving the rest and the later save and reopen seeing every row.
 */
package kd.sihc.soehrr.formplugin.web.largedetail;

import static kd.sihc.soehrr.formplugin.web.largedetail.FillDetailRptPluginTest.DATA;
import static kd.sihc.soehrr.formplugin.web.largedetail.FillDetailRptPluginTest.OPEN;
import static kd.sihc.soehrr.formplugin.web.largedetail.FillDetailRptPluginTest.area;
import static kd.sihc.soehrr.formplugin.web.largedetail.FillDetailRptPluginTest.detailFile;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.alibaba.excel.EasyExcel;

import kd.bos.host.Host;
import kd.sihc.soehrr.Scenario;

public class ImportExcelPluginTest {

    /** A workbook whose sheet T02 holds the two title rows and then rows X1, X2 ... */
    private static String xlsx(int rows) throws IOException {
        // A fresh temp directory per call keeps two workbooks from overwriting each other within
        // one scenario.
        File file = new File(Files.createTempDirectory("importexcel").toFile(), "明细.xlsx");
        List<List<Object>> data = new ArrayList<>();
        data.add(Arrays.asList("人才明细表"));
        data.add(Arrays.asList("工号", "姓名"));
        for (int i = 1; i <= rows; i++) {
            data.add(Arrays.asList("X" + i, "导入" + i));
        }
        // needHead(false) writes the title and column rows as plain data, so X1 lands on the third
        // row, where the detail area begins.
        EasyExcel.write(file).sheet("T02").needHead(false).doWrite(data);
        return file.getAbsolutePath();
    }

    @Test
    public void uploadKeepsTheFileAndClicksAreGatedByPermissionAndBillStatus() throws IOException {
        // As user 2 start fails on the missing import permission. Once user 1 submits the task,
        // start is refused by its bill status.
        Scenario.play(DATA, OPEN, "op importexcel", "view soehrr_importexcel", "click btndown",
                "upload fileupload " + xlsx(3), "user 2", "click btnstart", "user 1", "view soehrr_detailfilltask",
                "op submit", "view soehrr_importexcel", "click btnstart")
            .inOrder("showForm soehrr_importexcel (Modal)", "params={filltaskid=501, spreadkey=spreadsheetap, pagenumber=soehrr_filltask",
                "showForm soehrr_emptyspread", "[download] target/export/人才明细_", "setValue filename = 明细.xlsx",
                "setValue serverUrl = target/fileservice/", "setVisible true flestate,flefinishedupload,btnstart,btnreupload",
                "error: 无“数据填报任务”的“导入Excel”权限", "tip: 仅“暂存”、“待重新提交”、“待重新上报”的数据允许导入。");
    }

    @Test
    public void startReadsTheExcelUpToTheRowLimitAndTheBackgroundJobSavesTheRest() throws IOException {
        // Start before any upload fails for want of a file. The 1005-row upload replaces
        // 501_T02.json, returns {T02=1005} to the parent and locks both sheets. The first page
        // then shows only 1000 rows until the job completes, and the reopen shows all 1005.
        Scenario.play(DATA, OPEN, "op importexcel", "view soehrr_importexcel", "click btnstart",
                "upload fileupload " + xlsx(1005), "click btnstart", "view soehrr_detailfilltask", "op save",
                "event spreadsheetap spreadCallBack {\"methodName\": \"getcompressrangejson\", \"arg\": \"\"}", OPEN)
            .inOrder("error: 导入失败：no file at null", "[file] delete 501_T02.json",
                "job importExcel dispatched: kd.sihc.soehrr.formplugin.web.largedetail.SaveExcelDataTask",
                "returnDataToParent {T02=1005}", "[soehrr_importexcel] closed", "lockSheet[{\"si\":[0,1]}]",
                "\"totalNum\":1000,\"row\":2,\"col\":0,\"locked\":false,\"data\":[[\"X1\",\"导入1\"]",
                "job importExcel COMPLETED", "success: 保存成功。", "\"totalNum\":1005,\"row\":2,\"col\":0");
        assertEquals(1005, detailFile(501, "T02").getLong("totalnum"));
        // 1005 rows from row 3 end at row 1007.
        assertEquals("A3:B1007", area("T02"));
        assertEquals(true, Host.store().find("soehrr_filltask", 501).getBoolean("isimportsuccess"));
    }
}
