/*
 * Opens the repulse-record box soehrr_repulserecordbox for a task id and checks its grid. For task
 * 101 the rows run newest first, each with repulser, time and reason. For an id with no records
 * the form opens with nothing written.
 */
package kd.sihc.soehrr.formplugin.web.collecttask;

import org.junit.Test;

import kd.sihc.soehrr.Scenario;

public class RepulseRecordFormPluginTest {

    @Test
    public void theRejectRecordsAreListedNewestFirst() {
        Scenario.play("data examples/demo-data.json", "open soehrr_repulserecordbox {\"records\": 101}")
            .inOrder("repulser[0] = 张三", "repulsetime[0] = 2026-11-20 09:30:00", "repulsetime[1] = 2026-11-01",
                "rejectreason[0] = 口径不一致", "rejectreason[1] = 数据缺失");
    }

    @Test
    public void aTaskWithoutRecordsLeavesTheGridEmpty() {
        // hasNot("setValue") covers the whole log, so id 999 must open the box without writing any
        // field.
        Scenario.play("data examples/demo-data.json", "open soehrr_repulserecordbox {\"records\": 999}")
            .has("[soehrr_repulserecordbox] open").hasNot("setValue");
    }
}
