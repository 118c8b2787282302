/*
 * Checks the collect-task list over the collect-task fixture. The sessions cover the status filter
 * taken from flow_cusparam, the sort order and the submit progress column. They also cover the
 * number hyperlink that routes to the detail or issue page after a permission check, publish from
 * the toolbar on exactly one row, and delete with its 200-row limit.
 */
package kd.sihc.soehrr.formplugin.web.collecttask;

import java.util.stream.Collectors;
import java.util.stream.LongStream;

import org.junit.Test;

import kd.sihc.soehrr.Scenario;

public class CollectTaskListPluginTest {

    private static final String DATA = "data src/test/resources/data/collecttask.json";

    @Test
    public void theListFiltersSortsAndShowsTheProgress() {
        // flow_cusparam "B,C" becomes the status filter. The progress column shows submitted over
        // total fill tasks, such as 1/2 for #203. No row named in inOrder may carry an enable=
        // column.
        Scenario.play(DATA, "list soehrr_collecttask {\"flow_cusparam\": \"B,C\"}", "item tblpublish publish")
            .inOrder("filters [status in [B, C]] order by modifytime desc", "rows 3", "#203 ", "submitprogress=1/2",
                "#204 ", "submitprogress=0/1", "#205 ", "tip: 请选择要执行的数据。", "item tblpublish cancelled")
            .hasNot("enable=");
    }

    @Test
    public void theNumberOpensTheDetailOrTheIssuePageAfterThePermission() {
        // Task 203 opens its detail tab, task 205 is refused for lack of the query permission, and
        // task 206, an issued task, opens the issue page with its fill task 302.
        Scenario.play(DATA, "list soehrr_collecttask", "hyperlink number 203", "view soehrr_collecttask",
            "hyperlink number 205", "view soehrr_collecttask", "hyperlink number 206")
            .inOrder("showForm soehrr_clcttaskdet (MainNewTabPage) caption=数据采集任务-年报", "params={id=203}",
                "error: 无”数据采集任务“的“查询”权限", "showForm soehrr_colltaskfillissue (MainNewTabPage) pk=206",
                "params={filltask=302, orgid=1}");
    }

    @Test
    public void publishTakesOneRowAndSwitchesOrConfirmsAsTheTaskNeeds() {
        // Publish with two rows selected is refused. Row 201 publishes directly, and row 202
        // switches to the all-level publish dialog. Row 206 publishes after the confirm and opens
        // the urge message page, giving fill-task solutions 201, 201 and 206.
        Scenario.play(DATA, "list soehrr_collecttask", "select 201 202", "item tblpublish publish", "select 201",
            "item tblpublish publish", "select 202", "item tblpublish publish", "view soehrr_collecttask",
            "select 206", "item tblpublish publish", "confirm Yes", "print soehrr_filltask solution")
            .inOrder("tip: 仅支持一条数据操作。", "[op] publish soehrr_collecttask [201] ok", "save soebs_applog",
                "[op] alllevelpublish soehrr_collecttask [202] ok", "showForm soehrr_allleveltaskpub",
                "params={id=202, name=空任务, ismsg=true, parameteroptype=publish}", "confirm(collectTaskForm",
                "[op] publish soehrr_collecttask [206] ok", "showForm soehrr_msgsend_urge", "solution=201",
                "solution=201", "solution=206");
    }

    @Test
    public void deleteClearsTheBackLinkAndTakesAtMost200Rows() {
        // Builds "1 2 … 201", a selection of 201 ids, one more than the 200-row limit.
        String rows = LongStream.rangeClosed(1, 201).mapToObj(String::valueOf).collect(Collectors.joining(" "));
        // The oversized delete is cancelled. Deleting 206 removes it and resets fill task 302's
        // hatchsolution back to 0.
        Scenario.play(DATA, "list soehrr_collecttask", "select " + rows, "op delete", "select 206", "op delete",
            "print soehrr_filltask hatchsolution")
            .inOrder("tip: 最多可选择200条数据执行。", "operation delete cancelled", "[store] delete soehrr_collecttask #206",
                "#302 hatchsolution=0");
    }
}
