/*
 * Checks the message-send pages over the message-send fixture. Each op type (publish, urgent,
 * repulse, timed_publish) chooses its caption, its button and its scene template. Send requires a
 * body for each chosen channel and refuses a repeat urge within five minutes. A timed publish
 * stores its messages on the fill tasks rather than sending them.
 */
package kd.sihc.soehrr.formplugin.web.collecttask;

import org.junit.Test;

import kd.sihc.soehrr.Scenario;

public class MsgSendPluginTest {

    private static final String DATA = "data src/test/resources/data/msgsend.json";

    /**
     * Switches to the trace view inside the detail page, from which the urge dialog is opened as a
     * child.
     */
    private static final String TRACE = "view soehrr_tasktraceview";

    @Test
    public void eachOpTypeGetsItsCaptionButtonRowsAndSceneTemplate() {
        // The urgent dialog lists only the units of the given ids 952 and 953; each open shows one
        // op type's caption, button and template in turn.
        Scenario.play(DATA, "open soehrr_collecttask 901", "op publish", "view soehrr_msgsend_pub",
            "show entryentity exeunit,msgnotifier", "open soehrr_clcttaskdet {\"id\": 903}", TRACE,
            "child soehrr_msgsend_urge {\"parameteroptype\": \"urgent\", \"id\": [952, 953]}",
            "show entryentity exeunit,msgnotifier", "open soehrr_msgsend_urge {\"parameteroptype\": \"repulse\", \"id\": 951}",
            "open soehrr_msgsend_pub {\"parameteroptype\": \"timed_publish\", \"id\": 903}")
            .inOrder("caption=发布通知", "setVisible true send", "msgtemplate = #801(发布通知)", "success: 发布成功。",
                "exeunit=#12(华东) msgnotifier=[#701(王一)]", "exeunit=#13(华南) msgnotifier=[#702(赵二)]",
                "caption=催办通知", "msgtemplate = #802(催办通知)", "exeunit=#17(深圳) msgnotifier=[#707(郑七)]",
                "caption=打回原因", "setVisible true besure", "msgtemplate = #803(打回通知)",
                "caption=定时发布通知", "setVisible true save");
    }

    @Test
    public void sendChecksTheBodyThenSendsAndUrgesAtMostOnceInFiveMinutes() {
        // The email channel (0,2) needs an email body before send proceeds. Urging 952 and 953
        // sends by SMS and system notice and reports success on the detail page. Urging 952 again
        // straight after is refused as too frequent.
        Scenario.play(DATA, "open soehrr_collecttask 901", "op publish", "view soehrr_msgsend_pub", "set sendchannel 0,2",
            "op send", "set emailtemplate 请填报", "op send", "open soehrr_clcttaskdet {\"id\": 903}", TRACE,
            "child soehrr_msgsend_urge {\"parameteroptype\": \"urgent\", \"id\": [952, 953]}", "op send", "discard", TRACE,
            "child soehrr_msgsend_urge {\"parameteroptype\": \"urgent\", \"id\": [952]}", "op send")
            .inOrder("tip: 请按要求填写“正文（邮件）”。", "operation send cancelled", "[message] email to 王一: 采集任务发布 | 请填报",
                "[message] sysnotice to 赵二", "successsIdf=success", "[message] sms to 赵二: 催办 | 请尽快上报。",
                "[message] sysnotice to 郑七", "[soehrr_clcttaskdet] success: 催办成功。", "tip: 操作太频繁，请五分钟后再试。",
                "operation send cancelled");
    }

    @Test
    public void aTimedPublishKeepsTheMessagesAndClosingUnsentReopensTheDetail() {
        // The timed publish writes each fill task's message JSON into msgcontent_tag, and no
        // [message] is ever sent. Closing the publishDetails page unsent reopens the detail with
        // successsIdf=close.
        Scenario.play(DATA, "open soehrr_msgsend_pub {\"parameteroptype\": \"timed_publish\", \"id\": 903}", "op send",
            "print soehrr_filltask msgcontent_tag",
            "open soehrr_msgsend_pub {\"parameteroptype\": \"publish\", \"id\": 903, \"page\": \"publishDetails\"}",
            "close")
            .inOrder("#951 msgcontent_tag=[{\"busObjId\":[951],\"channel\":\"sysnotice\"", "\"receiverIds\":[701]",
                "#953 msgcontent_tag=", "showForm soehrr_clcttaskdet", "successsIdf=close")
            .hasNot("[message]");
    }
}
