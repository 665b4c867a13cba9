// Stands in for the platform's CellClickListener: receives the cell clicks of an entry grid.
package kd.bos.form.control.events;

public interface CellClickListener {

    default void cellClick(CellClickEvent evt) {
    }

    default void cellDoubleClick(CellClickEvent evt) {
    }
}
