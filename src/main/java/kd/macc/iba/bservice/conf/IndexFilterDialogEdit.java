/*
 * Edits a list of dimension filter rows for an index, where each row holds a dimension, a
 * comparison type, a display text and a value-id string. On new data, the incoming
 * TagTextFiledData value, a JSON list of maps, is unpacked into entry rows. F7 lookups are then
 * narrowed: dimensions to the allowed ones not yet used, and comparison types by the kind of
 * dimension. Clicking the value text opens a dimension value picker, and closedCallBack writes the
 * chosen text and ids back to the current row. OK packs the rows into JSON with keys dim, cp, vtx
 * and vid, plus a readable " AND "-joined description, and returns both to the parent.
 */
package kd.macc.iba.bservice.conf;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.macc.iba.bservice.helper.ViewHelper;
import kd.macc.iba.dialog.SetValueAbstractDialogPlugin;
import kd.macc.iba.faf.bservice.BusinessDynamicFactory;
import kd.macc.iba.faf.bservice.index.Index;
import kd.macc.iba.faf.bservice.system.Dimension;
import kd.macc.iba.faf.common.FAFUtils;
import kd.macc.iba.faf.dto.ChangeDataDTO;
import kd.macc.iba.faf.dto.TagTextFiledData;
import kd.macc.iba.faf.fas.dto.FAFDateRange;
import kd.macc.iba.faf.fas.enums.FAFParamsCompareEnum;

/**
 * 指标执行过滤条件
 *
 */
public class IndexFilterDialogEdit extends SetValueAbstractDialogPlugin implements BeforeF7SelectListener {
    public static final String FORMID = "iba_indexconditionedit";

    public static final String ENTRYENTITY = "entryentity";
    public static final String F_E_VALUE_TEXT = "valuetext";
    public static final String F_E_VALUE_IDS = "valueids";
    private static final String F_E_DIMENSION = "dimension";
    private static final String F_E_COMPARETYPE = "comparetype";

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // The value text is registered for clicks so that click() can open a picker instead of
        // relying on typed input.
        this.addClickListeners(new String[]{F_E_VALUE_TEXT});
        ((BasedataEdit) this.getControl(F_E_DIMENSION)).addBeforeF7SelectListener(this);
        ((BasedataEdit) this.getControl(F_E_COMPARETYPE)).addBeforeF7SelectListener(this);
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {

        try {

            // The property name of the field being looked up selects which filter is applied.
            String key = event.getProperty().getName();
            switch (key) {
                case F_E_DIMENSION:
                    TagTextFiledData data = getTagTextFiledData();
                    // The candidate dimensions come from the "dimensionPks" param. Ids already
                    // used by any row are removed, including the current row's own dimension, so
                    // each dimension can appear only once. Example: params [1,2,3] with a row
                    // using 2 gives the filter id in [1,3].
                    List<Object> dimensionPks = FAFUtils.cast(data.getParams().get("dimensionPks"));
                    dimensionPks.removeAll(getDimensionSettingIds());

                    event.getCustomQFilters().add(new QFilter("id", "in", dimensionPks));
                    break;
                case F_E_COMPARETYPE:
                    // The comparison choices depend on the dimension chosen in the same row as the
                    // lookup.
                    Object value = getModel().getValue(F_E_DIMENSION, event.getRow());
                    if (value instanceof DynamicObject) {
                        // The index is rebuilt from "fasindex_id", which afterCreateNewData filled
                        // from the indexPk param.
                        Index index = BusinessDynamicFactory.createIndex(getModel().getValue("fasindex_id"));
                        Dimension dimension = Dimension.create(((DynamicObject) value).getPkValue());

                        // The index's org dimension gets three allowed comparison numbers, a date
                        // dimension gets one, and any other dimension gets two.
                        if (index.getOrg().equals(dimension)) {
                            event.addCustomQFilter(new QFilter("number", "in", new String[]{"0", "2", "A"}));
                        } else {
                            if (dimension.isDate()) {
                                event.addCustomQFilter(new QFilter("number", "in", new String[]{"0"}));
                            } else {
                                event.addCustomQFilter(new QFilter("number", "in", new String[]{"0", "2"}));
                            }
                        }
                    } else {
                        // With no dimension in the row, only "0" is offered and the user is
                        // prompted to pick a dimension first.
                        event.addCustomQFilter(new QFilter("number", "in", new String[]{"0"}));
                        this.getView().showTipNotification(ResManager.loadKDString("请先选择“维度”。", "IndexFilterDialogEdit_0", "macc-iba-formplugin", new Object[0]));
                    }

                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            // On any failure the lookup is cancelled, so no unfiltered list is shown.
            event.setCancel(true);
            ViewHelper.showNotification(this.getView(), "", ex);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        super.afterCreateNewData(e);
        try {
            TagTextFiledData data = getTagTextFiledData();

            // Loading runs in init mode, so the dimension set below does not go through
            // propertyChanged, which would clear the value fields that are loaded next.
            getModel().beginInit();

            String value = data.getValue();
            if (StringUtils.isNotEmpty(value)) {
                // The value has the format that btnOk writes: a JSON array of maps with keys dim,
                // cp, vtx and vid.
                List<Map<String, Object>> list = FAFUtils.cast(SerializationUtils.fromJsonStringToList(value, Map.class));
                // Existing rows are deleted so the loaded rows replace them instead of being
                // appended.
                getModel().deleteEntryData(ENTRYENTITY);

                int[] rowIndexes = getModel().batchCreateNewEntryRow(ENTRYENTITY, list.size());
                for (int i = 0; i < rowIndexes.length; i++) {
                    Map<String, Object> map = list.get(i);
                    this.getModel().setValue(F_E_DIMENSION, map.get("dim"), rowIndexes[i]);
                    // cp holds a comparison number, which the enum maps back to the comparison
                    // type's id.
                    this.getModel().setValue(F_E_COMPARETYPE, FAFParamsCompareEnum.getEnum(String.valueOf(map.get("cp"))).getId(), rowIndexes[i]);
                    this.getModel().setValue(F_E_VALUE_TEXT, String.valueOf(map.get("vtx")), rowIndexes[i]);
                    this.getModel().setValue(F_E_VALUE_IDS, String.valueOf(map.get("vid")), rowIndexes[i]);
                }
            }

            getModel().setValue("fasindex", data.getParams().get("indexPk"));

            getModel().endInit();

            // When the caller passes the VIEW status, the whole content panel is read-only.
            if (OperationStatus.VIEW.name().equals(data.getStatus())) {
                getView().setEnable(false, "contentpanel");
            }

        } catch (Exception ex) {
            ViewHelper.showTip(this.getView(), ex);
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        try {
            ChangeDataDTO dto = new ChangeDataDTO(e);
            // A new dimension makes the old value text and ids meaningless, so both are cleared.
            if (F_E_DIMENSION.equals(dto.getPropName())) {
                getModel().setValue(F_E_VALUE_TEXT, null);
                getModel().setValue(F_E_VALUE_IDS, null);
            } else if (F_E_VALUE_TEXT.equals(dto.getPropName())) {
                // Emptying the text also clears the ids, keeping the pair consistent; btnOk
                // rejects rows without ids.
                if (dto.getNewValue() == null || StringUtils.isEmpty(dto.getNewValue().toString())) {
                    getModel().setValue(F_E_VALUE_IDS, null);
                }
            }
        } catch (Exception ex) {
            ViewHelper.showTip(this.getView(), ex);
        }
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        IDataModel model = this.getModel();
        //维度取值
        if (F_E_VALUE_TEXT.equals(key)) {
            int rowIndex = model.getEntryCurrentRowIndex(ENTRYENTITY);
            //取维度
            Object pkvalue = model.getValue("dimension_id", rowIndex);
            // An id of 0L counts as no dimension selected.
            if (pkvalue == null || pkvalue.equals(0L)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择“维度”。", "IndexFilterDialogEdit_0", "macc-iba-formplugin", new Object[0]));
                return;
            }

            // The holder is tied to the two value fields, and pickValue loads their current
            // contents so the picker starts from them.
            TagTextFiledData data = new TagTextFiledData(F_E_VALUE_TEXT, F_E_VALUE_IDS);
            data.pickValue(getModel());
            ViewHelper.showDimensionF7(this, pkvalue, data);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        // Values are written in init mode so that setting the text does not run propertyChanged on
        // it; updateView then refreshes the grid so the values show.
        getModel().beginInit();
        if ("actionid_set_value_by_dialog".equals(actionId) && e.getReturnData() != null) {
            TagTextFiledData data = new TagTextFiledData(F_E_VALUE_TEXT, F_E_VALUE_IDS).cast(e.getReturnData());
            data.callBackValue(e.getReturnData());
            data.fillValue(getModel());

        } else if ("setdateRange".equals(actionId) && e.getReturnData() != null) {
            // A date-range result stores its display text and range string on the current row.
            FAFDateRange dateRange = (FAFDateRange) e.getReturnData();
            int rowIndex = getModel().getEntryCurrentRowIndex(ENTRYENTITY);
            getModel().setValue(F_E_VALUE_TEXT, dateRange.getShowText(), rowIndex);
            getModel().setValue(F_E_VALUE_IDS, dateRange.getDateRange(), rowIndex);
        }
        getModel().endInit();
        getView().updateView(ENTRYENTITY);
    }


    /**
     * Collects dimension_id from every row in row order. The result can hold null for rows without
     * a dimension; beforeF7Select uses it to exclude used dimensions.
     */
    private List<Object> getDimensionSettingIds() {
        DynamicObjectCollection entries = this.getModel().getEntryEntity(ENTRYENTITY);
        //获取维度配置Id
        return entries.stream().map(dynamicObject -> {
            return dynamicObject.get("dimension_id");
        }).collect(Collectors.toList());
    }

    @Override
    protected void btnOk() {
        // The original holder is reused, so its params and status go back to the parent with the
        // new value and text.
        TagTextFiledData data = getTagTextFiledData();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);

        StringBuilder sb = new StringBuilder();
        List<Map<String, Object>> list = new ArrayList<>(entryEntity.size());
        for (int i = 0; i < entryEntity.size(); i++) {
            // Rows after the first are prefixed with " AND ". Example: rows on A and B give "A …
            // AND B …".
            if (i > 0) {
                sb.append(" AND ");
            }
            DynamicObject entry = entryEntity.get(i);
            // One row without ids stops the whole OK: nothing is returned and the dialog stays
            // open.
            if (StringUtils.isBlank(entry.getString(F_E_VALUE_IDS))) {
                this.getView().showTipNotification(ResManager.loadKDString("值不能为空。", "IndexFilterDialogEdit_1", "macc-iba-formplugin", new Object[0]));
                return;
            }

            Map<String, Object> map = new HashMap<>();
            map.put("dim", entry.getLong("dimension_id"));
            sb.append(entry.getString("dimension.name"));
            String cp = entry.getString("comparetype.number");
            map.put("cp", cp);
            map.put("vtx", entry.getString(F_E_VALUE_TEXT));
            map.put("vid", entry.getString(F_E_VALUE_IDS));

            // The comparison enum's text is a format pattern whose %s is filled with the row's
            // value text.
            sb.append(" ").append(String.format(FAFParamsCompareEnum.getEnum(cp).getText(), entry.getString(F_E_VALUE_TEXT)));
            list.add(map);
        }
        // No rows yields an empty string rather than "[]", so afterCreateNewData skips parsing
        // when the dialog is opened again.
        data.setValue(list.isEmpty() ? "" : SerializationUtils.toJsonString(list));
        data.setText(trimText(sb.toString()));

        this.getView().returnDataToParent(SerializationUtils.toJsonString(data));
        this.getView().close();
    }

}
