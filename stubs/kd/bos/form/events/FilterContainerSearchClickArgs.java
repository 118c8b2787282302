/*
 * Stand-in for the host platform: the user searches with the values of a list's filter panel.
 */
package kd.bos.form.events;

public class FilterContainerSearchClickArgs {

    private final SearchClickEvent searchClickEvent;

    public FilterContainerSearchClickArgs(SearchClickEvent searchClickEvent) {
        this.searchClickEvent = searchClickEvent;
    }

    public SearchClickEvent getSearchClickEvent() {
        return searchClickEvent;
    }
}
