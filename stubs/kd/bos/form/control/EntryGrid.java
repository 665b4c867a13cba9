// Stands in for the platform's EntryGrid: the grid of an entry, with its selected rows and its cell, row and hyperlink clicks.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.container.Container;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Container {

    protected int[] selectRows = new int[0];
    protected final List<CellClickListener> cellClickListeners = new ArrayList<>();
    protected final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    protected final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();

    public void addCellClickListener(CellClickListener listener) {
        cellClickListeners.add(listener);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    /** Selects the given rows; the focus row becomes the entry's current row. */
    public void selectRows(int[] rows, int focusRow) {
        this.selectRows = rows == null ? new int[0] : rows.clone();
        if (focusRow >= 0) {
            setCurrentRow(focusRow);
        }
        addAction("selectRows " + key + " " + Arrays.toString(this.selectRows));
    }

    public void selectRows(int row) {
        selectRows(new int[]{row}, row);
    }

    protected void setCurrentRow(int row) {
        IDataModel dataModel = getModel();
        if (dataModel != null && row >= 0 && row < dataModel.getEntryRowCount(key)) {
            dataModel.setEntryCurrentRowIndex(key, row);
        }
    }

    /** Plays a click on a cell: the row becomes selected and current, then cell listeners run. */
    public void cellClick(int row, String fieldKey) {
        if (row >= 0) {
            this.selectRows = new int[]{row};
            setCurrentRow(row);
        }
        CellClickEvent evt = new CellClickEvent(this, row, fieldKey);
        for (CellClickListener listener : new ArrayList<>(cellClickListeners)) {
            listener.cellClick(evt);
        }
    }

    public void cellDoubleClick(int row, String fieldKey) {
        CellClickEvent evt = new CellClickEvent(this, row, fieldKey);
        for (CellClickListener listener : new ArrayList<>(cellClickListeners)) {
            listener.cellDoubleClick(evt);
        }
    }

    /** Plays a click on a row. */
    public void entryRowClick(int row) {
        if (row >= 0) {
            this.selectRows = new int[]{row};
            setCurrentRow(row);
        }
        RowClickEvent evt = new RowClickEvent(this, row);
        for (RowClickEventListener listener : new ArrayList<>(rowClickListeners)) {
            listener.entryRowClick(evt);
        }
    }

    /** Plays a click on a hyperlink cell. */
    public void hyperLinkClick(String fieldName, int row) {
        DynamicObject rowData = null;
        IDataModel dataModel = getModel();
        if (dataModel != null && row >= 0) {
            DynamicObjectCollection rows = dataModel.getEntryEntity(key);
            if (rows != null && row < rows.size()) {
                rowData = rows.get(row);
            }
        }
        HyperLinkClickEvent evt = new HyperLinkClickEvent(this, fieldName, row, rowData);
        for (HyperLinkClickListener listener : new ArrayList<>(hyperClickListeners)) {
            listener.hyperLinkClick(evt);
        }
    }
}
