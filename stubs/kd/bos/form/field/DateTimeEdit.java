/*
 * Stand-in for the host platform: the editor of a date field; its limits are printed.
 */
package kd.bos.form.field;

import java.util.Date;

import kd.bos.host.Values;

public class DateTimeEdit extends FieldEdit {

    public void setMinDate(Date date) {
        print("setMinDate " + Values.show(date));
    }
}
