/*
 * Small working replacement of the sibling app (soebs): the message part of a form (fields
 * sendchannel "0" email / "1" sms / "2" system notice, comma separated; emailtheme; the bodies
 * emailtemplate, smstemplate, systemplate): which title and bodies the chosen channels still miss,
 * and the slide preview of the message.
 */
package kd.sihc.soebs.business.formservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.RichTextEditor;
import kd.bos.host.Host;
import kd.bos.host.Values;

public final class MsgTemplateFormService {

    private static final String[] CHANNEL_NAMES = {"邮件", "短信", "系统消息"};

    private MsgTemplateFormService() {
    }

    /** "邮件" when the email channel is chosen and its title is empty, else "". */
    public static String getThemeMustInputMsg(IFormView view) {
        return channels(view).contains("0") && isBlank(view.getModel().getValue("emailtheme")) ? CHANNEL_NAMES[0] : "";
    }

    /** The chosen channels whose body is empty, e.g. "短信、系统消息"; "" when none. */
    public static String getContentMustInputMsg(IFormView view) {
        List<String> missing = new ArrayList<>();
        for (String channel : channels(view)) {
            Object body = "0".equals(channel) ? ((RichTextEditor) view.getControl("emailtemplate")).getText()
                : view.getModel().getValue("1".equals(channel) ? "smstemplate" : "systemplate");
            if (isBlank(body)) {
                missing.add(CHANNEL_NAMES[Integer.parseInt(channel)]);
            }
        }
        return String.join("、", missing);
    }

    /** Shows the chosen template in the slide preview panel of the form. */
    public static void setSlidePreviewForm(IFormView view) {
        Host.print("[" + view.getFormShowParameter().getFormId() + "] slide preview of template "
            + Values.show(view.getModel().getValue("msgtemplate")));
    }

    private static List<String> channels(IFormView view) {
        List<String> channels = new ArrayList<>();
        for (String channel : String.valueOf(view.getModel().getValue("sendchannel")).split(",")) {
            if (channel.trim().matches("[012]")) {
                channels.add(channel.trim());
            }
        }
        return channels;
    }

    private static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }
}
