/*
 * Stand-in for the host platform: an F7 list is about to open from a list's filter panel.
 */
package kd.bos.form.field.events;

import java.util.EventObject;

public class BeforeFilterF7SelectEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public BeforeFilterF7SelectEvent(Object source) {
        super(source);
    }
}
