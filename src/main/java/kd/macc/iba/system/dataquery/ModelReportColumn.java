/*
 * The report view of one analysis model's data table: the model, its dimensions and measures,
 * the fields to select from its summary and detail tables, and the report columns that show them.
 * A dimension whose members come from an entity (base data, assistant data, period) is selected
 * as its id column (named by the dimension's number, which rows are grouped by), its name
 * ("dim.name") and, when numbers are shown, its number ("dim.number"); other dimensions and the
 * measures are selected as their own columns.
 */
package kd.macc.iba.system.dataquery;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.iba.faf.designer.model.ModelBusinessDynamic;
import kd.macc.iba.faf.enums.DimensionNecessityEnum;
import kd.macc.iba.faf.enums.DimensionTypeEnum;
import kd.macc.iba.faf.model.anamodel.AnalysisModelDimension;
import kd.macc.iba.faf.model.anamodel.AnalysisModelMeasure;
import kd.macc.iba.faf.model.anamodel.Measure;
import kd.macc.iba.model.anasystem.Dimension;

/**
 * Instances exist only through create; all four parts are fixed at construction and shared by the
 * dimension and measure helpers.
 */
public class ModelReportColumn {

    private static final String SUFFIX_NUMBER = ".number";
    private static final String SUFFIX_NAME = ".name";

    private final DynamicObject analysisModel;
    private final ModelBusinessDynamic modelBusinessDynamic;
    private final AnalysisModelDimension analysisModelDimension;
    private final AnalysisModelMeasure analysisModelMeasure;

    /**
     * The model id is taken from the primary key through its string form, so a numeric key of any
     * type works; a key that is not numeric would make Long.valueOf throw.
     */
    private ModelReportColumn(DynamicObject analysisModel) {
        this.analysisModel = analysisModel;
        this.modelBusinessDynamic = ModelBusinessDynamic.create(analysisModel);
        Long modelId = Long.valueOf(String.valueOf(analysisModel.getPkValue()));
        this.analysisModelDimension = new AnalysisModelDimension(modelId);
        this.analysisModelMeasure = new AnalysisModelMeasure(analysisModel);
    }

    /**
     * 按分析模型ID创建
     */
    public static ModelReportColumn create(long modelId) {
        // An id of 0 skips the cache lookup, and a missing model or an id of 0 both end in the
        // "model does not exist" error.
        DynamicObject model = modelId == 0L ? null : BusinessDataServiceHelper.loadSingleFromCache(modelId, ModelBusinessDynamic.ENTITY);
        if (model == null) {
            throw new KDBizException(ResManager.loadKDString("分析模型不存在。", "ModelReportColumn_0", "macc-iba-formplugin"));
        }
        return new ModelReportColumn(model);
    }

    public DynamicObject getAnalysisModel() {
        return analysisModel;
    }

    public ModelBusinessDynamic getModelBusinessDynamic() {
        return modelBusinessDynamic;
    }

    public AnalysisModelDimension getAnalysisModelDimension() {
        return analysisModelDimension;
    }

    public AnalysisModelMeasure getAnalysisModelMeasure() {
        return analysisModelMeasure;
    }

    /**
     * 必要性为该值的维度（组织、期间）的编码，即其在数据表中的字段；没有时为 null
     */
    public String getNecessityDimNumber(DimensionNecessityEnum necessity) {
        // Scans the model's dimension entry in order and returns the number of the first dimension
        // whose necessity code matches; rows without a dimension are skipped. Both a missing entry
        // and no match give null, which the list plugin reads as no such filter.
        DynamicObjectCollection rows = analysisModel.getDynamicObjectCollection("dimension_entry");
        if (rows == null) {
            return null;
        }
        for (DynamicObject row : rows) {
            DynamicObject dimension = row.getDynamicObject("dimension");
            if (dimension != null && necessity.getCode().equals(row.getString("necessity_dim"))) {
                return dimension.getString("number");
            }
        }
        return null;
    }

    /**
     * Only a dimension of a data-base type with a source entity has member columns (".name" and
     * ".number"); any other dimension is a plain column.
     */
    private static boolean hasMembers(Dimension dimension) {
        DimensionTypeEnum type = dimension.getDimensionType();
        return type.isDataBaseType() && dimension.getSrcEntityNum() != null;
    }

    /**
     * 维度的查询字段
     *
     * @param showDimNumber 是否查询成员编码
     */
    public List<String> buildSelectDimFields(boolean showDimNumber) {
        // Per dimension, adds the number first, then ".number" when asked, then ".name". For
        // example, a member dimension dim1 with showDimNumber true gives dim1, dim1.number,
        // dim1.name; a text dimension dim2 gives only dim2.
        List<String> fields = new ArrayList<>();
        for (Dimension dimension : analysisModelDimension.getDimensionMap().values()) {
            String number = dimension.getNumber();
            fields.add(number);
            if (hasMembers(dimension)) {
                if (showDimNumber) {
                    fields.add(number + SUFFIX_NUMBER);
                }
                fields.add(number + SUFFIX_NAME);
            }
        }
        return fields;
    }

    /**
     * 度量的查询字段
     *
     * @param onlyOrdMeasure 是否只取普通（存储值的）度量
     */
    public List<String> buildSelectMeaFields(boolean onlyOrdMeasure) {
        // true selects only the ordinary measures; false selects the full measure list.
        return onlyOrdMeasure ? analysisModelMeasure.getOrdMeasureNumberList() : analysisModelMeasure.getMeasureNumberList();
    }

    /**
     * 维度列：有成员的维度显示成员名称（及编码），其他维度显示值
     *
     * @param showNumber 是否显示成员编码列
     * @param showName 是否显示成员名称列
     */
    public List<AbstractReportColumn> createDimensionColumn(boolean showNumber, boolean showName) {
        // A member dimension never gets a column for its id field, only its number and/or name
        // columns, so with both flags false it gets no column at all. Other dimensions show their
        // own value, as a date column for DATE and as text otherwise.
        List<AbstractReportColumn> columns = new ArrayList<>();
        for (Dimension dimension : analysisModelDimension.getDimensionMap().values()) {
            String number = dimension.getNumber();
            String name = dimension.getName();
            if (hasMembers(dimension)) {
                if (showNumber) {
                    columns.add(createColumn(number + SUFFIX_NUMBER, "text",
                            String.format(ResManager.loadKDString("%s编码", "ModelReportColumn_1", "macc-iba-formplugin"), name)));
                }
                if (showName) {
                    columns.add(createColumn(number + SUFFIX_NAME, "text", name));
                }
            } else {
                String fieldType = dimension.getDimensionType() == DimensionTypeEnum.DATE ? "date" : "text";
                columns.add(createColumn(number, fieldType, name));
            }
        }
        return columns;
    }

    /**
     * 度量列
     *
     * @param filter 取哪些度量
     * @param hyperlink 是否显示为超链接
     * @param zeroShow 是否显示零值
     */
    public List<AbstractReportColumn> createMeasureColumn(Predicate<Measure> filter, boolean hyperlink, boolean zeroShow) {
        // A null filter keeps every measure. Each column is decimal with the measure's precision
        // as its scale.
        List<AbstractReportColumn> columns = new ArrayList<>();
        for (Measure measure : analysisModelMeasure.getMeasures()) {
            if (filter != null && !filter.test(measure)) {
                continue;
            }
            ReportColumn column = createColumn(measure.getNumber(), "decimal", measure.getName());
            column.setScale(measure.getPrecision());
            column.setHyperlink(hyperlink);
            column.setZeroShow(zeroShow);
            columns.add(column);
        }
        return columns;
    }

    /**
     * Builds a plain column from key, type and caption; callers set scale, hyperlink and zero
     * display afterwards where needed.
     */
    private static ReportColumn createColumn(String fieldKey, String fieldType, String caption) {
        ReportColumn column = new ReportColumn();
        column.setFieldKey(fieldKey);
        column.setFieldType(fieldType);
        column.setCaption(new LocaleString(caption));
        return column;
    }
}
