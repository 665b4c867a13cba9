/*
 * An index model (entity iba_indexmodel): the dimensions its values are split by (dimensionentry,
 * with the org and period ones marked in necessity_dim), the indexes it holds (indexentry) and
 * the data table it keeps them in. The table is an entity of its own, named by tablenumberview
 * once created: one column per dimension plus index_pk (the index), index_valuetype (original
 * value or a comparison) and index_value.
 */
package kd.macc.iba.faf.designer.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.iba.faf.bservice.BusinessDynamic;
import kd.macc.iba.faf.bservice.index.Index;
import kd.macc.iba.faf.bservice.system.Dimension;
import kd.macc.iba.faf.designer.enums.FieldLang;
import kd.macc.iba.faf.designer.meta.ColumnProp;
import kd.macc.iba.faf.enums.DimensionNecessityEnum;
import kd.macc.iba.faf.fas.enums.FAFComparisonEnum;
import kd.macc.iba.faf.fas.enums.IndexModelPeriodType;

public class IndexModelBusinessDynamic extends BusinessDynamic {

    public static final String ENTITY = "iba_indexmodel";

    protected IndexModelBusinessDynamic(DynamicObject dynamic) {
        super(dynamic);
    }

    /**
     * Wraps an index model record, or loads the index model of that id.
     */
    public static IndexModelBusinessDynamic create(Object pkOrDynamic) {
        DynamicObject dy = load(pkOrDynamic, ENTITY);
        if (dy == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("指标模型（%s）不存在。", "IndexModelBusinessDynamic_0",
                    "macc-iba-formplugin"), pkOrDynamic));
        }
        IndexModelBusinessDynamic model = new IndexModelBusinessDynamic(dy);
        if (model.getTableNumberView() != null) {
            // a created table is an entity of its own: its columns are declared for its readers
            model.getMainEntityType();
        }
        return model;
    }

    public List<Dimension> getDimensions() {
        List<Dimension> list = new ArrayList<>();
        for (DynamicObject row : getDimensionEntry()) {
            Object dimension = row.get("dimension");
            if (dimension != null) {
                list.add(Dimension.create(dimension));
            }
        }
        return list;
    }

    public Dimension getDimension(String number) {
        for (Dimension dimension : getDimensions()) {
            if (dimension.getNumber().equals(number)) {
                return dimension;
            }
        }
        return null;
    }

    public Dimension getOrgField() {
        return getNecessityDimension(DimensionNecessityEnum.ORG.getCode(), "IndexModelBusinessDynamic_1",
                "指标模型“%s”没有组织维度。");
    }

    public Dimension getPeriodField() {
        return getNecessityDimension(DimensionNecessityEnum.PERIOD.getCode(), "IndexModelBusinessDynamic_2",
                "指标模型“%s”没有期间维度。");
    }

    private Dimension getNecessityDimension(String necessity, String resKey, String tip) {
        for (DynamicObject row : getDimensionEntry()) {
            if (necessity.equals(row.getString("necessity_dim")) && row.get("dimension") != null) {
                return Dimension.create(row.get("dimension"));
            }
        }
        throw new KDBizException(String.format(ResManager.loadKDString(tip, resKey, "macc-iba-formplugin"), getName()));
    }

    private DynamicObjectCollection getDimensionEntry() {
        DynamicObjectCollection rows = dynamic.getDynamicObjectCollection("dimensionentry");
        return rows == null ? new DynamicObjectCollection() : rows;
    }

    public DynamicObjectCollection getIndexEntry() {
        DynamicObjectCollection rows = dynamic.getDynamicObjectCollection("indexentry");
        return rows == null ? new DynamicObjectCollection() : rows;
    }

    public List<Object> getIndexPkIds() {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject row : getIndexEntry()) {
            Object index = row.get("index");
            Object pk = index instanceof DynamicObject ? ((DynamicObject) index).getPkValue() : index;
            if (pk != null && !pks.contains(pk)) {
                pks.add(pk);
            }
        }
        return pks;
    }

    /**
     * Limits the periods offered for the model to those of its period dimension's period type
     * (the dimension's group).
     */
    public QFilter getPeriodTypeFilter() {
        Dimension periodField = getPeriodField();
        if (IndexModelPeriodType.DATE.eq(periodField.getPeriodType())) {
            return null;
        }
        Object group = periodField.getDynamic().get("group");
        Object groupId = group instanceof DynamicObject ? ((DynamicObject) group).getPkValue() : group;
        return groupId == null ? null : new QFilter("periodtype", "=", groupId);
    }

    /**
     * The data table's number: the created table, else the number set for it.
     */
    public String getTableNumber() {
        String view = getTableNumberView();
        return view != null ? view : ModelTableDesigner.trim(dynamic, "tablenumber");
    }

    public void setTableNumber(String tableNumber) {
        dynamic.set("tablenumber", tableNumber);
    }

    public void setTableName(String tableName) {
        dynamic.set("tablename", tableName);
    }

    public String getTableNumberView() {
        return ModelTableDesigner.trim(dynamic, "tablenumberview");
    }

    /**
     * The data table's dimension columns; getTableColumns adds the index, its value type and value.
     */
    public List<ColumnProp> getAllColumn() {
        List<ColumnProp> columns = new ArrayList<>();
        for (Dimension dimension : getDimensions()) {
            columns.add(ModelTableDesigner.dimensionColumn(dimension));
        }
        return columns;
    }

    private List<ColumnProp> getTableColumns() {
        List<ColumnProp> columns = getAllColumn();
        BasedataProp indexProp = new BasedataProp();
        indexProp.setBaseEntityId(Index.ENTITY);
        columns.add(new ColumnProp(FieldLang.index_pk.name(), FieldLang.index_pk.getCaption(), indexProp));
        ComboProp typeProp = new ComboProp();
        List<ValueMapItem> items = new ArrayList<>();
        for (FAFComparisonEnum comparison : FAFComparisonEnum.values()) {
            items.add(new ValueMapItem("", comparison.getCode(), new LocaleString(comparison.getDescription())));
        }
        typeProp.setComboItems(items);
        columns.add(new ColumnProp(FieldLang.index_valuetype.name(), FieldLang.index_valuetype.getCaption(), typeProp));
        columns.add(ModelTableDesigner.decimalColumn(FieldLang.index_value.name(), FieldLang.index_value.getCaption()));
        return columns;
    }

    /**
     * The type of the data table, its columns declared; the table must have been created.
     */
    public MainEntityType getMainEntityType() {
        return ModelTableDesigner.tableType(requireTable(), getTableColumns());
    }

    public DynamicProperty getProperty(String key) {
        return getMainEntityType().getProperty(key);
    }

    private String requireTable() {
        String table = getTableNumberView();
        if (table == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("指标模型“%s”还未创建数据表。", "IndexModelBusinessDynamic_3",
                    "macc-iba-formplugin"), getName()));
        }
        return table;
    }

    /**
     * Creates the data table under the number set: checks it, declares the table's columns and
     * records it as the model's table (tablenumberview, tablenameview). saveChange stores that.
     */
    public void createTable() {
        if (getTableNumberView() != null) {
            throw new KDBizException(ResManager.loadKDString("数据表已创建。", "IndexModelBusinessDynamic_4", "macc-iba-formplugin"));
        }
        String tableNumber = getTableNumber();
        ModelTableDesigner.checkTableNumber(tableNumber, getPkValue());
        if (getDimensions().isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请先设置指标模型的维度。", "IndexModelBusinessDynamic_5", "macc-iba-formplugin"));
        }
        ModelTableDesigner.tableType(tableNumber, getTableColumns());
        dynamic.set("tablenumberview", tableNumber);
        dynamic.set("tablenameview", dynamic.getString("tablename"));
    }

    public void saveChange() {
        SaveServiceHelper.save(new DynamicObject[]{dynamic});
    }

    public boolean exsitData() {
        String table = getTableNumberView();
        return table != null && QueryServiceHelper.exists(table, new QFilter[0]);
    }

    /**
     * True when there is no table to drop.
     */
    public boolean cancelDeleteTable() {
        return getTableNumberView() == null;
    }

    /**
     * Drops the data table: its rows are deleted and the model no longer names it.
     */
    public void deleteTable() {
        String table = getTableNumberView();
        if (table == null) {
            return;
        }
        DeleteServiceHelper.delete(table, new QFilter[0]);
        // the form reads a set tablenumber as a table that exists
        dynamic.set("tablenumber", null);
        dynamic.set("tablenumberview", null);
        dynamic.set("tablenameview", null);
        saveChange();
    }
}
