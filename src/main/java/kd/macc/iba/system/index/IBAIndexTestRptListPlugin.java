/*
 * Runs the index calculation behind a report query and shapes its result set into report grid
 * columns. query calls queryCalculteResult, which builds the FAFIndex from the query parameters,
 * commits the calculation and stores the index, the result row metadata and the hyperlink flag in
 * instance fields. It then rebuilds the cached result by its cache id and returns at most its
 * first 2000 rows. getColumns reads those same fields to turn each result field into a typed
 * column, so it depends on query having run first on the same instance.
 */
package kd.macc.iba.system.index;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoException;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ComboPropShowStyle;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ComboReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.LogFactory;
import kd.macc.iba.faf.bservice.BusinessCRCondition;
import kd.macc.iba.faf.bservice.BusinessDynamicFactory;
import kd.macc.iba.faf.bservice.index.EIndex;
import kd.macc.iba.faf.bservice.index.Index;
import kd.macc.iba.faf.bservice.index.IndexSourceModel;
import kd.macc.iba.faf.bservice.system.Dimension;
import kd.macc.iba.faf.common.FAFUtils;
import kd.macc.iba.faf.enums.FAFDimensionTypeEnum;
import kd.macc.iba.faf.fas.FAFIndexBusinessHelper;
import kd.macc.iba.faf.fas.enums.FAFComparisonEnum;
import kd.macc.iba.faf.fas.enums.FAFComparisonMetaEnum;
import kd.macc.iba.faf.fas.index.model.FAFIndex;
import kd.macc.iba.faf.fas.service.factory.FAFIndexServiceFactory;

/**
 * 测试指标
 */
public class IBAIndexTestRptListPlugin extends AbstractReportListDataPlugin {
    /**
     * Context key passed to Algo.create when the cached result is turned back into a DataSet.
     */
    private static final String ALGO_KEY = IBAIndexTestRptListPlugin.class.getName();
    /**
     * Set by queryCalculteResult and read by getColumns; both are null until a query has run.
     */
    private FAFIndex fasindex;
    private RowMeta rowMeta;
    // 是否支持穿透
    private boolean isSupportHyperLink;


    /**
     * Commits the calculation with the second argument fixed at 20. The returned map must carry
     * "rowMeta" and "cacheId" for query and getColumns to work, and the built index is added under
     * "fasindex" so callers of the map also get it.
     */
    public Map<String, Object> queryCalculteResult(ReportQueryParam queryParam) {
        fasindex = FAFIndexBusinessHelper.buildFasIndex(queryParam);
        Map<String, Object> commit = FAFIndexServiceFactory.getCalculateService().commit(fasindex, 20);
        this.rowMeta = (RowMeta) commit.get("rowMeta");
        commit.put("fasindex", fasindex);
        // The hyperlink check needs the index primary key as a Long; it decides later whether the
        // C_00 comparison column is clickable.
        this.isSupportHyperLink = isSupportHyperLink((Long) fasindex.getPkValue());
        return commit;
    }

    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
        try {
            Map<String, Object> map = queryCalculteResult(queryParam);
            String cacheId = (String) map.get("cacheId");
            // The calculation leaves its rows in the Algo cache, and only the id travels back in
            // the map.
            CachedDataSet cacheDataSet = Algo.getCacheDataSet(cacheId);
            DataSet dataset = cacheDataSet.toDataSet(Algo.create(ALGO_KEY), false);
            // Caps the grid at the first 2000 rows, whatever the calculation produced.
            return dataset.limit(0, 2000);
        } catch (AlgoException ex) {
            throw new KDBizException(ResManager.loadKDString("计算结果集失效，请重试。", "IBAIndexTestRptListPlugin_0", "macc-iba-formplugin", new Object[0]));
        } catch (Exception ex) {
            LogFactory.getLog(this.getClass()).error("[faf]index,calc", ex);
            String message = ex.getMessage();
            if (message != null && message.endsWith("。")) {
                message = message.substring(0, message.length() - 1);
            }
            throw new KDBizException(message);
        }
    }


    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        try {
            int fieldCount = rowMeta.getFieldCount();
            List<DynamicObject> dimensions = fasindex.getDimensions();
            // Keys dimensions by number so result fields can be matched to them by name; two
            // dimensions with the same number make toMap throw, which the catch below turns into a
            // business exception.
            Map<String, DynamicObject> dimensionMap = dimensions.stream().collect(Collectors.toMap(dynamicObject -> dynamicObject.getString("number"), o -> o));
            Map<String, FAFIndex> allIndexMap = fasindex.getAllIndexMap();
            for (int i = 0; i < fieldCount; i++) {
                Field field = rowMeta.getField(i);
                String fieldName = field.getName();
                String sqlType = field.getDataType().getSql();
                String caption = field.getAlias();
                ReportColumn column;
                // BigDecimal, Integer and any field whose name starts with "_" all become numeric
                // columns; only BigDecimal is typed decimal, so an underscore-prefixed field of
                // any other SQL type is typed integer.
                if ("BigDecimal".equals(sqlType) || "Integer".equals(sqlType) || fieldName.startsWith("_")) {
                    column = new ReportColumn();
                    column.setFieldKey(fieldName);
                    if ("BigDecimal".equals(sqlType)) {
                        column.setFieldType("decimal");
                    } else {
                        column.setFieldType("integer");
                    }
                    // A non-null caption marks a comparison column of the main index itself, which
                    // takes the main index scale; only the C_00 field of such columns can be a
                    // hyperlink.
                    String comparisonFieldCaption = FAFComparisonEnum.getCaption(fasindex.getIndexName(), fieldName);
                    int precision;
                    if (comparisonFieldCaption != null) {
                        caption = comparisonFieldCaption;
                        if (FAFComparisonEnum.C_00.getFieldName().equals(fieldName)) {
                            if (isSupportHyperLink) {
                                column.setHyperlink(true);
                            }
                        }
                        precision = fasindex.getScale();
                    } else {
                        // Otherwise the field may name another index directly, or carry a
                        // comparison prefix followed by an index name. With a prefix P and field
                        // "P" + "idx01", index "idx01" is looked up and the prefix description is
                        // appended to its name. The loop does not stop at a match, so the last
                        // matching prefix wins, and a prefix whose stripped name is unknown clears
                        // the direct match, leaving the field alias as caption and the main index
                        // scale.
                        FAFIndex index = allIndexMap.get(field.getName());
                        String suffix = "";
                        FAFComparisonMetaEnum[] values = FAFComparisonMetaEnum.values();
                        for (FAFComparisonMetaEnum cmeta : values) {
                            boolean comparison = fieldName.startsWith(cmeta.getPrefix());
                            if (comparison) {
                                index = allIndexMap.get(fieldName.substring(cmeta.getPrefix().length()));
                                suffix = cmeta.getDescription();
                            }
                        }
                        if (index != null) {
                            caption = index.getIndexName() + suffix;
                            precision = index.getScale();
                        } else {
                            precision = fasindex.getScale();
                        }
                    }
                    column.setScale(precision);
                    column.setZeroShow(true);
                } else {
                    // Non-numeric fields start as plain text and only change type when a dimension
                    // with the same number exists.
                    column = new ReportColumn();
                    column.setFieldKey(field.getName());
                    column.setFieldType("text");
                    DynamicObject dimension = dimensionMap.get(fieldName);
                    if (dimension != null) {
                        caption = dimension.getString("name");
                        String dimensiontype = dimension.getString("dimensiontype");
                        // The dimension type picks the column kind: DATABASE points at its source
                        // entity, ASSISTANTDATA at bos_assistantdata_detail, DATE becomes a date
                        // column, DENUMS swaps in a combo column; any other type stays text.
                        if (FAFDimensionTypeEnum.DATABASE.eqScene(dimensiontype)) {
                            column.setFieldType("basedata");
                            column.setEntityId(dimension.getDynamicObject("dimensionsource").getString("number"));
                        } else if (FAFDimensionTypeEnum.ASSISTANTDATA.eqScene(dimensiontype)) {
                            column.setFieldType("basedata");
                            column.setEntityId("bos_assistantdata_detail");
                        } else if (FAFDimensionTypeEnum.DATE.eqScene(dimensiontype)) {
                            column.setFieldType("date");

                        } else if (FAFDimensionTypeEnum.DENUMS.eqScene(dimensiontype)) {
                            // The combo items are set both on the column and on a ComboProp built
                            // for the field, so the column and its field property hold the same
                            // items.
                            ComboReportColumn comboColumn = new ComboReportColumn();
                            comboColumn.setFieldKey(field.getName());
                            comboColumn.setFieldType("combofield");
                            comboColumn.setComboShowStyle(ComboPropShowStyle.Title.getValue());
                            Dimension dim = Dimension.create(dimension.getPkValue());
                            List<ValueMapItem> comboItems = dim.getComboItems();
                            comboColumn.setComboItems(comboItems);
                            ComboProp property = new ComboProp();
                            property.setName(fieldName);
                            property.setComboItems(comboItems);
                            comboColumn.setFieldProperty(property);
                            column = comboColumn;
                        }
                    }
                }
                // Set after the column object is final so a swapped-in combo column also gets the
                // caption.
                column.setCaption(new LocaleString(caption));
                // When the index includes process data, the column keyed by the index number
                // itself is hidden.
                if (this.fasindex.isIncludeProcess() && Objects.equals(this.fasindex.getIndexNumber(), column.getFieldKey())) {
                    column.setHide(true);
                }
                columns.add(column);
            }
            return super.getColumns(columns);
        } catch (Exception ex) {
            // Every failure while building columns, including a missing rowMeta, is converted by
            // FAFUtils.bizExption.
            throw FAFUtils.bizExption(ex);
        }
    }

    /**
     * Returns true only for an EIndex with no CR condition expression whose model exists and has
     * model type "0"; any other index kind, or a non-empty condition, turns hyperlinks off.
     */
    private boolean isSupportHyperLink(Long fasIndexId) {
        Index index = BusinessDynamicFactory.createIndex(fasIndexId);
        if (!(index instanceof EIndex)) {
            return false;
        }
        EIndex eIndex = (EIndex) index;
        BusinessCRCondition condition = eIndex.getCRCondition();
        if (condition != null && StringUtils.isNotEmpty(condition.getExpression())) {
            return false;
        }
        IndexSourceModel model = eIndex.getModel();
        return model != null && "0".equals(model.getModelType());
    }
}
