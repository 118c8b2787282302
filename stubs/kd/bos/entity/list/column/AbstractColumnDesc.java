/*
 * Stand-in for the host platform: the description of a list column (the stand-in's plain column).
 */
package kd.bos.entity.list.column;

public class AbstractColumnDesc {

    private final String key;

    public AbstractColumnDesc(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
