/*
 * Stand-in for the host platform: a column of a list's common filter panel.
 */
package kd.bos.filter;

public class CommonFilterColumn extends FilterColumn {
}
