// Stands in for the platform's SearchEnterListener: receives the text entered in a search box.
package kd.bos.form.control.events;

public interface SearchEnterListener {

    void search(SearchEnterEvent evt);
}
