/*
 * Drives the mapping values sub form (iba_anasystemmappingsett) that IBAMappingRelationshipConfigEdit
 * embeds. When the sub form opens, the rows the mapping holds in its own entry (one JSON text per
 * side, keyed by dimension number) are loaded into the sub form's entry, one field per dimension,
 * so an existing mapping and the rows merged by an Excel upload show again in a reopened sub form.
 */
package kd.macc.iba.system;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.macc.iba.faf.bservice.meta.DynamicEntryApBuilder;
import kd.macc.iba.faf.dto.FAFMappingDimensionDTO;
import kd.macc.iba.faf.enums.DimensionTypeEnum;
import kd.macc.iba.faf.enums.RelationShipMappingDimensionEnum;
import kd.macc.iba.faf.helper.FAFMappingRelationShipDataHelper;

/**
 * The entry has no fixed dimension columns: its fields are built at run time by a
 * DynamicEntryApBuilder from the parent form's dimension list. initialize, getEntityType and
 * afterCreateNewData each go through createDynamicEntryApBuilder, so whichever of them runs first
 * builds the fields and the others reuse them.
 */
public class IBAMappingRelationshipSubPageEdit extends AbstractFormPlugin {

    /**
     * Key of this sub form's own entry; the parent form's entry read in afterCreateNewData has the
     * same key, but it lives in the parent model.
     */
    private static final String ENTRY_ENTITY = "entryentity";

    /** 分录动态属性创建器：源、目标维度各一列 */
    private DynamicEntryApBuilder entryApBuilder;

    /**
     * Builds the builder once per plugin instance and caches it. The field must be assigned before
     * the loop, because addField adds to entryApBuilder directly. Source dimensions are added
     * before target dimensions, each side in the order the helper returns. Without a parent view
     * the builder has no dimension fields.
     */
    private DynamicEntryApBuilder createDynamicEntryApBuilder() {
        if (entryApBuilder == null) {
            entryApBuilder = new DynamicEntryApBuilder(getView(), ENTRY_ENTITY);
            IFormView parentView = getView().getParentView();
            if (parentView != null) {
                for (RelationShipMappingDimensionEnum side : new RelationShipMappingDimensionEnum[]{RelationShipMappingDimensionEnum.SOURCE,
                        RelationShipMappingDimensionEnum.TARGET}) {
                    FAFMappingRelationShipDataHelper.getDimensionList(parentView.getModel(), side).forEach(this::addField);
                }
            }
        }
        return entryApBuilder;
    }

    /**
     * Picks the field kind from the dimension type: base data and assistant data become base data
     * fields on the dimension's base data source, DENUMS becomes a combo, and any other type
     * becomes a text field. The field key is the dimension's field number, not its number.
     */
    private void addField(FAFMappingDimensionDTO dimensionDTO) {
        LocaleString caption = new LocaleString(dimensionDTO.getName());
        DimensionTypeEnum type = DimensionTypeEnum.getEnum(dimensionDTO.getType());
        if (type == DimensionTypeEnum.DATABASE || type == DimensionTypeEnum.ASSISTANTDATA) {
            entryApBuilder.addBasedataField(dimensionDTO.getFieldNumber(), caption, dimensionDTO.getBaseDataSourceNumber());
        } else if (type == DimensionTypeEnum.DENUMS) {
            List<ComboItem> items = new ArrayList<>();
            // Each combo item's sequence is the list size at the moment it is added, so items are
            // numbered 0, 1, 2 in the map's iteration order. The map key is the stored value and
            // the map value is the caption: for entries A→Yes and B→No this gives (0, Yes, A) and
            // (1, No, B).
            dimensionDTO.getEnumMap().forEach((value, title) -> items.add(new ComboItem(items.size(), new LocaleString(title), value)));
            entryApBuilder.addComboField(dimensionDTO.getFieldNumber(), caption, items);
        } else {
            entryApBuilder.addTextField(dimensionDTO.getFieldNumber(), caption);
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        createDynamicEntryApBuilder().initialize();
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // Hands the platform the entity type extended with the dynamic fields; without it,
        // setValue on those field keys would have no property to write to.
        createDynamicEntryApBuilder().getEntityType(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The builder's own new-data step runs before any rows are created, so the dynamic fields
        // already exist when fillRow writes to them.
        createDynamicEntryApBuilder().afterCreateNewData();
        IFormView parentView = getView().getParentView();
        // A sub form opened without a parent has no mapping to show, so it stays empty.
        if (parentView == null) {
            return;
        }
        IDataModel parentModel = parentView.getModel();
        List<FAFMappingDimensionDTO> sourceDimDTOs = FAFMappingRelationShipDataHelper.getDimensionList(parentModel, RelationShipMappingDimensionEnum.SOURCE);
        List<FAFMappingDimensionDTO> targetDimDTOs = FAFMappingRelationShipDataHelper.getDimensionList(parentModel, RelationShipMappingDimensionEnum.TARGET);
        // The rows are written between beginInit and endInit so they load as the form's initial
        // data rather than as user edits.
        getModel().beginInit();
        // Creates one sub form row per parent row, in the same order; the source JSON and the
        // target JSON of a parent row fill the same sub form row.
        for (DynamicObject parentRow : parentModel.getEntryEntity("entryentity")) {
            int row = getModel().createNewEntryRow(ENTRY_ENTITY);
            fillRow(row, JSON.parseObject(parentRow.getString("sourcedimtext")), sourceDimDTOs);
            fillRow(row, JSON.parseObject(parentRow.getString("targetdimtext")), targetDimDTOs);
        }
        getModel().endInit();
    }

    /**
     * Reads each value by the dimension's number but writes it to the dimension's field number.
     * For example, base data {"D1":0} leaves the field blank, and text {"D2":"abc"} sets "abc". A
     * null dimJson or a missing key leaves the field untouched.
     */
    private void fillRow(int row, JSONObject dimJson, List<FAFMappingDimensionDTO> dimDTOs) {
        // Base and assistant data hold the record's id, with 0 (or an empty string key) for no
        // selection; text and enum dimensions hold their string.
        for (FAFMappingDimensionDTO dimensionDTO : dimDTOs) {
            Object value = dimJson == null ? null : dimJson.get(dimensionDTO.getNumber());
            DimensionTypeEnum type = DimensionTypeEnum.getEnum(dimensionDTO.getType());
            boolean isBaseData = type == DimensionTypeEnum.DATABASE || type == DimensionTypeEnum.ASSISTANTDATA;
            if (value != null && !(isBaseData && ("0".equals(value.toString()) || value.toString().isEmpty()))) {
                getModel().setValue(dimensionDTO.getFieldNumber(), value, row);
            }
        }
    }
}
