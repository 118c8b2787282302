/*
 * Exports the person-detail list to a temp folder. Without a task the soess export template is
 * used, and three rows go to a file named after the entity. With task 101, after importing E005,
 * the soehrr template is used, and the file is named after unit 总部 with a fourteen-digit suffix.
 */
package kd.sihc.soehrr.formplugin.web.quickfill;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

import com.alibaba.excel.EasyExcel;

import kd.sihc.soehrr.Scenario;

public class GzReportExportEditTest {

    @Test
    public void fileIsNamedAfterTheUnitElseTheTemplateListSwitchesForThatExportAlone() throws IOException {
        File folder = Files.createTempDirectory("export").toFile();
        Scenario.play(DetailDataCommonImportEditTest.DATA, "list soehrr_persondetail", "export " + folder,
                "list soehrr_persondetail {\"filltaskid\": 101}",
                "import " + DetailDataCommonImportEditTest.xlsx("E005,周八"), "export " + folder)
            .inOrder("[export] templates [number like %soess%]: [#2(人员导出)]", "soehrr_persondetail.xlsx: 3 rows",
                "saved 1", "[export] templates [number like %soehrr%]", "/总部_明细数据信息_");
        // Only the export made under task 101 matches this name, so named[0] is that file.
        File[] named = folder.listFiles((dir, name) -> name.matches("总部_明细数据信息_\\d{14}\\.xlsx"));
        List<Object> rows = EasyExcel.read(named[0]).sheet().doReadSync();
        // The imported E005 row comes first, with no unit in column 2, and the stored rows carry
        // unit 11.
        assertEquals("[{0=E005, 1=周八, 2=null, 3=null}, {0=E001, 1=李四, 2=11, 3=null}, {0=E002, 1=王五, 2=11, 3=null}]",
            rows.toString());
    }
}
