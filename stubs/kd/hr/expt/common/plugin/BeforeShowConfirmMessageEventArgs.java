/*
 * Stand-in for the host's HR layer: the export is about to be confirmed for the list with this
 * page id; a plugin may name the file.
 */
package kd.hr.expt.common.plugin;

public class BeforeShowConfirmMessageEventArgs {

    private final String pageId;

    private String extParams;

    private String customFileName;

    public BeforeShowConfirmMessageEventArgs(String pageId) {
        this.pageId = pageId;
    }

    public String getPageId() {
        return pageId;
    }

    public String getExtParams() {
        return extParams;
    }

    public void setExtParams(String extParams) {
        this.extParams = extParams;
    }

    public String getCustomFileName() {
        return customFileName;
    }

    public void setCustomFileName(String customFileName) {
        this.customFileName = customFileName;
    }
}
