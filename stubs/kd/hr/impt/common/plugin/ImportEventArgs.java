/*
 * Stand-in for the host's HR layer: what every import step hands on, the run's ext params (JSON).
 */
package kd.hr.impt.common.plugin;

public class ImportEventArgs {

    private String extParams;

    public ImportEventArgs(String extParams) {
        this.extParams = extParams;
    }

    public String getExtParams() {
        return extParams;
    }

    public void setExtParams(String extParams) {
        this.extParams = extParams;
    }
}
