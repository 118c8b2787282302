/*
 * Stand-in for the host platform: the editor of a combo field; the items it offers are printed.
 */
package kd.bos.form.field;

import java.util.List;
import java.util.stream.Collectors;

public class ComboEdit extends FieldEdit {

    public void setComboItems(List<ComboItem> items) {
        print("setComboItems " + items.stream().map(ComboItem::getValue).collect(Collectors.joining(",")));
    }
}
