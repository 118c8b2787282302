/*
 * Stand-in for the host platform: a plain list column showing a field.
 */
package kd.bos.list;

public class ListColumn implements IListColumn {

    private String listFieldKey;

    public ListColumn(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }
}
