/*
 * Stand-in for the host platform: attachments, kept in the store as "bos_attachment" rows
 * (formid, pkid, attachkey, name, url, size ...).
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Values;
import kd.bos.orm.query.QFilter;

public final class AttachmentServiceHelper {

    private AttachmentServiceHelper() {
    }

    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        QFilter filter = new QFilter("formid", "=", formId).and("pkid", "=", Values.toLong(pkId))
            .and("attachkey", "=", attachKey);
        List<Map<String, Object>> attachments = new ArrayList<>();
        for (DynamicObject row : Host.store().select("bos_attachment", filter.toArray(), null)) {
            attachments.add(new LinkedHashMap<>(row.values()));
        }
        return attachments;
    }
}
