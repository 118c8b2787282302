/*
 * Stand-in for the host platform: a column of a list's common filter panel.
 */
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.form.field.ComboItem;

public class CommonFilterColumn extends FilterColumn {

    private String key;

    private LocaleString caption;

    private boolean mustInput;

    private List<ComboItem> comboItems = new ArrayList<>();

    private String type;

    private MainEntityType entityType;

    public void setKey(String key) {
        this.key = key;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    /** The field of the column's entity type that the column filters (null without a type or field). */
    public IDataEntityProperty getFilterField() {
        return entityType == null ? null : entityType.getProperty(getFieldName());
    }

    @Override
    public String toString() {
        return getFieldName() + (caption == null ? "" : "(" + caption + (comboItems.isEmpty() ? "" : ": "
            + comboItems) + ")");
    }
}
