/*
 * Plays one scenario over msgsend.json that drives the repulse dialog soehrr_msgsend_urge, opened
 * from the task-trace view of collect task 903. The first send has no reason, so the reason field
 * turns mandatory and a tip appears. The second send carries a reason and repulses fill task 951.
 * A later repulse of task 952 is refused. The record box of 951 then lists who repulsed it and
 * why.
 */
package kd.sihc.soehrr.formplugin.web.collecttask;

import org.junit.Test;

import kd.sihc.soehrr.Scenario;

public class RepulseReasonFormPluginTest {

    @Test
    public void onlyAReportedTaskIsRepulsedWithItsReasonAndRecord() {
        // hasNot runs over the whole log, so the refusal tip for 952 must come with no repulse
        // operation on 952 at any point.
        Scenario.play("data src/test/resources/data/msgsend.json", "open soehrr_clcttaskdet {\"id\": 903}",
            "view soehrr_tasktraceview", "child soehrr_msgsend_urge {\"parameteroptype\": \"repulse\", \"id\": 951}",
            "op send", "set rejectreason 数据有误", "set isreject false", "op send", "print soehrr_filltask taskstatus,billstatus",
            "view soehrr_tasktraceview", "child soehrr_msgsend_urge {\"parameteroptype\": \"repulse\", \"id\": 952}",
            "set rejectreason 再改", "op send", "open soehrr_repulserecordbox {\"records\": 951}")
            .inOrder("setVisible true rejectreasonflex", "rejectreason setMustInput true", "tip: 请按要求填写“打回原因”。",
                "setVisible false isrejectflex", "[op] repulse soehrr_filltask [951] ok",
                "[soehrr_clcttaskdet] success: 打回成功。", "[soehrr_msgsend_urge] closed", "#951 taskstatus=C billstatus=F",
                "[soehrr_clcttaskdet] tip: 仅“已上报”的填报任务允许打回。", "repulser[0] = 管理员", "rejectreason[0] = 数据有误")
            .hasNot("[op] repulse soehrr_filltask [952]");
    }
}
