/*
 * Stand-in for the host platform: a list box. Items added, activated or clicked from the server
 * are commands to the client and are printed; a user's click on an item reaches the listeners.
 */
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.ListboxItem;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;

public class Listbox extends Control {

    private final List<ListboxClickListener> listboxClickListeners = new ArrayList<>();

    public void addListboxClickListener(ListboxClickListener listener) {
        listboxClickListeners.add(listener);
    }

    public void addItems(List<ListboxItem> items) {
        print("addItems " + items.stream().map(item -> item.getId() + " " + item.getName())
            .collect(Collectors.joining(", ", "[", "]")));
    }

    public void activeItem(String itemId) {
        print("activeItem " + itemId);
    }

    public void listboxClick(String itemId) {
        print("listboxClick " + itemId);
    }

    /** The user clicks an item (the runner's "listbox" action). */
    public void userClick(String itemId) {
        print("item " + itemId + " clicked");
        for (ListboxClickListener listener : new ArrayList<>(listboxClickListeners)) {
            listener.listboxClick(new ListboxEvent(this, itemId));
        }
    }
}
