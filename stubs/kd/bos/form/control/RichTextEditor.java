/*
 * Stand-in for the host platform: a rich text editor, bound to the view's field of the same key.
 */
package kd.bos.form.control;

import kd.bos.host.Values;

public class RichTextEditor extends Control {

    public String getText() {
        return Values.toText(view.getModel().getValue(key));
    }
}
