/*
 * Shows an execution log bill together with a read-only grid of the risk events it raised. After
 * load, the event ids stored in the log's entry are queried from iba_riskevent and grouped so that
 * each event gives one row. Their dimension tags and status values are turned into display text,
 * and the rows are written into a second entry grid. A hyperlink click in that grid looks up the
 * event's id from its bill number and opens the event in view mode. The "condition" button opens
 * the trigger-condition editor read-only for the log's index.
 */
package kd.macc.iba.rsa;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.iba.faf.dto.TagTextFiledData;
import kd.macc.iba.helper.DimensionValueHelper;
import kd.macc.iba.rsa.model.EventCustomAggFunction;

public class ExeLogEdit extends AbstractBillPlugIn implements HyperLinkClickListener {
    /**
     * ENTRY_ENTITY holds the stored event ids. ENTRY_EVENT is the display grid that afterLoadData
     * fills from them.
     */
    private final static String ENTRY_ENTITY = "entryentity";
    private final static String ENTRY_EVENT = "evententry";
    private final static String FIELD_EVENT = "eventid";
    private final static String FIELD_EVENT_BILLNO = "billno";
    private final static String FIELD_EVENT_NAME = "name";
    private final static String FIELD_EVENT_LEVEL = "risklevel";
    private final static String FIELD_EVENT_USER = "user";
    private final static String FIELD_EVENT_OTHERDIMENSION = "otherdimensionvalue_tag";
    private final static String FIELD_EVENT_STATUS = "status";
    @Override
    public void afterLoadData(EventObject event) {
        IDataModel dataModel = this.getModel();
        int rowCount = dataModel.getEntryRowCount(ENTRY_ENTITY);
        // With no event rows nothing is queried, but the data-changed flag is still reset below.
        if(rowCount > 0) {
            Object[] eventIds = new Object[rowCount];
            for(int index = 0;index < rowCount;index++) {
                eventIds[index] = (Long)dataModel.getValue(FIELD_EVENT, index);
            }

            MainEntityType entityType = EntityMetadataCache.getDataEntityType("iba_riskevent");
            List<EventRow> eventRowList = new ArrayList<>(eventIds.length);
            Map<Object, String> billnoToDimensionValueStrMap = new HashMap<>(eventIds.length);
            toEventRow(eventIds,eventRowList, billnoToDimensionValueStrMap);

            // Dimension text is keyed by bill number, so each row is matched back through
            // er.number. If the helper returns a null map, otherDisplayDimension stays null.
            Map<Object, String> displayDimensionMap = DimensionValueHelper.processInList(billnoToDimensionValueStrMap, false);
            IDataEntityProperty property = entityType.findProperty(FIELD_EVENT_STATUS);
            ComboProp statusProp = (ComboProp)property;
            for(EventRow er : eventRowList) {
                er.otherDisplayDimension = displayDimensionMap == null ? null : displayDimensionMap.get(er.number);
                // The stored status combo value is converted into grid text using the status
                // property of the iba_riskevent metadata.
                er.displayStatus = statusProp.getItemByName(er.status);
            }
            fillEventEntry(eventRowList);
        }
        // Filling the display grid would otherwise count as an edit, and the freshly loaded log
        // would look unsaved.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void registerListener(EventObject event) {
        EntryGrid entryGrid = this.getView().getControl(ENTRY_EVENT);
        entryGrid.addHyperClickListener(this);
        this.addClickListeners("condition");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctl = (Control) evt.getSource();
        String btnKey = ctl.getKey();

        IDataModel model = getModel();
        if ("condition".equals(btnKey)) {
            // An index id of 0 is passed when no fasindex is set.
            Long fasIndexId = 0L;
            Object fasindex = model.getValue("fasindex");
            if (fasindex instanceof DynamicObject) {
                fasIndexId = ((DynamicObject) fasindex).getLong("id");
            }
            TagTextFiledData data = new TagTextFiledData("condition", "conditionjson_tag");
            data.getParams().put("indexPk", fasIndexId);
            data.pickValue(this.getModel());
            data.setStatus(OperationStatus.VIEW.name());

            FormShowParameter fsp = new FormShowParameter();
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setCaption(ResManager.loadKDString("触发条件", "ExeLogEdit_0", "macc-iba-formplugin"));
            fsp.setFormId("iba_indexconditionedit");
            fsp.setCustomParam("TagTextFiledData_json", SerializationUtils.toJsonString(data));
            fsp.setCloseCallBack(new CloseCallBack(this, "actionid_set_value_by_dialog"));
            fsp.setStatus(OperationStatus.valueOf(data.getStatus()));
            getView().showForm(fsp);
        }
    }

    private void fillEventEntry(List<EventRow> eventRowList) {
        AbstractFormDataModel dataModel = (AbstractFormDataModel) this.getModel();
        // The batch row creation runs between beginInit and endInit, and the grid is then redrawn
        // once with updateView.
        dataModel.beginInit();
        TableValueSetter tvs = new TableValueSetter();
        // TableValueSetter matches fields to row values by position, so this order must match
        // EventRow.toRow. For example, the fourth field "otherdimension" receives
        // otherDisplayDimension.
        String[] fields = getField();
        for (String field : fields) {
            tvs.addField(field);
        }
        for (EventRow row : eventRowList) {
            tvs.addRow(row.toRow());
        }
        dataModel.batchCreateNewEntryRow(ENTRY_EVENT, tvs);
        dataModel.endInit();
        this.getView().updateView(ENTRY_EVENT);
    }

    private String[] getField() {
        return new String[]{"eventbillno","eventname", "level","otherdimension","user", "status"};
    }

    /**
     * Fills both output collections from one query. For null or empty ids it returns at once and
     * leaves them empty.
     */
    private void toEventRow(Object[] eventIds, List<EventRow> eventRowList, Map<Object, String> billnoToDimensionValueStrMap) {
        if(eventIds == null || eventIds.length == 0) {
           return;
        }
        // The grouped DataSet is a separate object from the queried one. The try-with-resources
        // closes the query result, and the finally block closes the grouped set.
        DataSet gbDataSet = null;
        // 自定义聚合函数
        EventCustomAggFunction function = new EventCustomAggFunction();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("ExeLogEdit.afterLoadData", "iba_riskevent",
                "billno,name,risklevel.name,otherdimensionvalue_tag,user.fbasedataid.name,status",
                new QFilter[]{new QFilter("id", "in", eventIds)}, "billno")) {
                // Grouping on every selected field except the user name collapses an event linked
                // to several users into one row. EventCustomAggFunction aggregates their names
                // into the "username" column.
                gbDataSet = dataSet.groupBy(new String[]{"billno", "name", "risklevel.name", "otherdimensionvalue_tag","status"}).
                        agg(function,"user.fbasedataid.name","username").finish();
            for (Row row : gbDataSet) {
                EventRow er = new EventRow();
                er.number = row.getString("billno");
                er.name = row.getString("name");
                er.level = row.getString("risklevel.name");
                er.otherDimension = row.getString("otherdimensionvalue_tag");
                er.status = row.getString("status");
                er.users = row.getString("username");
                eventRowList.add(er);
                // Keyed by bill number, which matches the lookup in afterLoadData.
                billnoToDimensionValueStrMap.put(er.number, er.otherDimension);
            }
        } finally {
            if (gbDataSet != null) {
                gbDataSet.close();
            }
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setBillStatus(BillOperationStatus.EDIT);
        billShowParameter.setStatus(OperationStatus.VIEW);
        // The event is found again by the bill number shown in the clicked row. If no event
        // matches, a null pk id is passed to the form.
        Object eventBillno = this.getModel().getValue("eventbillno", hyperLinkClickEvent.getRowIndex());
        DynamicObject eventObj = QueryServiceHelper.queryOne("iba_riskevent", "id",
                new QFilter[]{new QFilter(FIELD_EVENT_BILLNO, "=", eventBillno)});
        Object eventId = eventObj == null ? null : eventObj.get("id");
        billShowParameter.setPkId(eventId);
        billShowParameter.setBillTypeId("iba_riskevent");
        billShowParameter.setFormId("iba_riskevent");
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        billShowParameter.setPermissionEntityId("iba_riskevent");
        this.getView().showForm(billShowParameter);
    }

    /**
     * Holds one grouped event. otherDimension and status keep the raw values, while
     * otherDisplayDimension and displayStatus hold the text filled in afterLoadData.
     */
    static class EventRow {
        public String number;
        public String name;
        public String level;
        public String otherDimension;
        public String otherDisplayDimension;
        public String users;
        public String status;
        public String displayStatus;

        /**
         * Only the display versions of the dimension and status fields are emitted, in the column
         * order given by getField.
         */
        Object[] toRow() {
            return new Object[]{number, name, level, otherDisplayDimension, users, displayStatus};
        }
    }
}
