// Stands in for the platform's CardEntry: an entry shown as cards; selecting and clicking a card work as on an entry grid.
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {

    /** Selects one card; with clearOthers false it is added to the cards already selected. */
    public void selectRows(int row, boolean clearOthers) {
        if (clearOthers) {
            selectRows(new int[]{row}, row);
            return;
        }
        int[] rows = java.util.Arrays.copyOf(selectRows, selectRows.length + 1);
        rows[selectRows.length] = row;
        selectRows(rows, row);
    }
}
