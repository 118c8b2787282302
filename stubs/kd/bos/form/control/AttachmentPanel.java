/*
 * Stand-in for the host platform: an attachment panel.
 */
package kd.bos.form.control;

import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.UploadListener;
import kd.bos.host.Values;

public class AttachmentPanel extends Control {

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    public void bindData(List<Map<String, Object>> attachments) {
        print("bindData " + Values.show(attachments));
    }
}
