/*
 * Stand-in for the host platform: the grid of a tree entry (rows nest by their pid).
 */
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {

    public void setCollapse(boolean collapse) {
        print("setCollapse " + collapse);
    }
}
