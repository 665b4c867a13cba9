// Stands in for the platform's Search: a search box; enter(text) plays the user's search.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {

    private final List<SearchEnterListener> enterListeners = new ArrayList<>();

    public void addEnterListener(SearchEnterListener listener) {
        enterListeners.add(listener);
    }

    /** Plays a search: the text is passed as is, and as the value list of one search field (empty text: none). */
    public void enter(String text) {
        SearchEnterEvent evt = new SearchEnterEvent(this, text);
        List<Map<String, Object>> fields = new ArrayList<>();
        if (text != null && !text.isEmpty()) {
            Map<String, Object> field = new HashMap<>();
            field.put("fieldName", Collections.emptyList());
            field.put("value", new ArrayList<>(Collections.singletonList(text)));
            fields.add(field);
        }
        evt.setSearchFields(fields);
        for (SearchEnterListener listener : new ArrayList<>(enterListeners)) {
            listener.search(evt);
        }
    }
}
