/*
 * Imports four rows into task 101 and prints them. Every row is saved with status B and linked to
 * the task and collect task. E005 links to its employee, while blank numbers and the unmatched
 * E009 have no employee but are not refused.
 */
package kd.sihc.soehrr.formplugin.web.quickfill;

import java.io.IOException;

import org.junit.Test;

import kd.sihc.soehrr.Scenario;

public class PersonDetailImportEditTest {

    @Test
    public void rowsAreLinkedToTheEmployeeAndTheTasksAndBlankNumbersPass() throws IOException {
        Scenario.play(DetailDataCommonImportEditTest.DATA,
                "list soehrr_persondetail {\"filltaskid\": 101, \"reportclassifyid\": 601}",
                "import " + DetailDataCommonImportEditTest.xlsx("E005,周八", ",张无", ",无名", "E009,查无"),
                "print soehrr_persondetail number,employee,filltask,collecttask,fillbusinessstatus")
            .inOrder("saved 4, refused 0",
                "#1000001 number=E005 employee=#705(周八) filltask=#101(总部填报) collecttask=#201", "fillbusinessstatus=B",
                "#1000002 number= employee=null filltask=#101", "#1000003 number= employee=null",
                "#1000004 number=E009 employee=null filltask=#101(总部填报) collecttask=#201(2026年度人才统计) fillbusinessstatus=B");
    }
}
