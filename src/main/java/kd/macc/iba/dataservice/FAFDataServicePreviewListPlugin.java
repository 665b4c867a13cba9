/*
 * Serves a report list for a data service, both as a short preview and as a full query, and builds
 * the report columns that match the returned rows. query decodes a Base64-serialised
 * DataServiceQueryDTO from the custom parameters and branches on its data source. Sources "0" and
 * "2" fetch rows through DataServiceQueryHelper, filtered by header filters that are built from
 * the columns of getColumns(false). Source "1" runs an index calculation and reads the result back
 * from the Algo cache by its cache id. The calculation also stores the index and its row metadata
 * in fields. getColumns(List) reads the DTO, preview flag, index and row metadata that query
 * stored on the same instance, so query must run first.
 */
package kd.macc.iba.dataservice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoException;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ComboPropShowStyle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ComboReportColumn;
import kd.bos.entity.report.DecimalReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.iba.bservice.helper.ReportViewHelper;
import kd.macc.iba.enums.DataServiceTypeEnum;
import kd.macc.iba.faf.enums.DimensionTypeEnum;
import kd.macc.iba.faf.dataquery.func.FAFDataChangeFunction;
import kd.macc.iba.faf.designer.enums.FieldLang;
import kd.macc.iba.faf.designer.model.IndexModelBusinessDynamic;
import kd.macc.iba.faf.enums.FAFDimensionTypeEnum;
import kd.macc.iba.faf.fas.FAFIndexBusinessHelper;
import kd.macc.iba.faf.fas.enums.FAFComparisonEnum;
import kd.macc.iba.faf.fas.enums.FAFComparisonMetaEnum;
import kd.macc.iba.faf.fas.index.model.FAFIndex;
import kd.macc.iba.faf.fas.service.factory.FAFIndexServiceFactory;
import kd.macc.iba.faf.helper.FAFDimensionHelper;
import kd.macc.iba.faf.model.anamodel.Measure;
import kd.macc.iba.util.ReportColumnHelper;

/**
 * 数据服务ListPlugin
 *
 */
public class FAFDataServicePreviewListPlugin extends AbstractReportListDataPlugin {

    /**
     * Decoded in query and read by every column builder; it stays null if the custom parameters
     * carry no DTO.
     */
    private DataServiceQueryDTO dataServiceQueryDTO;
    /**
     * Becomes true when the custom parameter "preview" equals "preview"; it decides the row limit,
     * whether the trace column is added and the flag passed to the data change function.
     */
    private boolean preview;
    /**
     * Set only by queryCalculteResult, so it is filled for data source "1" only; getColumns uses
     * it for dimensions, index names and scales.
     */
    private FAFIndex fasindex;
    /**
     * Row metadata of the calculation result; the source "1" branch of getColumns makes one report
     * column per field in it.
     */
    private RowMeta rowMeta;
    /**
     * Cache for getModelDynamic; it is created on first use and kept for the life of this plugin
     * instance.
     */
    private IndexModelBusinessDynamic dynamic;

    /**
     * Builds the index from the query parameters, commits it to the calculate service and returns
     * the service's result map. As a side effect it keeps the index and the result's "rowMeta" in
     * fields for later column building. It also adds the index under "fasindex", and query reads
     * "cacheId" from the returned map.
     */
    public Map<String, Object> queryCalculteResult(ReportQueryParam queryParam) {
        fasindex = FAFIndexBusinessHelper.buildFasIndex(queryParam);
        Map<String, Object> commit = FAFIndexServiceFactory.getCalculateService().commit(fasindex, 20);
        rowMeta = (RowMeta) commit.get("rowMeta");
        commit.put("fasindex", fasindex);
        return commit;
    }

    /**
     * Returns the rows to show. The result is null when no DTO is supplied or the data source is
     * not "0", "1" or "2". It is an empty zero-field data set when the configured field list is
     * empty or the helper returns nothing.
     */
    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
        Map<String, Object> customParam = queryParam.getCustomParam();
        Object preview = customParam.get("preview");
        // Only the exact string "preview" switches preview on; any other value leaves the field
        // unchanged.
        if ("preview".equals(preview)) {
            this.preview = true;
        }
        Object dataServiceQueryDTOJson = customParam.get("DataServiceQueryDTO");
        // The DTO must be stored before getHeaderFilters runs, because getColumns(false) reads it.
        if (StringUtils.isNotBlank(dataServiceQueryDTOJson)) {
            dataServiceQueryDTO = (DataServiceQueryDTO) SerializationUtils
                    .deSerializeFromBase64(dataServiceQueryDTOJson.toString());
        } else {
            return null;
        }
        String orderBys = dataServiceQueryDTO.getOrderBys();

        String dataSource = dataServiceQueryDTO.getDataSource();
        // "0" and "2" go through the data service helper; "1" goes through the index calculation;
        // any other value falls through to the null return at the end.
        if ("0".equals(dataSource) || "2".equals(dataSource)) {
            // Header filters come from the columns built without the hidden entity id columns.
            List<QFilter> headerFilters = getHeaderFilters(queryParam);
            DataSet dataServiceDataSet = DataServiceQueryHelper.getDataServiceDataSet(dataServiceQueryDTO, this.preview,
                    headerFilters);
            // Rows from the helper get the trace mapping in both preview and query mode; a null
            // result becomes an empty data set with no fields.
            return dataServiceDataSet == null ? emptyDataSet() : processReportQueryDataSetForDisplay(dataServiceDataSet);
        } else if ("1".equals(dataSource)) {
            try {
                // Without configured fields no calculation is committed and an empty data set is
                // returned at once.
                if (dataServiceQueryDTO.getFieldNumberList().isEmpty()) {
                    return emptyDataSet();
                }
                // This call also sets fasindex and rowMeta, which getColumns needs afterwards.
                Map<String, Object> map = queryCalculteResult(queryParam);
                String cacheId = (String) map.get("cacheId");
                // 根据缓存id获取计算结果集
                CachedDataSet cacheDataSet = Algo.getCacheDataSet(cacheId);
                //处理计算结果的字段类型和字段名称映射
                DataSet dataset = cacheDataSet.toDataSet(Algo.create("FAFDataServicePreviewListPlugin"), false);
                // Applies the DTO's field type map and field name map to each row and passes the
                // inverse of the preview flag to the function.
                dataset = dataset.map(new FAFDataChangeFunction(dataset.getRowMeta(),
                        dataServiceQueryDTO.getChangeFieldTypeMap(), dataServiceQueryDTO.getFieldNameMap(),
                        !this.preview));
                // The order string is split on commas, so "a,b" orders first by a and then by b.
                if (orderBys != null) {
                    dataset = dataset.orderBy(orderBys.split(","));
                }
                // 根据预览或者查询，获取不同大小的返回记录数量
                if (this.preview) {
                    dataset = dataset.limit(0, 10);
                } else {
                    dataset = processReportQueryDataSetForDisplay(dataset).limit(0, 3000);
                }
                return dataset;

            } catch (AlgoException ex) {
                // An Algo failure, for example when the cached result cannot be read, is reported
                // as an invalid result set with a request to retry. This catch sits before the
                // generic one so that it takes precedence.
                throw new KDBizException(ResManager.loadKDString("计算结果集失效，请重试。",
                        "FAFDataServicePreviewListPlugin_0", "macc-iba-formplugin", new Object[0]));
            } catch (Exception ex) {
                // Other failures are logged with the stack trace and rethrown as a business
                // exception that carries the original message.
                LogFactory.getLog(this.getClass()).error("[faf]index,calc", ex);
                String message = ex.getMessage();
                // A trailing Chinese full stop is removed, so "失败。" becomes "失败"; a null message
                // is passed on as null.
                if (message != null && message.endsWith("。")) {
                    message = message.substring(0, message.length() - 1);
                }
                throw new KDBizException(message);
            }
        }
        return null;
    }

    // 空数据集
    private DataSet emptyDataSet() {
        // An Algo named after this class builds a data set whose row metadata has zero fields and
        // no rows.
        Algo algo = Algo.create(this.getClass().getName());
        return algo.createDataSetBuilder(new RowMeta(new Field[0])).build();
    }

    /**
     * Wraps each row in FAFDataServiceTraceMapFunction, which is built from the input's own row
     * metadata.
     */
    private DataSet processReportQueryDataSetForDisplay(DataSet dataSet) {
        return dataSet.map(new FAFDataServiceTraceMapFunction(dataSet.getRowMeta()));
    }

    /**
     * Returns the display columns. An empty field list returns the given list untouched, and
     * sources "0" and "2" discard it in favour of a newly built list. Source "1" appends to the
     * given list one column per result field and passes it to the parent. Any other source throws
     * a data source type error.
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> allColumns) throws Throwable {
        // 如果配置的查询字段为空，不用生成report列
        if (dataServiceQueryDTO.getFieldNumberList().isEmpty()) {
            return allColumns;
        }
        String dataSource = dataServiceQueryDTO.getDataSource();
        if ("0".equals(dataSource) || "2".equals(dataSource)) {
            return getColumns(true);
        } else if ("1".equals(dataSource)) {
            // The trace column is added only for full queries when the DTO names an entity.
            if (!preview && StringUtils.isNotBlank(dataServiceQueryDTO.getEntityNumber())) {
                allColumns
                        .add(ReportColumnHelper.createTextColumn("field_trace",
                                ResManager.loadKDString("追溯", "FAFDataServicePreviewListPlugin_1",
                                        "macc-iba-formplugin", new Object[0]),
                                true, false));
            }
            int fieldCount = rowMeta.getFieldCount();
            List<DynamicObject> dimensions = fasindex.getDimensions();
            // Dimensions are keyed by number, and a duplicate number would make toMap throw.
            Map<String, DynamicObject> dimensionMap = dimensions.stream()
                    .collect(Collectors.toMap(dynamicObject -> dynamicObject.getString("number"), o -> o));
            Map<String, FAFIndex> allIndexMap = fasindex.getAllIndexMap();
            Map<String, DataServiceTypeEnum> changeFieldTypeMap = dataServiceQueryDTO.getChangeFieldTypeMap();
            Map<String, String> fieldNameMap = dataServiceQueryDTO.getFieldNameMap();
            //构建表头
            for (int i = 0; i < fieldCount; i++) {
                Field field = rowMeta.getField(i);
                String fieldName = field.getName();
                String sqlType = field.getDataType().getSql();
                String caption = field.getAlias();
                //如果字段名，对应的字段类型映射不为空，采用字段类型映射列
                if (changeFieldTypeMap.get(fieldName) != null) {
                    String fieldType = getFieldType(changeFieldTypeMap.get(fieldName));
                    DynamicObject dimension = dimensionMap.get(fieldName);
                    if (dimensionMap.get(fieldName) != null) {
                        caption = dimension.getString("name");
                    }
                    //如果字段名-数据服务字段名称映射不为空，查询字段名对应的数据服务字段名称
                    String displayName = fieldNameMap.get(fieldName) == null ? caption : fieldNameMap.get(fieldName);
                    allColumns.add(ReportViewHelper.createReportColumn(fieldName, fieldType, displayName));
                    //字段如果无类型映射
                } else {
                    ReportColumn column;
                    //如果数据类型是BigDecimal或者Integer，或者字段名以下划线开头，构建decimal或integer类型列
                    if ("BigDecimal".equals(sqlType) || "Integer".equals(sqlType) || fieldName.startsWith("_")) {
                        column = new ReportColumn();
                        column.setFieldKey(field.getName());
                        if ("BigDecimal".equals(sqlType)) {
                            column.setFieldType("decimal");
                        } else {
                            column.setFieldType("integer");
                        }
                        // A caption found for a comparison field of the main index uses the main
                        // index's scale.
                        String comparisonFieldCaption = FAFComparisonEnum.getCaption(fasindex.getIndexName(),
                                fieldName);
                        int precision;
                        if (comparisonFieldCaption != null) {
                            precision = fasindex.getScale();
                            caption = comparisonFieldCaption;
                        } else {
                            // Starts from the index stored under the field name itself. A field
                            // name that starts with a comparison prefix P, say P followed by X,
                            // instead looks up X and appends that prefix's description to the
                            // caption. No break is taken, so the last matching prefix in enum
                            // order wins, and a match replaces the direct lookup even when X has
                            // no index.
                            FAFIndex index = allIndexMap.get(field.getName());
                            String endfix = "";

                            FAFComparisonMetaEnum[] values = FAFComparisonMetaEnum.values();
                            for (FAFComparisonMetaEnum cmeta : values) {
                                boolean comparison = fieldName.startsWith(cmeta.getPrefix());
                                if (comparison) {
                                    index = allIndexMap.get(fieldName.substring(cmeta.getPrefix().length()));
                                    endfix = cmeta.getDescription();
                                }
                            }
                            // With no matching index, the caption stays the field alias and the
                            // main index's scale is used.
                            if (index != null) {
                                caption = index.getIndexName() + endfix;
                                precision = index.getScale();
                            } else {
                                precision = fasindex.getScale();
                            }
                        }
                        column.setScale(precision);
                        column.setZeroShow(true);
                        // 其他字段，根据维度类型和名称设置列属性
                    } else {
                        // Non-numeric fields default to text with the alias as caption. A matching
                        // dimension changes the column by its type: basedata of the dimension
                        // source entity, basedata of assistant data, date, or a title-style combo
                        // column. The combo column's items are also set on a ComboProp named after
                        // the field.
                        column = new ReportColumn();
                        column.setFieldKey(field.getName());
                        column.setFieldType("text");
                        DynamicObject dimension = dimensionMap.get(fieldName);
                        if (dimension != null) {
                            caption = dimension.getString("name");
                            String dimensiontype = dimension.getString("dimensiontype");
                            if (FAFDimensionTypeEnum.DATABASE.eqScene(dimensiontype)) {
                                column.setFieldType("basedata");
                                column.setEntityId(dimension.getDynamicObject("dimensionsource").getString("number"));
                            } else if (FAFDimensionTypeEnum.ASSISTANTDATA.eqScene(dimensiontype)) {
                                column.setFieldType("basedata");
                                column.setEntityId("bos_assistantdata_detail");
                            } else if (FAFDimensionTypeEnum.DATE.eqScene(dimensiontype)) {
                                column.setFieldType("date");
                            } else if (FAFDimensionTypeEnum.DENUMS.eqScene(dimensiontype)) {
                                ComboReportColumn comboColumn = new ComboReportColumn();
                                comboColumn.setFieldKey(field.getName());
                                comboColumn.setFieldType("combofield");
                                comboColumn.setComboShowStyle(ComboPropShowStyle.Title.getValue());
                                List<ValueMapItem> comboItems = FAFDimensionHelper.getValueMapItems(dimension);
                                comboColumn.setComboItems(comboItems);
                                ComboProp property = new ComboProp();
                                property.setName(fieldName);
                                property.setComboItems(comboItems);
                                comboColumn.setFieldProperty(property);
                                column = comboColumn;
                            }
                        }

                    }
                    // The display name is looked up by field key, which here equals the field
                    // name.
                    String displayName = fieldNameMap.get(column.getFieldKey()) == null ? caption
                            : fieldNameMap.get(column.getFieldKey());
                    column.setCaption(new LocaleString(displayName));
                    allColumns.add(column);
                }
            }
            // The assembled list, given list plus new columns, goes through the parent's column
            // handling.
            return super.getColumns(allColumns);
        } else {
            throw new KDBizException(ResManager.loadKDString("数据源类型错误",
                    "FAFDataServicePreviewListPlugin_2", "macc-iba-formplugin", new Object[0]));
        }
    }

    /**
     * 生成report列
     *
     * @param addFieldEntityId 当true时，添加隐藏的字段实体ID列
     */
    public List<AbstractReportColumn> getColumns(boolean addFieldEntityId) {
        try {
            List<AbstractReportColumn> allColumns = new ArrayList<>();
            if (!preview) {
                allColumns
                        .add(ReportColumnHelper.createTextColumn("field_trace",
                                ResManager.loadKDString("追溯", "FAFDataServicePreviewListPlugin_1",
                                        "macc-iba-formplugin", new Object[0]),
                                true, false));
            }
            List<AbstractReportColumn> dimensionReportColumn = createDimensionReportColumn(addFieldEntityId);
            allColumns.addAll(dimensionReportColumn);
            return allColumns;
        } catch (Exception exception) {
            throw new KDBizException(exception, BosErrorCode.reportQueryError,
                    String.format(ResManager.loadKDString("数据查询列构建失败：%s",
                            "FAFDataServicePreviewListPlugin_3", "macc-iba-formplugin", new Object[0]), exception
                            .getMessage()));
        }
    }

    /**
     * 根据维度查询维度和度量列，并构建report列
     */
    private List<AbstractReportColumn> createDimensionReportColumn(boolean addFieldEntityId) {
        // Builds one column per configured field number, plus, when asked, one hidden bigint
        // column per field entity id. A field number is a dimension or measure number, optionally
        // followed by a dotted field path into the dimension's entity. Dimensions and measures of
        // the DTO's system are loaded from cache in one call each, filtered by the first segments
        // of all field numbers.
        List<AbstractReportColumn> reportColumns = new ArrayList<>(8);
        // 分组和聚合字段不为空时以其构建report列，否则基于查询字段构建列
        List<String> fieldNumberList = dataServiceQueryDTO.getGroupAndAggregateFieldList().isEmpty()
                ? dataServiceQueryDTO.getFieldNumberList() : dataServiceQueryDTO.getGroupAndAggregateFieldList();

        Map<String, String> fieldNameMap = dataServiceQueryDTO.getFieldNameMap();
        Map<String, DataServiceTypeEnum> changeFieldTypeMap = dataServiceQueryDTO.getChangeFieldTypeMap();
        String dataSource = dataServiceQueryDTO.getDataSource();

        // 维度和度量基础信息加载
        Set<String> fieldNumbers = fieldNumberList.stream().map(x -> x.split("\\.")[0])
                .collect(Collectors.toSet());
        QFilter systemFilter = new QFilter("system", "=", dataServiceQueryDTO.getSystemId());
        QFilter numberFilter = new QFilter("number", "in", fieldNumbers);
        Collection<DynamicObject> dimensionDys = BusinessDataServiceHelper
                .loadFromCache("iba_dimension", new QFilter[]{systemFilter, numberFilter}).values();
        Collection<DynamicObject> measureDys = BusinessDataServiceHelper
                .loadFromCache("iba_measure", new QFilter[]{systemFilter, numberFilter}).values();
        // 针对每个字段构建report列
        for (int i = 0; i < fieldNumberList.size(); i++) {
            String dimensionReportNumber = fieldNumberList.get(i);
            String dimensionReportName = fieldNameMap.get(dimensionReportNumber);

            // For data source "2" the index value column is decimal. Its scale is taken from the
            // model's index value property when that property is a DecimalProp, else it is 10.
            if (FieldLang.index_value.name().equals(dimensionReportNumber) && "2".equals(dataSource)) {
                int scale = 10;
                DynamicProperty property = getModelDynamic().getProperty(FieldLang.index_value.name());
                if (property instanceof DecimalProp) {
                    scale = ((DecimalProp) property).getScale();
                }
                reportColumns.add(createDecimalColumn(dimensionReportNumber, dimensionReportName, false, scale));
            } else {
                // A limit of 2 keeps the rest of the path together: "dim.org.name" splits into
                // "dim" and "org.name".
                String[] split = dimensionReportNumber.split("\\.", 2);
                String fieldNumber = split[0];
                Optional<DynamicObject> dimensionOpt = dimensionDys.stream()
                        .filter(dy -> fieldNumber.equals(dy.getString("number"))).findFirst();
                DataServiceTypeEnum changeTypeEnum = changeFieldTypeMap.get(dimensionReportNumber);
                // A number that is not a dimension is either an index key or value type field of
                // source "2", which is handled further down, or a measure. A measure becomes a
                // decimal column keyed and captioned by the measure's own number and name, with
                // the measure's precision. Anything else is reported as a missing dimension or
                // measure.
                if (!dimensionOpt.isPresent()) {
                    if ("2".equals(dataSource) && (FieldLang.index_pk.name().equals(dimensionReportNumber)
                            || FieldLang.index_valuetype.name().equals(dimensionReportNumber))) {
                        // 指标主键和指标值类型字段在下面单独构建列
                    } else {
                        Optional<DynamicObject> measureOpt = measureDys.stream()
                                .filter(dy -> fieldNumber.equals(dy.getString("number")))
                                .findFirst();
                        if (measureOpt.isPresent()) {
                            DynamicObject measureObj = measureOpt.get();
                            Measure measure = new Measure(measureObj);
                            reportColumns
                                    .add(createDecimalColumn(measureObj.getString("number"),
                                            measureObj.getString("name"), false, measure.getPrecision().intValue()));
                        } else {
                            throw new KDBizException(String.format(ResManager.loadKDString("报表查询失败 ："
                                            + "维度或度量%s不存在。",
                                    "FAFDataServicePreviewListPlugin_5", "macc-iba-formplugin",
                                    new Object[0]), fieldNumber));
                        }
                        continue;
                    }
                }
                DynamicObject dimension = null;
                DimensionTypeEnum dimensionTypeEnum = null;
                if (dimensionOpt.isPresent()) {
                    dimension = dimensionOpt.get();
                    dimensionTypeEnum = DimensionTypeEnum
                            .getEnum(dimension.getString("dimensiontype"));
                }
                MainEntityType fieldEntityType = null;

                // A type mapping, or the index key and value type fields, forces the OTHER type so
                // the default branch of the switch handles the field.
                if (changeTypeEnum != null || FieldLang.index_valuetype.name().equals(dimensionReportNumber)
                        || FieldLang.index_pk.name().equals(dimensionReportNumber)) {
                    dimensionTypeEnum = DimensionTypeEnum.OTHER;
                }

                // DATABASE resolves the dimension source's entity type and ASSISTANTDATA leaves it
                // unset, so both go on to the path walk below. DATE adds a datetime column and
                // DENUMS adds a combo column built from the dimension's enum entries. Every other
                // type adds its column in the default branch and skips the path walk.
                switch (dimensionTypeEnum) {
                    case DATABASE:
                        String dimensionSourceNumber = dimension.getDynamicObject("dimensionsource")
                                .getString("number");
                        fieldEntityType = EntityMetadataCache.getDataEntityType(dimensionSourceNumber);
                        break;
                    case ASSISTANTDATA:
                        break;
                    case DATE:
                        reportColumns
                                .add(ReportViewHelper.createReportColumn(dimensionReportNumber, "datetime",
                                        dimensionReportName));
                        continue;
                    case DENUMS:
                        // 需要获取枚举项
                        List<ValueMapItem> comboItems = dimension.getDynamicObjectCollection("entryentityenums")
                                .stream()
                                .map(
                                        dy -> new ValueMapItem(null, dy.getString("value"),
                                                new LocaleString(dy.getString("title"))))
                                .collect(Collectors.toList());
                        reportColumns.add(createComboColumn(dimensionReportNumber, dimensionReportName, comboItems));
                        continue;
                    default:
                        // In order: a mapped type gives the column type from getFieldType. For
                        // source "2", the value type gets the combo items of the index model's
                        // valuetype field, and the index key becomes a basedata column of
                        // "iba_fasindex". Everything else becomes text.
                        if (changeTypeEnum != null) {
                            String fieldType = getFieldType(changeTypeEnum);
                            reportColumns
                                    .add(ReportViewHelper.createReportColumn(dimensionReportNumber, fieldType,
                                            dimensionReportName));
                            continue;
                        } else if ("2".equals(dataSource)
                                && FieldLang.index_valuetype.name().equals(dimensionReportNumber)) {
                            //指标
                            MainEntityType entityType = EntityMetadataCache.getDataEntityType("iba_indexmodel");
                            MulComboProp property = (MulComboProp) entityType.getAllFields().get("valuetype");
                            List<ValueMapItem> comboItemList = property.getComboItems();
                            reportColumns
                                    .add(createComboColumn(dimensionReportNumber, dimensionReportName, comboItemList));
                            continue;
                        } else if ("2".equals(dataSource)
                                && FieldLang.index_pk.name().equals(dimensionReportNumber)) {
                            ReportColumn column = ReportColumn.createBaseDataColumn(dimensionReportNumber,
                                    "iba_fasindex");
                            column.setFieldKey(dimensionReportNumber);
                            column.setCaption(new LocaleString(dimensionReportName));
                            reportColumns.add(column);
                            continue;
                        }
                        // 其他字段按文本列处理
                        reportColumns
                                .add(ReportViewHelper.createReportColumn(dimensionReportNumber, "text",
                                        dimensionReportName));
                        continue;
                }

                // An assistant data dimension resolves its fields against the assistant data
                // detail entity.
                if (fieldEntityType == null) {
                    fieldEntityType = EntityMetadataCache.getDataEntityType("bos_assistantdata_detail");
                }
                // Only a number with a non-blank path after the dimension adds a column in this
                // branch. "dim." splits into "dim" and an empty path, which adds none.
                if (split.length > 1) {
                    String dimensionFieldNumber = split[1];
                    if (StringUtils.isNotBlank(dimensionFieldNumber)) {
                        String[] shortFieldNumbers = dimensionFieldNumber.split("\\.");
                        // 抵达子实体类型对象
                        MainEntityType tmpEntityType = fieldEntityType;
                        // 只执行shortFieldNumbers.length-1次，因为是寻找字段目标
                        for (int k = 0; k < shortFieldNumbers.length - 1; k++) {
                            DynamicProperty property = tmpEntityType.getProperty(shortFieldNumbers[k]);
                            if (property instanceof BasedataProp) {
                                String baseEntityId = ((BasedataProp) property).getBaseEntityId();
                                tmpEntityType = EntityMetadataCache.getDataEntityType(baseEntityId);
                            } else {
                                if (k != shortFieldNumbers.length - 1) {
                                    throw new KDBizException(String.format(ResManager.loadKDString("报表查询失败："
                                                    + "创建基础资料类型维度的报表列失败，"
                                                    + "维度为“%1$s”，维度字段为“%2$s”。",
                                            "FAFDataServicePreviewListPlugin_4",
                                            "macc-iba-formplugin", new Object[0]), fieldNumber,
                                            dimensionFieldNumber));
                                }
                            }
                        }
                        // The last segment's property class picks the column type. A combo
                        // property yields a combo column with its items, and a decimal property
                        // yields a decimal column with the property's scale. Date, datetime,
                        // boolean, long and integer properties map to their own column types, and
                        // anything else, including a missing property, becomes text.
                        DynamicProperty property = tmpEntityType
                                .getProperty(shortFieldNumbers[shortFieldNumbers.length - 1]);
                        if (property instanceof ComboProp) {
                            List<ValueMapItem> comboItems = ((ComboProp) property).getComboItems();
                            reportColumns.add(createComboColumn(dimensionReportNumber, dimensionReportName, comboItems));
                        } else if (property instanceof DateProp) {
                            reportColumns
                                    .add(ReportViewHelper.createReportColumn(dimensionReportNumber, "date",
                                            dimensionReportName));
                        } else if (property instanceof DateTimeProp) {
                            reportColumns
                                    .add(ReportViewHelper.createReportColumn(dimensionReportNumber, "datetime",
                                            dimensionReportName));
                        } else if (property instanceof BooleanProp) {
                            reportColumns
                                    .add(ReportViewHelper.createReportColumn(dimensionReportNumber, "checkbox",
                                            dimensionReportName));
                        } else if (property instanceof LongProp) {
                            reportColumns
                                    .add(ReportViewHelper.createReportColumn(dimensionReportNumber, "bigint",
                                            dimensionReportName));
                        } else if (property instanceof IntegerProp) {
                            reportColumns
                                    .add(ReportViewHelper.createReportColumn(dimensionReportNumber, "integer",
                                            dimensionReportName));
                        } else if (property instanceof DecimalProp) {
                            reportColumns.add(createDecimalColumn(dimensionReportNumber, dimensionReportName, false,
                                    ((DecimalProp) property).getScale()));
                        } else {
                            reportColumns
                                    .add(ReportViewHelper.createReportColumn(dimensionReportNumber, "text",
                                            dimensionReportName));
                        }
                    }
                }
            }
        }
        // Hidden entity id columns use the id as both key and caption, and are added only for the
        // display columns.
        if (addFieldEntityId) {
            // 添加隐藏的字段实体ID列
            Set<String> fieldEntityIdSet = dataServiceQueryDTO.getFieldEntityIdSet();
            for (String field : fieldEntityIdSet) {
                ReportColumn reportColumn = ReportViewHelper.createReportColumn(field, "bigint", field);
                reportColumn.setHide(true);
                reportColumns.add(reportColumn);
            }
        }
        return reportColumns;
    }

    // 下拉列
    private AbstractReportColumn createComboColumn(String columnKey, String columnCaption,
                                                   List<ValueMapItem> comboItems) {
        // Items are set only when the list is non-empty, so an empty or null list leaves the
        // column's own default items in place.
        ComboReportColumn comboReportColumn = new ComboReportColumn();
        comboReportColumn.setFieldKey(columnKey);
        comboReportColumn.setCaption(new LocaleString(columnCaption));
        comboReportColumn.setFieldType("combofield");
        if (!CollectionUtils.isEmpty(comboItems)) {
            comboReportColumn.setComboItems(comboItems);
        }

        return comboReportColumn;
    }

    /**
     * Built from the DTO's model or index id on first call and reused afterwards; only the source
     * "2" index value column uses it.
     */
    private IndexModelBusinessDynamic getModelDynamic() {
        if (dynamic == null) {
            dynamic = IndexModelBusinessDynamic.create(dataServiceQueryDTO.getModelOrIndexId());
        }
        return dynamic;
    }

    /**
     * The column shows zeros, does not hide zero scale digits and is formatted with the given
     * scale; callers pass false for the hyperlink flag.
     */
    private AbstractReportColumn createDecimalColumn(String columnKey, String columnCaption, boolean isHyperlink,
                                                     int scale) {
        // 创建小数报表列
        DecimalReportColumn decimalReportColumn = new DecimalReportColumn();
        decimalReportColumn.setFieldKey(columnKey);
        decimalReportColumn.setCaption(new LocaleString(columnCaption));
        decimalReportColumn.setFieldType("decimal");
        decimalReportColumn.setHyperlink(isHyperlink);
        decimalReportColumn.setNoDisplayScaleZero(false);
        decimalReportColumn.setZeroShow(true);
        decimalReportColumn.setNeedFormat(true);
        decimalReportColumn.setScale(scale);
        return decimalReportColumn;
    }

    /**
     * Maps a data service type to a report field type. INT becomes integer, NUMBER decimal, DATE
     * date, DATETIME datetime and BOOLEAN checkbox, and null or any other value becomes text.
     */
    private String getFieldType(DataServiceTypeEnum dataServiceTypeEnum) {
        String fieldType = "text";
        if (dataServiceTypeEnum == null) {
            return fieldType;
        }
        switch (dataServiceTypeEnum) {
            case INT:
                fieldType = "integer";
                break;
            case NUMBER:
                fieldType = "decimal";
                break;
            case DATE:
                fieldType = "date";
                break;
            case DATETIME:
                fieldType = "datetime";
                break;
            case BOOLEAN:
                fieldType = "checkbox";
                break;
            default:
                break;
        }
        return fieldType;
    }

    // 获取头部过滤条件
    private List<QFilter> getHeaderFilters(ReportQueryParam reportQueryParam) {
        // Uses the columns without hidden entity id columns, so for a full query the filters are
        // matched against the trace column plus the dimension and measure columns.
        return ReportViewHelper.getHeadFilters(reportQueryParam, getColumns(false));
    }
}
