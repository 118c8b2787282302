/*
 * Replays scripted sessions on the report-classification form against the strategy fixture and
 * checks the recorded trace. Each step string is a verb followed by its target and arguments. The
 * chained inOrder call lists trace fragments that must appear in that sequence, and hasNot lists
 * fragments that must never appear. The three sessions cover the leaf layout with system fetch and
 * its strategy list box, the checks on the number, the leaf flag and the parent picker, and
 * removing a data strategy that a report template still uses.
 */
package kd.sihc.soehrr.formplugin.web.basedata;

import org.junit.Test;

import kd.sihc.soehrr.Scenario;

public class RptClassifyFormPluginTest {

    private static final String DATA = "data src/test/resources/data/strategy.json";

    @Test
    public void aLeafWithSystemFetchListsItsStrategiesAndShowsTheClickedOne() {
        // Clicking item 702 in the list box swaps the embedded view to pk=702; reopening on record
        // 600 expects the fetch area and the strategy list hidden.
        Scenario.play(DATA, "open soehrr_reportclassify 601", "listbox listboxap 702", "open soehrr_reportclassify 600")
            .inOrder("caption=报表分类-人才统计", "setVisible true iscycrpt,issysgetdata",
                "listboxap addItems [701 竞赛获奖, 702 人员信息]", "listboxap activeItem 701",
                "showForm soehrr_datastrategview (InContainer in flex_datashow) pk=701", "[soehrr_datastrategview] open",
                "item 702 clicked", "pk=702", "caption=报表分类-人才报表", "setVisible false sysgetdata_flex,datastrategys");
    }

    @Test
    public void theNumberTheLeafFlagAndTheParentAreChecked() {
        // The parent picker must exclude the form's own number RC01, the number RC+1 is refused
        // and presave is cancelled, and record 600 still has child RC01, so turning on the leaf
        // flag is reset to false.
        Scenario.play(DATA, "open soehrr_reportclassify 601", "f7 parentreportclassify", "set number RC+1", "op presave",
            "open soehrr_reportclassify 600", "set leafcategory true")
            .inOrder("filters [number != RC01]", "rows [#600(人才报表)]", "fieldTip number: 编码不可包含中文",
                "tip: 编码字段用于生成工作表名称和跨表计算", "operation presave cancelled",
                "tip: 存在下级报表分类：RC01，不允许开启“末级分类”。", "setValue leafcategory = false")
            .hasNot("[op] presave");
    }

    @Test
    public void removingAStrategyInUseAsksAndSavesWithTheRulesToDelete() {
        // The first presave has no removed strategy and saves plainly; after 701 alone remains,
        // removing 702 triggers a confirm, No stops the submit, and Yes deletes only rule #1101,
        // never #1102.
        Scenario.play(DATA, "open soehrr_reportclassify 601", "op presave", "set datastrategys [701]", "op presubmit",
            "confirm No", "op presave", "confirm Yes")
            .inOrder("[op] presave", "[op] save soehrr_reportclassify [601] ok", "confirm(callback_presubmit",
                "人员信息：已被报表模板“人才模板”引用", "confirm answered No", "confirm(callback_presave",
                "confirm answered Yes", "[store] delete soehrr_rapidaccess #1101", "[op] save soehrr_reportclassify")
            .hasNot("#1102", "[op] submit");
    }
}
