/*
 * An analysis model (entity iba_analysismodel) of an analysis system (analysis_system): its
 * dimensions (dimension_entry, org and period marked in necessity_dim), its measures
 * (measure_entry) and its two data tables. The summary table (tablenumberview, once created) holds
 * one row per dimension combination; the detail table (tablenumber_d) holds the fetched rows
 * behind them, with their source bill (sourceformid, sourcebillid), the collection log
 * (subexeclogid) and the import batch of supplemented rows (importbatch). Both carry the
 * collection and data status (collectstatus, datastatus).
 */
package kd.macc.iba.faf.designer.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.LongProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.iba.faf.bservice.BusinessDynamic;
import kd.macc.iba.faf.bservice.index.IndexSourceModel;
import kd.macc.iba.faf.bservice.system.Dimension;
import kd.macc.iba.faf.bservice.system.Measure;
import kd.macc.iba.faf.designer.meta.ColumnProp;

public class ModelBusinessDynamic extends BusinessDynamic implements IndexSourceModel {

    public static final String ENTITY = "iba_analysismodel";
    /** Suffix of the detail table's number. */
    public static final String DETAIL_SUFFIX = "_d";

    protected ModelBusinessDynamic(DynamicObject dynamic) {
        super(dynamic);
    }

    /**
     * Wraps an analysis model record, or loads the analysis model of that id.
     */
    public static ModelBusinessDynamic create(Object pkOrDynamic) {
        DynamicObject dy = load(pkOrDynamic, ENTITY);
        if (dy == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("分析模型（%s）不存在。", "ModelBusinessDynamic_0",
                    "macc-iba-formplugin"), pkOrDynamic));
        }
        ModelBusinessDynamic model = new ModelBusinessDynamic(dy);
        if (model.getTableNumberView() != null) {
            // the created tables are entities of their own: their columns are declared for their readers
            model.getMainEntityType();
            model.getDetailEntityType();
        }
        return model;
    }

    @Override
    public String getModelType() {
        return MODELTYPE_ANALYSIS;
    }

    @Override
    public String getEntitynumber() {
        return getTableNumberView();
    }

    public Object getAnaSystemId() {
        Object system = dynamic.get("analysis_system");
        return system instanceof DynamicObject ? ((DynamicObject) system).getPkValue() : system;
    }

    public String getTableNumberView() {
        return ModelTableDesigner.trim(dynamic, "tablenumberview");
    }

    /**
     * The summary table: the created one, else the number set for it.
     */
    public String getTableNumber() {
        String view = getTableNumberView();
        return view != null ? view : ModelTableDesigner.trim(dynamic, "tablenumber");
    }

    /**
     * The detail table of the created summary table.
     */
    public String getTableNumber_d() {
        String detail = ModelTableDesigner.trim(dynamic, "tablenumber_d");
        if (detail != null) {
            return detail;
        }
        String view = getTableNumberView();
        return view == null ? null : view + DETAIL_SUFFIX;
    }

    public void setTableNumber(String tableNumber) {
        dynamic.set("tablenumber", tableNumber);
    }

    public void setTableName(String tableName) {
        dynamic.set("tablename", tableName);
    }

    /**
     * Number of the org dimension, which is the org column of the tables.
     */
    public String getOrgNumber() {
        Dimension org = getOrgDimension();
        if (org == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("分析模型“%s”没有组织维度。", "ModelBusinessDynamic_1",
                    "macc-iba-formplugin"), getName()));
        }
        return org.getNumber();
    }

    /**
     * Refuses a model whose tables are not created yet or that is disabled.
     */
    public void validToUse() {
        if (getTableNumberView() == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("分析模型“%s”还未创建数据表，请先创建数据表。", "ModelBusinessDynamic_2",
                    "macc-iba-formplugin"), getName()));
        }
        if (dynamic.containsProperty("enable") && "0".equals(dynamic.getString("enable"))) {
            throw new KDBizException(String.format(ResManager.loadKDString("分析模型“%s”已禁用。", "ModelBusinessDynamic_3",
                    "macc-iba-formplugin"), getName()));
        }
    }

    /**
     * Columns both tables share: the dimensions, the measures and the two statuses.
     */
    public List<ColumnProp> getAllColumn() {
        List<ColumnProp> columns = new ArrayList<>();
        for (Dimension dimension : getDimensions()) {
            columns.add(ModelTableDesigner.dimensionColumn(dimension));
        }
        for (Measure measure : getMeasures()) {
            columns.add(ModelTableDesigner.decimalColumn(measure.getNumber(), measure.getName()));
        }
        columns.add(new ColumnProp("collectstatus", ResManager.loadKDString("汇总状态", "ModelBusinessDynamic_4", "macc-iba-formplugin"), new LongProp()));
        columns.add(new ColumnProp("datastatus", ResManager.loadKDString("数据状态", "ModelBusinessDynamic_5", "macc-iba-formplugin"), new LongProp()));
        return columns;
    }

    private List<ColumnProp> getDetailColumns() {
        List<ColumnProp> columns = getAllColumn();
        columns.add(ModelTableDesigner.textColumn("sourceformid", ResManager.loadKDString("来源单据", "ModelBusinessDynamic_6", "macc-iba-formplugin")));
        columns.add(new ColumnProp("sourcebillid", ResManager.loadKDString("来源单据ID", "ModelBusinessDynamic_7", "macc-iba-formplugin"), new LongProp()));
        columns.add(new ColumnProp("subexeclogid", ResManager.loadKDString("采集日志ID", "ModelBusinessDynamic_8", "macc-iba-formplugin"), new LongProp()));
        columns.add(ModelTableDesigner.textColumn("importbatch", ResManager.loadKDString("导入批次", "ModelBusinessDynamic_9", "macc-iba-formplugin")));
        return columns;
    }

    public MainEntityType getMainEntityType() {
        return ModelTableDesigner.tableType(requireTable(), getAllColumn());
    }

    public MainEntityType getDetailEntityType() {
        requireTable();
        return ModelTableDesigner.tableType(getTableNumber_d(), getDetailColumns());
    }

    private String requireTable() {
        validToUseTable();
        return getTableNumberView();
    }

    private void validToUseTable() {
        if (getTableNumberView() == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("分析模型“%s”还未创建数据表，请先创建数据表。", "ModelBusinessDynamic_2",
                    "macc-iba-formplugin"), getName()));
        }
    }

    /**
     * Creates the summary and detail tables under the number set and records them on the model
     * (tablenumberview, tablenameview, tablenumber_d); saveChange stores that.
     */
    public void createTable() {
        if (getTableNumberView() != null) {
            throw new KDBizException(ResManager.loadKDString("数据表已创建。", "ModelBusinessDynamic_10", "macc-iba-formplugin"));
        }
        String tableNumber = ModelTableDesigner.trim(dynamic, "tablenumber");
        ModelTableDesigner.checkTableNumber(tableNumber, getPkValue());
        if (getOrgDimension() == null || getPeriodDimension() == null) {
            throw new KDBizException(ResManager.loadKDString("分析模型必须包含组织维度和期间维度。", "ModelBusinessDynamic_11", "macc-iba-formplugin"));
        }
        ModelTableDesigner.tableType(tableNumber, getAllColumn());
        ModelTableDesigner.tableType(tableNumber + DETAIL_SUFFIX, getDetailColumns());
        dynamic.set("tablenumberview", tableNumber);
        dynamic.set("tablenameview", dynamic.getString("tablename"));
        dynamic.set("tablenumber_d", tableNumber + DETAIL_SUFFIX);
    }

    public void saveChange() {
        SaveServiceHelper.save(new DynamicObject[]{dynamic});
    }

    /**
     * True when the summary table holds rows.
     */
    public boolean exsitData() {
        String table = getTableNumberView();
        return table != null && QueryServiceHelper.exists(table, new QFilter[0]);
    }

    /**
     * True when the summary or the detail table holds rows.
     */
    public boolean anyDbExsitData() {
        return exsitData() || (getTableNumberView() != null && QueryServiceHelper.exists(getTableNumber_d(), new QFilter[0]));
    }

    /**
     * True when there is no table to drop.
     */
    public boolean cancelDeleteTable() {
        return getTableNumberView() == null;
    }

    /**
     * Drops both tables: their rows are deleted and the model no longer names them.
     */
    public void deleteTable() {
        String table = getTableNumberView();
        if (table == null) {
            return;
        }
        DeleteServiceHelper.delete(getTableNumber_d(), new QFilter[0]);
        DeleteServiceHelper.delete(table, new QFilter[0]);
        dynamic.set("tablenumberview", null);
        dynamic.set("tablenameview", null);
        dynamic.set("tablenumber_d", null);
        saveChange();
    }
}
