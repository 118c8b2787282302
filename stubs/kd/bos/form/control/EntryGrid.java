/*
 * Stand-in for the host platform: the grid of an entry; the runner selects its rows.
 */
package kd.bos.form.control;

import java.util.Arrays;

public class EntryGrid extends Control {

    private int[] selectRows = new int[0];

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int[] rows) {
        this.selectRows = rows;
        if (rows.length > 0) {
            view.getModel().setEntryCurrentRowIndex(key, rows[0]);
        }
        print("selectRows " + Arrays.toString(rows));
    }
}
