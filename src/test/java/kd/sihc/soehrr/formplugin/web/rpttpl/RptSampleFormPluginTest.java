/*
 * Tests the sample sheet soehrr_rptsample embedded in template form soehrr_rpttpl over
 * rpttpl.json, by replaying spreadsheet events and callbacks. Results are read back as
 * gzip-compressed sample JSON from the stored template, or as variables from the live sample
 * view's SheetManager invoker. Cases cover cleanup after a period-type change, no-op opens,
 * locking and maintain, and saving from client callbacks. They also cover refusing row deletes
 * over variables, cell listeners, the formula popup, and the no-formula confirm.
 */
package kd.sihc.soehrr.formplugin.web.rpttpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.host.Host;
import kd.sdk.sihc.soehrr.common.internal.SheetManager;
import kd.sdk.sihc.soehrr.common.internal.tools.GzipTools;
import kd.sihc.soehrr.Scenario;
import kd.sihc.soehrr.common.dto.RepRuntimeVar;

public class RptSampleFormPluginTest {

    private static final String DATA = "data src/test/resources/data/rpttpl.json";

    /**
     * Callers append the event JSON directly after the trailing space.
     */
    private static final String CALL_BACK = "event spreadsheetap spreadCallBack ";

    /**
     * The owning template id is entryId / 10, so entry 1012 is read from template 101 and 1021
     * from 102; null when the template has no such entry.
     */
    private static String storedSample(long entryId) {
        for (DynamicObject entry : Host.store().find("soehrr_rpttpl", entryId / 10).getDynamicObjectCollection(
            "entryentity")) {
            if (entry.getLong("id") == entryId) {
                return GzipTools.uncompressJson(entry.getString("samplejson_tag"));
            }
        }
        return null;
    }

    /**
     * reduce((a, b) -> b) keeps the last matching view, the most recently opened sample form; null
     * when none is open.
     */
    private static IFormView sampleView() {
        return Host.views().stream().filter(v -> "soehrr_rptsample".equals(v.getFormShowParameter().getFormId()))
            .reduce((a, b) -> b).orElse(null);
    }

    @Test
    public void openAfterPeriodTypeChangeCleansAndSavesTheSample() {
        // The period-change flag makes the open delete variable 3001 and save template 101 before
        // drawing the sheet. Variable fillunit is then placed at row 1, col 1 with value 总部.
        // Template 101 is not locked.
        Scenario.play(DATA, "open soehrr_rpttpl 101 {\"key_change_iscyctype\": true}")
            .inOrder("[store] delete soehrr_rpttplvar #3001",
                "[op] save soehrr_rpttpl [101] ok {ishasright=true, isshowmessage=false, saveBase=0}",
                "spreadsheetap.setSpreadJson", "spreadsheetap.batchInvoke[[[\"setWorkbookOptions\","
                    + "{\"newTabVisible\":false}],[\"setToolbarGroups\",{\"rpttype\":\"0\",\"collecttype\":\"1\"}],"
                    + "[\"hideRbForConfig\",{\"pageType\":\"4\",\"hide\":true}],[\"setBtnVis\",false],"
                    + "[\"setSheetName\",[\"RT01\"]],[\"setCopyType\",[[0,1]]]]]",
                "spreadsheetap.setVariables[[{\"number\":\"fillunit\",\"name\":\"填报单位\",\"row\":1,\"col\":1,"
                    + "\"value\":\"总部\"}]]")
            .hasNot("lockSheet");
        String sample = storedSample(1012L);
        assertFalse(sample, sample.contains("2024年"));
        // the validators in the fill area A3:C5 are gone, the one below it stays
        assertEquals(sample, 1, sample.split("validator", -1).length - 1);
        // Zero-based row 5 is sheet row 6, just below A3:C5, so the validator left is the one
        // outside the fill area.
        assertTrue(sample, sample.contains("\"5\":{\"0\":{\"validator\""));
    }

    @Test
    public void openWithoutPeriodChangeOrCurrentVersionLeavesTheStoreAsItIs() {
        // Neither 101 without the flag nor 103 writes to the store; both just draw the stored
        // workbook, and 103 has no variables.
        Scenario.play(DATA, "open soehrr_rpttpl 101", "open soehrr_rpttpl 103")
            .has("setSpreadJson[\"{\\\"version\\\":\\\"14.2.6\\\",\\\"allowUserDragDrop\\\"",
                "\\\"sheets\\\":{\\\"RT_zltest_collect_0049", "spreadsheetap.setVariables[[]]")
            .hasNot("[op] save", "[store]");
    }

    @Test
    public void lockedSampleLocksItselfAndMaintainUnlocks() {
        // Template 102 opens locked: the sheet, toolbar and ribbon are locked. rpt_modify unlocks
        // them and switches the ribbon to page type 4.
        Scenario.play(DATA, "open soehrr_rpttpl 102", "view soehrr_rptsample", "op rpt_modify")
            .inOrder("spreadsheetap.lockSheet[[\"Sheet1\"]]", "lockAllToolbarItems[true]",
                "hideRbForConfig[{\"pageType\":\"3\",\"hide\":true}]", "[op] locksheet soehrr_rptsample",
                "[soehrr_rpttpl] setVisible true rpt_modify",
                "unLockSheet[[\"Sheet1\"]]", "lockAllToolbarItems[false]",
                "hideRbForConfig[{\"pageType\":\"3\",\"hide\":false}]",
                "hideRbForConfig[{\"pageType\":\"4\",\"hide\":true}]", "setVariables", "[op] rpt_modify");
    }

    @Test
    public void saveOperationsStoreTheClientWorkbook() {
        // getsamplespreadjson asks for formulas first and the workbook second, and saves;
        // onlysavesample saves the workbook its callback returns.
        Scenario.play(DATA, "open soehrr_rpttpl 102", "view soehrr_rptsample",
            "op getsamplespreadjson",
            CALL_BACK + "{\"methodName\":\"getsampleformulas\",\"arg\":[{\"row\":2,\"col\":1,\"formula\":\"=B1\"}]}",
            CALL_BACK + "{\"methodName\":\"getsamplespreadjson\",\"arg\":{\"sheets\":{\"A\":{\"index\":0}}}}",
            "op onlysavesample",
            CALL_BACK + "{\"methodName\":\"onlysavesample\",\"arg\":{\"sheets\":{\"B\":{\"index\":0}}}}")
            .inOrder("getFormulas[{\"callBack\":\"getsampleformulas\"}]",
                "getSpreadJson[{\"callBack\":\"getsamplespreadjson\"}]", "[op] save soehrr_rpttpl [102] ok",
                "getSpreadJson[{\"callBack\":\"onlysavesample\"}]", "[op] save soehrr_rpttpl [102] ok");
        // The last save wins, so the stored sample is the B payload and not the A one.
        assertEquals("{\"sheets\":{\"B\":{\"index\":0}}}", storedSample(1021L));
    }

    @Test
    public void toolbarAskRefusesDeletingRowsThatHoldVariables() {
        // The variable sits at row 0, the cell the listener test edits, so deleting row 0 is
        // refused, while rows 1 and 2 go on to the spreadsheet.
        Scenario.play(DATA, "open soehrr_rpttpl 102", "view soehrr_rptsample",
            "event spreadsheetap toolBarAskExecute {\"methodName\":\"deleteRows\",\"arg\":{\"row\":0,\"rowCount\":1}}",
            "event spreadsheetap toolBarAskExecute {\"methodName\":\"deleteRows\",\"arg\":{\"row\":1,\"rowCount\":2}}")
            .inOrder("tip: 所删除的行列含有变量“填报单位”，不允许删除。",
                "executeToolbarItem[[\"deleteRows\",{\"row\":1,\"rowCount\":2}]]");
    }

    @Test
    public void spreadListenersRunOnTheirEvents() {
        // updateValue on the variable cell rewrites the variable's value; cellSelect asks for
        // formulas with the cell as cusArg.
        Scenario.play(DATA, "open soehrr_rpttpl 102", "view soehrr_rptsample",
            "event spreadsheetap updateValue {\"row\":0,\"col\":1,\"value\":\"分部\"}",
            "event spreadsheetap cellSelect {\"row\":2,\"col\":1}")
            .has("getFormulas[{\"callBack\":\"openformulajson\",\"cusArg\":{\"row\":2,\"col\":1}}]");
        List<RepRuntimeVar> vars = SheetManager.getSheetFromView(sampleView()).getInvoker()
            .getAllEnableByEntityId("soehrr_rpttplvar");
        assertEquals("分部", vars.get(0).getValue());
    }

    @Test
    public void formulaPopupReturnSetsTheFormulaAndSavesTheSample() {
        // The popup opens on cell 2,1 with =B1. Closing it with =B2 asks for all formulas, and
        // that callback sets =B2 and saves through onlysavesample. A second popup is opened and
        // closed without a cell.
        List<String> lines = Scenario.play(DATA, "open soehrr_rpttpl 102", "view soehrr_rptsample",
            CALL_BACK + "{\"methodName\":\"openformulajson\",\"arg\":\"=B1\",\"cusArg\":{\"row\":2,\"col\":1}}",
            "view soehrr_setformula", "close {\"cell\": {\"row\":2,\"col\":1,\"formula\":\"=B2\"}}",
            CALL_BACK + "{\"methodName\":\"getformula4savesheet\",\"arg\":[{\"row\":2,\"col\":1,\"formula\":\"=B1\"}]}",
            CALL_BACK + "{\"methodName\":\"openformulajson\",\"arg\":\"\",\"cusArg\":{\"row\":0,\"col\":0}}",
            "view soehrr_setformula", "close")
            .inOrder("[soehrr_setformula] open page=page3 status=ADDNEW params={cell={row=2, col=1}, formula==B1}",
                "getFormulas[{\"callBack\":\"getformula4savesheet\"}]", "setFormula[{", "\"formula\":\"=B2\"",
                "getSpreadJson[{\"callBack\":\"onlysavesample\"}]", "[soehrr_setformula] closed")
            .lines();
        // the popup closed without a cell asks nothing more
        assertEquals(1, lines.stream().filter(l -> l.contains("\"callBack\":\"getformula4savesheet\"")).count());
    }

    @Test
    public void noFormulasAskAndYesRunsTheParentNextStep() {
        // An empty formula list asks has_no_formulas. No stops there, and Yes runs the parent's
        // nextstep with has_no_formulas=0 and sends the form action, without asking for the
        // workbook.
        Scenario.play(DATA, "open soehrr_rpttpl 102", "view soehrr_rptsample",
            CALL_BACK + "{\"methodName\":\"getsampleformulas\",\"arg\":[]}", "confirm No",
            CALL_BACK + "{\"methodName\":\"getsampleformulas\",\"arg\":[]}", "confirm Yes")
            .inOrder("confirm(has_no_formulas, YesNo): 样例中没有设置公式，是否继续？", "confirm answered No",
                "confirm answered Yes", "[op] nextstep soehrr_rpttpl [102] ok {has_no_formulas=0}",
                "sendFormAction soehrr_rpttpl")
            .hasNot("getSpreadJson");
    }
}
