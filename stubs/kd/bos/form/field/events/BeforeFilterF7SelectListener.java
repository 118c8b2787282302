/*
 * Stand-in for the host platform: hears F7 lists opened from a list's filter panel.
 */
package kd.bos.form.field.events;

public interface BeforeFilterF7SelectListener {

    void beforeF7Select(BeforeFilterF7SelectEvent event);
}
