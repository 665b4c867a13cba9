// Stands in for the platform's SearchEnterEvent: the text entered in a search box, and the fields searched with their values.
package kd.bos.form.control.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class SearchEnterEvent extends EventObject {

    private final String text;
    private List<Map<String, Object>> searchFields = new ArrayList<>();

    public SearchEnterEvent(Object source, String text) {
        super(source);
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public List<Map<String, Object>> getSearchFields() {
        return searchFields;
    }

    public void setSearchFields(List<Map<String, Object>> searchFields) {
        this.searchFields = searchFields;
    }
}
