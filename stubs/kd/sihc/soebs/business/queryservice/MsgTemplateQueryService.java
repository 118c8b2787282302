/*
 * Small working replacement of the sibling app (soebs): the message templates (soebs_msgtemplate)
 * of a scene, read from the store.
 */
package kd.sihc.soebs.business.queryservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class MsgTemplateQueryService {

    private static final HRBaseServiceHelper TEMPLATE_HELPER = new HRBaseServiceHelper("soebs_msgtemplate");

    /** The enabled templates of a scene (e.g. 4010) that the filter leaves, by number. */
    public DynamicObject[] queryMsgTemplate(QFilter filter, Long sceneCode) {
        QFilter sceneFilter = new QFilter("scene", "=", sceneCode).and("enable", "=", "1");
        return TEMPLATE_HELPER.load("", new QFilter[]{filter, sceneFilter}, "number");
    }
}
