/*
 * Small working replacement of the sibling app (soebs): the message part of a message form.
 * Choosing a template (msgtemplate) fills the channels, the title, the bodies and whether the title
 * must be input from it.
 */
package kd.sihc.soebs.business.form;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class MsgTemplateSelectPlugin extends SoeAbstractFormPlugin {

    private static final String[] CONTENT_FIELDS = {"sendchannel", "thememustinput", "emailtheme", "emailtemplate",
        "smstemplate", "systemplate"};

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if ("msgtemplate".equals(e.getProperty().getName())) {
            DynamicObject template = (DynamicObject) e.getChangeSet()[0].getNewValue();
            for (String field : CONTENT_FIELDS) {
                getModel().setValue(field, template == null ? null : template.get(field));
            }
        }
    }
}
