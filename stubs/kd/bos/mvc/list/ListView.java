// Stands in for the platform's list view: a list of one bill form's rows, with filters from its show parameter and plug-ins, a selection, and bills opened from it.
package kd.bos.mvc.list;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.property.GroupProp;
import kd.bos.filter.FilterContainer;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ListView extends FormView implements IListView {
    private final String billFormId;
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final ControlFilters controlFilters = new ControlFilters();
    private ITreeModel treeModel;
    private List<Object> listPks = new ArrayList<>();
    private boolean filterInitialized;

    public ListView(String billFormId) {
        this.billFormId = billFormId;
    }

    @Override
    public String getBillFormId() {
        return billFormId;
    }

    /** The plain list form (bos_list) answers its own entity, as the platform's does; other lists their bill's. */
    @Override
    public String getEntityId() {
        return "bos_list".equals(getFormId()) ? "bos_list" : getBillEntityId();
    }

    /** The entity whose rows the list shows. */
    public String getBillEntityId() {
        return FormMetadataCache.getFormConfig(billFormId).getEntityTypeId();
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    @Override
    public void setSelectedRows(ListSelectedRowCollection rows) {
        this.selectedRows = rows == null ? new ListSelectedRowCollection() : rows;
    }

    /** Selects the rows of the given primary keys (a user's selection). */
    public void select(Object... pks) {
        setSelectedRows(ListSelectedRowCollection.of(pks));
        String mainOrg = FormMetadataCache.getFormConfig(getFormShowParameter().getFormId()).getMainOrg();
        mainOrg = mainOrg == null ? "org" : mainOrg;
        for (ListSelectedRow row : selectedRows) {
            DynamicObject data = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), getBillEntityId());
            if (data != null) {
                row.setPrimaryKeyValue(data.getPkValue());
                row.setBillNo(data.getString("billno"));
                row.setBillStatus(data.getString("billstatus"));
                Object org = data.get(mainOrg);
                Object orgId = org instanceof DynamicObject ? ((DynamicObject) org).getPkValue() : org;
                row.setMainOrgId(orgId instanceof Number ? ((Number) orgId).longValue() : 0L);
            }
        }
    }

    @Override
    protected ListSelectedRowCollection getSelectedRowsForOperation() {
        return new ListSelectedRowCollection(selectedRows);
    }

    @Override
    public ControlFilters getControlFilters() {
        return controlFilters;
    }

    /** The group tree of a tree list: the first group field of the list's entity. */
    @Override
    public ITreeModel getTreeModel() {
        if (treeModel == null) {
            GroupProp groupProp = null;
            MainEntityType type = EntityMetadataCache.getDataEntityType(getBillEntityId());
            if (type != null) {
                for (IDataEntityProperty property : type.getProperties()) {
                    if (property instanceof GroupProp) {
                        groupProp = (GroupProp) property;
                        break;
                    }
                }
            }
            treeModel = new TreeListModel(groupProp);
        }
        return treeModel;
    }

    /** A click on a group tree node: it becomes the current node and the list is queried again. */
    public void clickTreeNode(Object nodeId) {
        getTreeModel().setCurrentNodeId(nodeId);
        refresh();
    }

    /** A click on a group tree toolbar button: every plug-in's treeToolbarClick with a cancellable event. */
    public BeforeClickEvent clickTreeToolbar(String key) {
        BeforeClickEvent event = new BeforeClickEvent(getControl(key));
        for (AbstractFormPlugin plugIn : new ArrayList<>(getPlugIns())) {
            try {
                plugIn.getClass().getMethod("treeToolbarClick", EventObject.class).invoke(plugIn, event);
            } catch (NoSuchMethodException e) {
                continue;
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                        : new IllegalStateException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return event;
    }

    /**
     * Queries the rows: the show parameter's filters, the filter panel's (initialised on the first
     * query, firing filterContainerInit), then the plug-ins' setFilter.
     */
    @Override
    public void refresh() {
        List<QFilter> filters = new ArrayList<>();
        String orderBy = null;
        if (getFormShowParameter() instanceof ListShowParameter) {
            ListShowParameter parameter = (ListShowParameter) getFormShowParameter();
            filters.addAll(parameter.getListFilterParameter().getAllFilters());
            orderBy = parameter.getListFilterParameter().getOrderBy();
            if (parameter.getLinkQueryPkIdCollection() != null) {
                filters.add(new QFilter("id", "in", new ArrayList<>(parameter.getLinkQueryPkIdCollection())));
            }
        }
        filters.addAll(controlFilters.getQFilters());
        FilterContainer container = getControl("filtercontainerap");
        if (!filterInitialized) {
            filterInitialized = true;
            container.init();
        }
        // the panel's filter on the declared main organisation is handed on as the main-org filter (ids in a list)
        String mainOrg = FormMetadataCache.getFormConfig(getFormShowParameter().getFormId()).getMainOrg();
        QFilter mainOrgFilter = null;
        for (QFilter filter : container.getQFilters()) {
            if (mainOrg != null && (mainOrg + ".id").equals(filter.getProperty())) {
                List<Long> orgIds = new ArrayList<>();
                Object value = filter.getValue();
                for (Object id : value instanceof java.util.Collection ? (java.util.Collection<?>) value : java.util.Collections.singletonList(value)) {
                    orgIds.add(Long.valueOf(String.valueOf(id)));
                }
                mainOrgFilter = new QFilter(mainOrg + ".id", "in", orgIds);
            } else {
                filters.add(filter);
            }
        }
        SetFilterEvent event = new SetFilterEvent(this, filters, mainOrgFilter, orderBy);
        for (AbstractFormPlugin plugIn : new ArrayList<>(getPlugIns())) {
            if (plugIn instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugIn).setFilter(event);
            }
        }
        if (event.isCancel()) {
            addAction("list cancelled" + (event.getCancelMessage() == null ? "" : ": " + event.getCancelMessage()));
            return;
        }
        List<QFilter> all = event.getAllFilters();
        DynamicObject[] rows = BusinessDataServiceHelper.load(getBillEntityId(), "id", all.toArray(new QFilter[0]),
                event.getOrderBy());
        listPks = new ArrayList<>();
        for (DynamicObject row : rows) {
            listPks.add(row.getPkValue());
        }
        addAction("list " + getBillEntityId() + " filter=" + all + " rows=" + listPks);
    }

    /** New on a list opens the bill form empty. */
    @Override
    public void createNewData() {
        showBill(null);
    }

    /** Opens the bill form of a row (or empty for null) after the plug-ins' beforeShowBill. */
    public void showBill(Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(billFormId);
        parameter.setPkId(pk);
        parameter.setBillStatus(pk == null ? BillOperationStatus.ADDNEW : BillOperationStatus.EDIT);
        BeforeShowBillFormEvent event = new BeforeShowBillFormEvent(this, parameter);
        for (AbstractFormPlugin plugIn : new ArrayList<>(getPlugIns())) {
            if (plugIn instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugIn).beforeShowBill(event);
            }
        }
        if (!event.isCancel()) {
            showForm(parameter);
        }
    }

    /** A click on a row's link: the plug-ins' billListHyperLinkClick, then (unless cancelled) the row's bill opens. */
    public void clickHyperLink(String fieldName, int rowIndex) {
        Object pk = rowIndex >= 0 && rowIndex < listPks.size() ? listPks.get(rowIndex) : null;
        selectedRows = new ListSelectedRowCollection();
        if (pk != null) {
            selectedRows.add(new ListSelectedRow(pk));
        }
        HyperLinkClickArgs args = new HyperLinkClickArgs(new BillListHyperLinkClickEvent(this, fieldName, rowIndex,
                pk == null ? null : new ListSelectedRow(pk)));
        for (AbstractFormPlugin plugIn : new ArrayList<>(getPlugIns())) {
            if (plugIn instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugIn).billListHyperLinkClick(args);
            }
        }
        if (!args.isCancel() && pk != null) {
            showBill(pk);
        }
    }
}
