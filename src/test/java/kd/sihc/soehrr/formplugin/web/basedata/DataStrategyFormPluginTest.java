/*
 * Scenario tests for the data strategy form, all played over strategy.json. They cover opening an
 * existing or new record, changing the query source with its plan drawer, report field lookup and
 * drawer parameters, and the save checks ending in a list refresh. Each test asserts that the
 * expected transcript lines appear in order.
 */
package kd.sihc.soehrr.formplugin.web.basedata;

import org.junit.Test;

import kd.sdk.sihc.soehrr.business.extpoint.IReportDataConverter;
import kd.sihc.soehrr.Scenario;

public class DataStrategyFormPluginTest {

    /**
     * Shared data file loaded first in every scenario.
     */
    private static final String DATA = "data src/test/resources/data/strategy.json";

    /** A customer's converter, as a plugin row names it. */
    public static class Converter implements IReportDataConverter {
    }

    @Test
    public void openBindsTheGridToTheQueryAndRestoresTheCondition() {
        // Record 701 shows its filter grid and saved condition and makes advconaprule visible; a
        // new record (id 0) opens in ADDNEW status with advconaprule hidden.
        Scenario.play(DATA, "open soehrr_datastrategy 701", "open soehrr_datastrategy 0")
            .inOrder("caption=系统取数策略-竞赛获奖", "setFilterFieldKeys [number, name, org.name]",
                "SetValue {\"filterRow\":[{\"fieldName\":\"org.name\",\"value\":\"总部\"}]}",
                "setFilterColumns [number:工号, name:姓名, org.name:所属组织]", "setVisible true advconaprule",
                "setVisible true report_vectorap", "status=ADDNEW", "setVisible false advconaprule");
    }

    @Test
    public void aNewQueryDropsItsPlansOnSaveClosesTheDrawerAndRebuildsTheMapping() {
        // Changing the query object clears report fields, closes the plan drawer and rebuilds the
        // mapping; saving then deletes the old plan 801.
        Scenario.play(DATA, "open soehrr_datastrategy 701", "click report_vectorap", "set personbizobj biz_org",
            "set personqueryobj hrpi_unknown", "set personqueryobj hrpi_personquery", "print soebs_reportplan",
            "set personbizobj biz_person", "set reportfield[0] 902", "op save")
            .inOrder("setValue reportfield[0] = null", "[soebs_reportplanconfig] closed", "sendFormAction soebs_reportplanconfig",
                "SetValue {\"filterRow\":[]}", "setValue queryfieldnumber[0] = number", "setValue queryfieldname[2] = 所属组织",
                "#801 id=801", "[op] save soehrr_datastrategy [701] ok", "[store] delete soebs_reportplan #801");
    }

    @Test
    public void reportFieldsOfTheSourceAndThePlanDrawer() {
        // The F7 for report fields filters on biz_person. The drawer gets the classification and
        // plan ids, a new record gets the tip asking for the query configuration number, and
        // closing the drawer clears report.
        Scenario.play(DATA, "open soehrr_datastrategy 701", "f7 reportfield 0", "click report_vectorap",
            "open soehrr_datastrategy 0", "click report_vectorap", "open soehrr_datastrategy 702",
            "click report_vectorap", "view soebs_reportplanconfig", "close")
            .inOrder("f7 reportfield filters [objid = biz_person]", "rows [#902(工号), #901(姓名)]",
                "showForm soebs_reportplanconfig (PageDrawer)", "params={reportClassifyId=701, id=801, queryPage=hrpi_personquery",
                "tip: 请先填写“查询配置编码”。", "params={reportClassifyId=702, id=802", "[soebs_reportplanconfig] closed",
                "setValue report = null");
    }

    @Test
    public void saveChecksTheSourceTheMappingAndThePluginThenRefreshesTheList() {
        // Saves are refused in turn for a source change on 701, an empty mapping on 702, field 901
        // mapped twice, and a plugin class that does not implement the converter interface. The
        // Converter class then passes, the save succeeds and the list refreshes.
        Scenario.play(DATA, "open soehrr_datastrategy 701", "set personbizobj biz_org", "op save",
            "list soehrr_datastrategy", "hyperlink name 702", "view soehrr_datastrategy", "op save",
            "set reportfield[0] 901", "set reportfield[1] 901", "op save", "set reportfield[1] 902",
            "set pluginpath[0] java.lang.String", "op save",
            "set pluginpath[0] kd.sihc.soehrr.formplugin.web.basedata.DataStrategyFormPluginTest$Converter", "op save")
            .inOrder("tip: 该系统取数策略已经发布过快速填报任务，不允许修改“数据源”。", "operation save cancelled",
                "tip: 请按要求填写“数据映射关系”。", "tip: 数据源字段名称“姓名”重复设置", "tip: 插件类必须实现接口",
                "setValue condition_tag = {\"filterRow\":[]}", "[op] save soehrr_datastrategy [702] ok",
                "[list soehrr_datastrategy] rows 2", "sendFormAction bos_list");
    }
}
