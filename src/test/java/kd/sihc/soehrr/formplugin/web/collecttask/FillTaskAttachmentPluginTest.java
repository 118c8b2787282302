/*
 * Checks that the fill-task approval page shows its collect task's attachments read-only, and
 * binds none when the fill task has no collect task.
 */
package kd.sihc.soehrr.formplugin.web.collecttask;

import org.junit.Test;

import kd.sihc.soehrr.Scenario;

public class FillTaskAttachmentPluginTest {

    @Test
    public void theCollectTaskAttachmentsAreShownReadOnly() {
        Scenario.play("data examples/demo-data.json", "open soehrr_filltaskapproval 101")
            .inOrder("[soehrr_filltaskattach] setStatus VIEW", "attachment.v = [{\"id\":501",
                "attachment bindData [{id=501", "visible=1001");
    }

    @Test
    public void aFillTaskWithoutCollectTaskBindsNothing() {
        // The inline data gives fill task 7 the solution 0, so the attachment sub-form still opens
        // but bindData must never appear.
        Scenario.play("data {\"haos_adminorghr\": [{\"id\": 1}], \"soehrr_filltask\": [{\"id\": 7, \"solution\": 0, \"exeunit\": 1}]}", "open soehrr_filltaskapproval 7")
            .has("[soehrr_filltaskattach] open").hasNot("bindData");
    }
}
