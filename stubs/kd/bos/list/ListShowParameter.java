// Stands in for the platform's ListShowParameter: the show parameter of a list (bill form, filters, lookup, selection).
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private LinkQueryPkIdCollection linkQueryPkIdCollection;
    private boolean lookUp;
    private boolean multiSelect = true;
    private boolean showFilter = true;
    private boolean isolationOrg;
    private String filterSchemeId;
    private Object[] selectedRows;
    private long useOrgId;

    public ListShowParameter() {
        setFormId("bos_list");
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    public LinkQueryPkIdCollection getLinkQueryPkIdCollection() {
        return linkQueryPkIdCollection;
    }

    public void setLinkQueryPkIdCollection(LinkQueryPkIdCollection linkQueryPkIdCollection) {
        this.linkQueryPkIdCollection = linkQueryPkIdCollection;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public void setShowFilter(boolean showFilter) {
        this.showFilter = showFilter;
    }

    public void setIsolationOrg(boolean isolationOrg) {
        this.isolationOrg = isolationOrg;
    }

    public void setFilterSchemeId(String filterSchemeId) {
        this.filterSchemeId = filterSchemeId;
    }

    public void setSelectedRows(Object[] selectedRows) {
        this.selectedRows = selectedRows;
    }

    public void setUseOrgId(long useOrgId) {
        this.useOrgId = useOrgId;
    }

    @Override
    public String describe() {
        StringBuilder sb = new StringBuilder(super.describe());
        sb.append(" billForm=").append(billFormId);
        if (!listFilterParameter.getAllFilters().isEmpty()) {
            sb.append(" filter=").append(listFilterParameter);
        }
        if (linkQueryPkIdCollection != null) {
            sb.append(" pks=").append(linkQueryPkIdCollection);
        }
        if (lookUp) {
            sb.append(" lookUp multiSelect=").append(multiSelect);
        }
        return sb.toString();
    }
}
