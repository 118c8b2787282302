/*
 * Stand-in for the host platform: a control of a view. What it changes on the client is printed.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.host.Host;

public class Control {

    protected String key;

    protected IFormView view;

    private final List<ClickListener> clickListeners = new ArrayList<>();

    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    protected final List<UploadListener> uploadListeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    public List<ClickListener> getClickListeners() {
        return clickListeners;
    }

    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    public List<UploadListener> getUploadListeners() {
        return uploadListeners;
    }

    /** Prints what the control does on the client (stand-in helper). */
    protected void print(String what) {
        Host.print("[" + (view == null ? "?" : view.getFormShowParameter().getFormId()) + "] " + key + " " + what);
    }
}
