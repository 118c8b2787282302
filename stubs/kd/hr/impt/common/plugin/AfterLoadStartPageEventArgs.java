/*
 * Stand-in for the host's HR layer: the import start page is open for the list with this page id.
 */
package kd.hr.impt.common.plugin;

public class AfterLoadStartPageEventArgs extends ImportEventArgs {

    private final String pageId;

    public AfterLoadStartPageEventArgs(String pageId) {
        super(null);
        this.pageId = pageId;
    }

    public String getPageId() {
        return pageId;
    }
}
