/*
 * Checks the shared person-detail import. With a fill task and report class, those go in as ext
 * params, soehrr templates are offered, only that task's records are updated, and fast fill ends
 * as C. Without a task, soess templates are offered and repeated numbers are refused. xlsx is
 * reused by the other quickfill tests.
 */
package kd.sihc.soehrr.formplugin.web.quickfill;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import com.alibaba.excel.EasyExcel;

import kd.sihc.soehrr.Scenario;

public class DetailDataCommonImportEditTest {

    static final String DATA = "data src/test/resources/data/quickfill.json";

    /** An import file: the header number,name, then one "number,name" a row (an empty number stays blank). */
    static String xlsx(String... rows) throws IOException {
        File file = new File(Files.createTempDirectory("import").toFile(), "detail.xlsx");
        List<List<String>> data = new ArrayList<>();
        for (String row : rows) {
            // split with -1 keeps the empty first field of ",甲", so that row gets a null number;
            // "E001,李四" becomes [E001, 李四] and ",甲" becomes [null, 甲].
            data.add(Arrays.asList(row.split(",", -1)[0].isEmpty() ? null : row.split(",")[0], row.split(",")[1]));
        }
        // A single header row, number and name, comes before the data rows.
        EasyExcel.write(file).head(Arrays.asList(Collections.singletonList("number"), Collections.singletonList("name")))
            .sheet().doWrite(data);
        return file.getPath();
    }

    @Test
    public void importForATaskUpdatesOnlyItsRecordsAndCompletesThem() throws IOException {
        // E001 matches stored 301 of task 101 and is renamed, and 303 of another task is left
        // alone. E005 has no match and becomes new record 1000001 with the task's class and unit.
        Scenario.play(DATA, "list soehrr_persondetail {\"filltaskid\": 101, \"reportclassifyid\": 601}",
                "import " + xlsx("E001,李四改", "E005,周八"),
                "print soehrr_persondetail name,sourcetype,reportclassify,fillunit", "print soehrr_filltask fastfillstatus")
            .inOrder("ext params {\"filltask\":\"101\",\"entityId\":\"soehrr_persondetail\",\"collecttask\":\"201\","
                + "\"reportclassify\":\"601\"}", "templates [number like %soehrr%]: [#1(明细数据导入)]",
                "stored records they update [#301(李四)]", "saved 2, refused 0",
                "#301 name=李四改 sourcetype=国资报表 reportclassify=#601(人才明细) fillunit=#11(总部)",
                "#303 name=李四 sourcetype= ", "#1000001 name=周八 sourcetype=国资报表 reportclassify=#601(人才明细)",
                "#101 fastfillstatus=C");
    }

    @Test
    public void importWithoutATaskOffersOtherTemplatesAndKeepsTheRepeatCheck() throws IOException {
        // Rows count from the header as 1. E001 (row 2) repeats a stored number. Both blank
        // numbers become wbimport#0, so ",乙" on row 4 is refused, leaving one row saved.
        Scenario.play(DATA, "list soehrr_persondetail", "import " + xlsx("E001,李四", ",甲", ",乙"))
            .inOrder("ext params {}", "templates [number like %soess%]: [#2(人员导入)]", "stored records they update []",
                "row 2 refused: number E001 repeated", "row 4 refused: number wbimport#0 repeated", "saved 1, refused 2");
    }
}
