/*
 * Field picker (iba_fieldselect) of the data service form: it lists the fields of the chosen
 * source (the analysis model's dimensions and measures, the index model's dimensions with the
 * index, value type and value, or the fasindex's dimensions), leaving out the fields other rows
 * already use and ticking the current row's field; btnok returns the ticked fields as
 * DataServiceFieldDTOs to the data service form.
 */
package kd.macc.iba.dataservice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.macc.iba.enums.DataServiceTypeEnum;
import kd.macc.iba.faf.bservice.system.Dimension;
import kd.macc.iba.faf.bservice.system.Measure;
import kd.macc.iba.faf.designer.enums.FieldLang;
import kd.macc.iba.faf.designer.model.IndexModelBusinessDynamic;
import kd.macc.iba.faf.designer.model.ModelBusinessDynamic;
import kd.macc.iba.faf.enums.FAFDimensionTypeEnum;
import kd.macc.iba.faf.fas.index.FAFIndexDynamicObject;

public class DataServiceFieldSelectPlugin extends AbstractFormPlugin {

    private static final String ENTRY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without registering btnok, click would never receive the confirm button.
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The field key of the row being edited. Keys of member dimensions from model tables end
        // in ".name", so currentField must use the same form to get ticked.
        Object currentField = this.getView().getFormShowParameter().getCustomParam("currentField");
        // Keys already used by other rows. They are left out entirely, so a key listed here is not
        // offered even when it equals currentField.
        Collection<?> selectFields = this.getView().getFormShowParameter().getCustomParam("selectfields");
        // loadFields returns a LinkedHashMap, so rows appear in source order: dimensions first,
        // then measures or index columns.
        for (Map.Entry<String, String[]> field : loadFields().entrySet()) {
            if (selectFields != null && selectFields.contains(field.getKey())) {
                continue;
            }
            int row = this.getModel().createNewEntryRow(ENTRY);
            this.getModel().setValue("fieldnumber", field.getKey(), row);
            this.getModel().setValue("fieldname", field.getValue()[0], row);
            this.getModel().setValue("fieldtype", field.getValue()[1], row);
            // equals against a null currentField is false, so with no current field every row
            // starts unticked.
            this.getModel().setValue("check", field.getKey().equals(currentField), row);
        }
    }

    /**
     * 数据来源的字段：编码 -> {名称, 数据类型}
     */
    private Map<String, String[]> loadFields() {
        Object modelId = this.getView().getFormShowParameter().getCustomParam("modelId");
        Object dataSource = this.getView().getFormShowParameter().getCustomParam("dataSource");
        Map<String, String[]> fields = new LinkedHashMap<>();
        // String.valueOf accepts the source as an Integer or a String. A missing source becomes
        // "null", matches no branch, and leaves the grid empty.
        if ("0".equals(String.valueOf(dataSource))) {
            ModelBusinessDynamic model = ModelBusinessDynamic.create(modelId);
            // Analysis model: its dimensions use the name path, and each measure is a NUMBER
            // field. A measure sharing a dimension's key replaces that dimension's entry.
            model.getDimensions().forEach(dimension -> putDimension(fields, dimension, true));
            for (Measure measure : model.getMeasures()) {
                fields.put(measure.getNumber(), new String[]{measure.getName(), DataServiceTypeEnum.NUMBER.getCode()});
            }
        } else if ("1".equals(String.valueOf(dataSource))) {
            // Fasindex: the dimensions of the index's root, with plain numbers (namePath false),
            // since no model table is read.
            for (DynamicObject dimension : FAFIndexDynamicObject.create(modelId).getRoot().getDimensions()) {
                putDimension(fields, Dimension.create(dimension), false);
            }
        } else if ("2".equals(String.valueOf(dataSource))) {
            IndexModelBusinessDynamic.create(modelId).getDimensions().forEach(dimension -> putDimension(fields, dimension, true));
            // Index model: after its dimensions come three fixed columns: the index and value type
            // as TEXT, and the value as NUMBER.
            fields.put(FieldLang.index_pk.name(), new String[]{FieldLang.index_pk.getCaption(), DataServiceTypeEnum.TEXT.getCode()});
            fields.put(FieldLang.index_valuetype.name(), new String[]{FieldLang.index_valuetype.getCaption(), DataServiceTypeEnum.TEXT.getCode()});
            fields.put(FieldLang.index_value.name(), new String[]{FieldLang.index_value.getCaption(), DataServiceTypeEnum.NUMBER.getCode()});
        }
        return fields;
    }

    /**
     * @param namePath 模型表的基础资料、辅助资料维度以 "维度.name" 取成员名称，预览按此路径建列
     */
    private static void putDimension(Map<String, String[]> fields, Dimension dimension, boolean namePath) {
        // Only DATE dimensions map to the DATE type. Every other dimension type, base data
        // included, is TEXT.
        String type = FAFDimensionTypeEnum.DATE.eq(dimension.getDimensiontype()) ? DataServiceTypeEnum.DATE.getCode()
                : DataServiceTypeEnum.TEXT.getCode();
        boolean member = FAFDimensionTypeEnum.DATABASE.eq(dimension.getDimensiontype())
                || FAFDimensionTypeEnum.ASSISTANTDATA.eq(dimension.getDimensiontype());
        // For example, a base-data dimension "org" from a model table gets the key "org.name",
        // while the same dimension from a fasindex gets the key "org". Both carry the dimension's
        // name and TEXT.
        fields.put(namePath && member ? dimension.getNumber() + ".name" : dimension.getNumber(), new String[]{dimension.getName(), type});
    }

    @Override
    public void click(EventObject evt) {
        if (!"btnok".equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        List<DataServiceFieldDTO> fieldList = new ArrayList<>();
        // Ticked rows are collected in grid order, which becomes the order in which the parent
        // adds them.
        for (DynamicObject row : this.getModel().getEntryEntity(ENTRY)) {
            if (row.getBoolean("check")) {
                fieldList.add(new DataServiceFieldDTO(row.getString("fieldnumber"), row.getString("fieldname"), row.getString("fieldtype")));
            }
        }
        // With nothing ticked, the picker shows a tip and stays open, so the parent receives no
        // empty list.
        if (fieldList.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择字段。", "DataServiceFieldSelectPlugin_0", "macc-iba-formplugin"));
            return;
        }
        // Data is handed back before close so that it is available to the parent's close callback.
        this.getView().returnDataToParent(fieldList);
        this.getView().close();
    }
}
