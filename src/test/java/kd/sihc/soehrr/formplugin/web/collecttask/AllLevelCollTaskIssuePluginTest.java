/*
 * Drives the all-level publish dialog of collect task 901 over the message-send fixture. Every
 * test starts from the same four steps in OPEN and appends its own steps through with. The
 * sessions check, in turn, the permitted org tree with its default notifiers, the limits on the
 * template and employee pickers, and the ensure step. Ensure publishes each level and links the
 * new collect and fill tasks through idlinks and hatchsolution.
 */
package kd.sihc.soehrr.formplugin.web.collecttask;

import org.junit.Test;

import kd.sihc.soehrr.Scenario;

public class AllLevelCollTaskIssuePluginTest {

    private static final String DATA = "data src/test/resources/data/msgsend.json";

    /**
     * Loads the data, opens task 901, runs alllevelpublish and switches the active view to the
     * issue dialog.
     */
    private static final String[] OPEN = {DATA, "open soehrr_collecttask 901", "op alllevelpublish",
        "view soehrr_allleveltaskpub"};

    /**
     * Builds the full step list from OPEN plus the given lines; for example, OPEN's 4 entries and
     * 2 extra lines give an array of 6, with the extras at indexes 4 and 5.
     */
    private static String[] with(String... lines) {
        // copyOf pads the new tail with nulls, and the arraycopy below then overwrites every one
        // of them.
        String[] all = java.util.Arrays.copyOf(OPEN, OPEN.length + lines.length);
        System.arraycopy(lines, 0, all, OPEN.length, lines.length);
        return all;
    }

    @Test
    public void theDialogShowsThePermittedTreeWithDefaultNotifiersOrHidesTheMessagePart() {
        // The pid column shows the tree shape, with #3 under #2 under #1. 深圳 and 吴六 lie outside
        // the permitted tree and must not show. Reopening with ismsg false hides the notifier
        // column and the message area.
        Scenario.play(with("show treeentryentity pid,fillorgname,msgnotifier", "open soehrr_collecttask 901",
            "set ismsg false", "op alllevelpublish"))
            .inOrder("caption=人才统计-任务发布", "setCollapse false", "{teci=fillorgname}", "msgtemplate = #801(发布通知)",
                "systemplate = 请及时填报。", "#1 pid=null fillorgname=华东 msgnotifier=[#701(王一)]",
                "#2 pid=1 fillorgname=上海", "#3 pid=2 fillorgname=浦东 msgnotifier=[#704(李四)]",
                "#4 pid=1 fillorgname=杭州 msgnotifier=[]", "#5 pid=null fillorgname=华南",
                "setVisible false msgnotifier,advconbaritemap,msgnoticeflex")
            .hasNot("深圳", "吴六");
    }

    @Test
    public void thePickersKeepToTheScenesTemplatesAndAtMostTenEmployees() {
        // Closing the employee list with 11 rows exceeds the limit of ten and only gets a tip. The
        // advanced picker applied to rows 0 and 3 copies the same two notifiers into both tree
        // rows #1 and #4.
        Scenario.play(with("f7 msgtemplate", "item advconbaritemap", "selectentry treeentryentity 3",
            "f7 msgnotifier 3", "view hrpi_employee", "close rows:701,702,703,704,705,707,708,709,710,711,712",
            "selectentry treeentryentity 0 3", "item advconbaritemap", "view hrpi_empnewf7querylist",
            "close rows:707,708", "show treeentryentity msgnotifier"))
            .inOrder("f7 msgtemplate filters [id in [801]]", "tip: 请选择要执行的数据。", "[list hrpi_employee] filters [empstatus = 1]",
                "tip: 最多可以选择10位接收人。", "[list hrpi_empnewf7querylist] filters [empstatus = 1]",
                "#1 msgnotifier=[#707(郑七), #708(冯八)]", "#4 msgnotifier=[#707(郑七), #708(冯八)]");
    }

    @Test
    public void ensureNeedsNotifiersThenPublishesEveryLevelAndSendsTheMessages() {
        // The first ensure is cancelled because row 3 has no notifier. After 707 is added, each
        // fill org gets a collect task whose idlinks chain the parent ids, such as 901 → 1000008 →
        // 1000014. Each fill task's hatchsolution points at the child collect task spawned for it.
        Scenario.play(with("op ensure", "selectentry treeentryentity 3", "f7 msgnotifier 3", "view hrpi_employee",
            "close rows:707", "op ensure", "print soehrr_collecttask name,disunit,idlinks",
            "print soehrr_filltask solution,exeunit,hatchsolution"))
            .inOrder("tip: 请按要求填写消息通知人。", "operation ensure cancelled", "[op] publish soehrr_collecttask [901] ok",
                "[op] alllevelpublish_do soehrr_collecttask [901] ok", "[message] sysnotice to 王一: 采集任务发布 | 请及时填报。",
                "[message] sysnotice to 郑七", "[message] sysnotice to 李四", "showForm soehrr_clcttaskdet",
                "[soehrr_allleveltaskpub] closed", "name=人才统计-华东 disunit=#12(华东) idlinks=901,1000008",
                "name=人才统计-华东-上海 disunit=#14(上海) idlinks=901,1000008,1000014",
                "solution=901 exeunit=#12(华东) hatchsolution=1000008", "solution=1000008 exeunit=#15(杭州)",
                "solution=1000014 exeunit=#16(浦东)");
    }
}
