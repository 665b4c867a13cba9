// Stands in for the platform's RowClickEventListener: receives the row clicks of an entry.
package kd.bos.form.control.events;

public interface RowClickEventListener {

    default void entryRowClick(RowClickEvent evt) {
    }
}
