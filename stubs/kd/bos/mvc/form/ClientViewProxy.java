/*
 * Stand-in for the host platform: what the server sends to the browser; every call is printed
 * (long arguments shortened). Calls to a spreadsheet control also reach its browser side (SpreadClient).
 */
package kd.bos.mvc.form;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.host.Host;

public class ClientViewProxy implements IClientViewProxy {

    private static final int SHOWN = 400;

    private final IFormView view;

    public ClientViewProxy(IFormView view) {
        this.view = view;
    }

    private void print(String what) {
        Host.print("[" + view.getFormShowParameter().getFormId() + "] client " + what);
    }

    static String shorten(Object value) {
        String text = value instanceof String ? (String) value : JSON.toJSONString(value);
        return text.length() > SHOWN ? text.substring(0, SHOWN) + "...(" + text.length() + " chars)" : text;
    }

    @Override
    public void setFieldProperty(String key, String property, Object value) {
        print(key + "." + property + " = " + shorten(value));
    }

    @Override
    public void invokeControlMethod(String key, String methodName, Object... args) {
        print(key + "." + methodName + shorten(args));
        SpreadClient.invoke(view.getPageId(), key, methodName, args);
    }

    @Override
    public void addAction(String action, Object param) {
        print("action " + action + " " + shorten(param));
    }
}
