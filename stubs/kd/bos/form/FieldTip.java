/*
 * Stand-in for the host platform: a tip shown at a field (an empty tip clears it).
 */
package kd.bos.form;

public class FieldTip {

    public enum FieldTipsLevel { Info, Warning, Error }

    public enum FieldTipsTypes { others, notNull }

    private final String fieldKey;

    private final String tip;

    public FieldTip(FieldTipsLevel level, FieldTipsTypes type, String fieldKey, String tip) {
        this.fieldKey = fieldKey;
        this.tip = tip;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getTip() {
        return tip;
    }
}
