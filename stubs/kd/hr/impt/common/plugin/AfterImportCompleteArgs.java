/*
 * Stand-in for the host's HR layer: the import run has saved its rows.
 */
package kd.hr.impt.common.plugin;

public class AfterImportCompleteArgs extends ImportEventArgs {

    public AfterImportCompleteArgs(String extParams) {
        super(extParams);
    }
}
