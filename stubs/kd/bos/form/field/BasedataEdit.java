// Stands in for the platform's BasedataEdit: the editor of a basedata field; fireBeforeF7Select opens its lookup list, fireAfterF7Select plays a pick.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends FieldEdit {

    protected final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    protected final List<AfterF7SelectListener> afterF7SelectListeners = new ArrayList<>();
    protected QFilter qFilter;

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        afterF7SelectListeners.add(listener);
    }

    /** Entity number of the basedata the field refers to. */
    public String getBaseEntityNumber() {
        IDataEntityProperty property = findProperty();
        if (property instanceof BasedataProp) {
            return ((BasedataProp) property).getBaseEntityId();
        }
        return null;
    }

    protected IDataEntityProperty findProperty() {
        IDataModel dataModel = getModel();
        return dataModel == null ? null : dataModel.getProperty(getFieldKey());
    }

    protected boolean isMultiSelect() {
        return false;
    }

    /**
     * Plays the opening of the lookup list on the given row (-1 for a head field): the listeners may
     * cancel it or add filters; if not cancelled, the list is shown with those filters. Returns the event.
     */
    public BeforeF7SelectEvent fireBeforeF7Select(int row) {
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(this, row, getFieldKey());
        evt.setProperty(findProperty());
        IDataModel dataModel = getModel();
        if (dataModel != null) {
            evt.setOriginalValue(row >= 0 ? dataModel.getValue(getFieldKey(), row) : dataModel.getValue(getFieldKey()));
        }
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("bos_listf7");
        showParameter.setBillFormId(getBaseEntityNumber());
        showParameter.setLookUp(true);
        showParameter.setMultiSelect(isMultiSelect());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        if (qFilter != null) {
            showParameter.getListFilterParameter().getQFilters().add(qFilter);
        }
        evt.setFormShowParameter(showParameter);
        for (BeforeF7SelectListener listener : new ArrayList<>(beforeF7SelectListeners)) {
            listener.beforeF7Select(evt);
            if (evt.isCancel()) {
                break;
            }
        }
        if (evt.isCancel()) {
            if (evt.getCancelMessage() != null && view != null) {
                view.showTipNotification(evt.getCancelMessage());
            }
            return evt;
        }
        ListFilterParameter filterParameter = showParameter.getListFilterParameter();
        if (filterParameter == null) {
            filterParameter = new ListFilterParameter();
            showParameter.setListFilterParameter(filterParameter);
        }
        filterParameter.getQFilters().addAll(evt.getCustomQFilters());
        if (view != null) {
            view.showForm(showParameter);
        }
        return evt;
    }

    /** Plays the pick of the given basedata ids in the lookup list: the value is set, then the after listeners run. */
    public AfterF7SelectEvent fireAfterF7Select(int row, Object... pks) {
        IDataModel dataModel = getModel();
        if (dataModel != null) {
            Object value = isMultiSelect() ? pks : (pks.length == 0 ? null : pks[0]);
            if (row >= 0) {
                dataModel.setValue(getFieldKey(), value, row);
            } else {
                dataModel.setValue(getFieldKey(), value);
            }
        }
        AfterF7SelectEvent evt = new AfterF7SelectEvent(this, row);
        for (AfterF7SelectListener listener : new ArrayList<>(afterF7SelectListeners)) {
            listener.afterF7Select(evt);
        }
        return evt;
    }
}
