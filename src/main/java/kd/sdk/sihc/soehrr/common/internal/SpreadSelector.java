/*
 * Converts between an A1-style range string and zero-based, inclusive row and column bounds.
 * Letters are read in bijective base 26 (A=1 through Z=26, then AA=27) and digits as one-based
 * rows, and both are then shifted down by one; getAreaPoint does the reverse. After construction
 * only the end row can change, through setSpanRow.
 */
package kd.sdk.sihc.soehrr.common.internal;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 单元格区域，由"A3:C5"形式的区域坐标得出，行列从0开始
 */
public class SpreadSelector implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Pattern CELL = Pattern.compile("([A-Z]+)(\\d+)");

    private final int startRow;

    private final int startCol;

    private int endRow;

    private final int endCol;

    /**
     * 由起止行列（含）得出
     */
    public SpreadSelector(int startRow, int startCol, int endRow, int endCol) {
        this.startRow = startRow;
        this.startCol = startCol;
        this.endRow = endRow;
        this.endCol = endCol;
    }

    public SpreadSelector(String areaPoint) {
        String[] cells = areaPoint.toUpperCase().split(":");
        int[] start = parse(cells[0]);
        // A single cell such as "B2" has no colon, so start and end are the same cell and the span
        // is 1 by 1.
        int[] end = parse(cells[cells.length - 1]);
        this.startRow = start[0];
        this.startCol = start[1];
        this.endRow = end[0];
        this.endCol = end[1];
    }

    private static int[] parse(String cell) {
        Matcher matcher = CELL.matcher(cell.trim());
        if (!matcher.matches()) {
            throw new IllegalArgumentException("not a cell: " + cell);
        }
        int col = 0;
        for (char ch : matcher.group(1).toCharArray()) {
            // Example: for "AB", A gives 1, then 1*26+2 = 28, so the column index is 27.
            col = col * 26 + (ch - 'A' + 1);
        }
        return new int[]{Integer.parseInt(matcher.group(2)) - 1, col - 1};
    }

    public int getStartRow() {
        return startRow;
    }

    public int getStartCol() {
        return startCol;
    }

    public int getSpanRow() {
        return endRow - startRow + 1;
    }

    public int getSpanCol() {
        return endCol - startCol + 1;
    }

    /**
     * 改变行数（起点不变）
     */
    public void setSpanRow(int spanRow) {
        this.endRow = startRow + spanRow - 1;
    }

    /**
     * "A3:C5"形式的区域坐标
     */
    public String getAreaPoint() {
        return cell(startRow, startCol) + ":" + cell(endRow, endCol);
    }

    private static String cell(int row, int col) {
        StringBuilder letters = new StringBuilder();
        for (int c = col + 1; c > 0; c = (c - 1) / 26) {
            // Reverses parse. For col 27, c=28 gives (28-1)%26=1, which is B; then c=27/26=1 gives
            // A; the result is "AB".
            letters.insert(0, (char) ('A' + (c - 1) % 26));
        }
        return letters.toString() + (row + 1);
    }

    public int getEndCol() {
        return endCol;
    }
}
