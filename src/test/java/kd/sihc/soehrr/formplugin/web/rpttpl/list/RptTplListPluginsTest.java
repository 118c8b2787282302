/*
 * Tests the report template list plugins by replaying scripted actions through Scenario.play over
 * the data in rpttpl.json, then matching the expected transcript lines. Each scenario takes the
 * data file first and then action strings: a list to open, searches, a selection, toolbar items
 * and operations. One test checks search filters and row counts. One checks how rule expressions
 * are shown. The delete test also reads the page cache of the list view to count the serialized
 * items left under the delete key.
 */
package kd.sihc.soehrr.formplugin.web.rpttpl.list;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import kd.bos.form.IFormView;
import kd.bos.host.Host;
import kd.sdk.sihc.soehrr.common.internal.tools.GzipTools;
import kd.sdk.sihc.soehrr.common.model.ReportCacheDto;
import kd.sihc.soehrr.Scenario;

public class RptTplListPluginsTest {

    /**
     * Passed as the first argument of every Scenario.play call, ahead of the list action.
     */
    private static final String DATA = "data src/test/resources/data/rpttpl.json";

    @Test
    public void versionFilterLimitsTheRowsToThatVersion() {
        Scenario.play(DATA, "list soehrr_rpttplverrule", "search rpttpl_version isnewversion",
            "search rpttpl_version isnowedit", "search reportconfid 102", "search rpttpl_version")
            .inOrder("rpttpl_version(报表模板版本: [isnewversion 当前版本, isnowedit 编辑版本])]",
                "rows 3", "filters [repentryid in [1011, 1021]]", "#5001", "#5003",
                "filters [repentryid in [1012, 1021]]", "#5002", "#5003",
                "filters [reportconfid in [102], repentryid in [1021]]", "filters [reportconfid in [102]]", "rows 1");
    }

    @Test
    public void expressionShownWithPoints() {
        Scenario.play(DATA, "list soehrr_rpttplverrule")
            .has("#5001 name=合计校验 | reportconfid=#101(人员统计表) | expressionshow=RT01.B3>=RT01.C3",
                "expressionshow=RT 01.B4=SUM(RT02.B3:B5)", "#5003 name=空校验 | reportconfid=#102(机构统计表) | "
                    + "expressionshow=");
    }

    @Test
    public void templateListChecksSelectionAndPreparesTheDelete() {
        Scenario.play(DATA, "list soehrr_rpttpl", "op audit", "item delete delete", "select 101 102", "op submit",
            "op delete")
            .inOrder("tip: 请选择要执行的数据。", "operation audit cancelled", "tip: 请选择要执行的数据。",
                "item delete cancelled", "[op] submit soehrr_rpttpl [101, 102] ok {from=bos_list}",
                "[op] delete soehrr_rpttpl [101, 102] ok "
                    + "{ignorerefentityids=soehrr_rpttplarea,soehrr_rpttplvar,soehrr_rpttplverrule}");
        // Takes the first view Host holds; the test relies on it being the list the scenario
        // opened.
        IFormView list = Host.views().iterator().next();
        // The page cache's delete entry holds gzip-serialized ReportCacheDto items, and seven are
        // expected for the two selected templates, 101 and 102.
        List<ReportCacheDto> deleted = GzipTools.fromByteSerialized(list.getPageCache().get("delete"));
        assertEquals(7, deleted.size());
    }
}
