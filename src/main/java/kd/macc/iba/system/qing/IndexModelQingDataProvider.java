/*
 * Serves index-model report data to the Qing analysis client: getMeta turns the report's columns
 * into Qing fields, and getData pages rows out of a cached data set. Both rebuild the report query
 * from a Base64-serialized ReportQueryParam, read first from the form's "queryParam" show
 * parameter and otherwise from the page cache. The first getData call runs the report query,
 * converts field values to display form and date-times to longs, caches the result, and stores its
 * cache id in the page cache. Later calls reuse that id until dispose removes both the data set
 * and the id.
 */
package kd.macc.iba.system.qing;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.qing.Field;
import kd.bos.entity.qing.IQingDataProvider;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.entity.qing.QingMeta;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.iba.faf.bservice.func.DateTimeToLongMapFunction;
import kd.macc.iba.faf.designer.model.IndexModelBusinessDynamic;
import kd.macc.iba.faf.fas.index.func.algo.FAFAdapterAlgoMapFunction;
import kd.macc.iba.qing.DataSetToQingData;
import kd.macc.iba.qing.FieldToDisplayMapFunction;
import kd.macc.iba.system.imodel.IBAIndexModelRptListPlugin;

public class IndexModelQingDataProvider extends AbstractFormPlugin implements IQingDataProvider {
    private static final Log logger = LogFactory.getLog(IndexModelQingDataProvider.class);
    /**
     * Matches one uppercase ASCII letter at a time, so compatibilityFieldKey can rewrite each
     * capital separately.
     */
    private static final Pattern humpPattern = Pattern.compile("[A-Z]");
    /**
     * Loaded on first use by getModelDynamic and kept for the life of this plugin instance.
     */
    private IndexModelBusinessDynamic dynamic;

    /**
     * Puts "_" plus the lowercase letter in place of each capital, adds a leading "_" if anything
     * was replaced, then lowercases the whole string: "indexValueA" becomes "_index_value_a",
     * while "amount" comes back unchanged.
     */
    public static String compatibilityFieldKey(String fieldKey) {
        Matcher matcher = humpPattern.matcher(fieldKey);
        StringBuffer sb = new StringBuffer();
        boolean match = false;
        while (matcher.find()) {
            match = true;
            matcher.appendReplacement(sb, "_" + matcher.group(0).toLowerCase());
        }
        matcher.appendTail(sb);
        // The leading underscore is added only when at least one capital was found, so keys that
        // are already lowercase keep their form.
        if (match) {
            sb.insert(0, "_");
        }
        return sb.toString().toLowerCase();
    }


    /**
     * Maps the report field type to a Qing field type; "price", "qty", "amount" and "decimal" all
     * become Number, and any unlisted type falls back to String, as "text" and "basedata" do. A
     * null fieldType throws NullPointerException from the string switch.
     */
    private int getQingType(String fieldType) {
        switch (fieldType) {
            case "price":
            case "qty":
            case "amount":
            case "decimal":
                return QingFieldType.Number.toNumber();
            case "integer":
                return QingFieldType.Int.toNumber();
            case "date":
                return QingFieldType.Date.toNumber();
            case "text":
            case "basedata":
            default:
                return QingFieldType.String.toNumber();
        }
    }


    private QingMeta createQingMeta(final List<AbstractReportColumn> columns) {
        QingMeta qingMeta = new QingMeta();
        for (AbstractReportColumn reportColumn : columns) {
            // The cast requires every column to be a ReportColumn; any other AbstractReportColumn
            // subtype raises ClassCastException, which getMeta wraps.
            ReportColumn column = (ReportColumn) reportColumn;
            qingMeta.addColumn(createField(column));

        }
        return qingMeta;
    }


    private Field createField(ReportColumn column) {
        Field field = new Field();
        field.setKey(compatibilityFieldKey(column.getFieldKey()));
        field.setName(column.getCaption());
        field.setFieldType(getQingType(column.getFieldType()));
        field.setEntity(column.getEntityId());
        // The entity and the referenced entity are both set to the column's own entity id.
        field.setRefEntity(column.getEntityId());
        return field;
    }

    @Override
    public QingMeta getMeta(String pageId) {
        try {
            // A new report plugin is built on each call, so the columns come only from the query
            // parameter set on the next line.
            IBAIndexModelRptListPlugin rpt = new IBAIndexModelRptListPlugin();
            rpt.setQueryParam(this.getReportQueryParam());
            return createQingMeta(rpt.getColumns(new ArrayList<>()));
        } catch (Throwable e) {
            logger.error("iba.exception", e);
            // Catches Throwable, so errors as well as exceptions are logged and rethrown as a
            // business exception carrying the original.
            throw new KDBizException(new ErrorCode("iba.exception", "faf.exception.qing"), new Object[]{e});
        }
    }


    @Override
    public QingData getData(String pageId, int startRow, int limit) {
        try {
            CachedDataSet cachedDataSet = this.getCachedDataSet();
            // getMeta runs again on each page request, so the columns are rebuilt every time
            // rather than taken from a cache.
            DataSetToQingData dataSetToQingData = new DataSetToQingData(cachedDataSet, this.getMeta(pageId));
            return dataSetToQingData.getData(startRow, limit);
        } catch (Throwable e) {
            throw new KDBizException(new ErrorCode("iba.exception", "faf.exception.qing.getData"), new Object[]{e});
        }
    }

    private CachedDataSet getCachedDataSet() throws Throwable {
        // The page cache links this page to its cached data set across separate requests.
        String cacheDatasetId = this.getPageCache().get("cache_dataset_id");
        CachedDataSet cachedDataSet;
        if (StringUtils.isEmpty(cacheDatasetId)) {
            IBAIndexModelRptListPlugin rpt = new IBAIndexModelRptListPlugin();
            rpt.setQueryParam(this.getReportQueryParam());
            DataSet dataSet = rpt.query(rpt.getQueryParam(), "");
            // Changes raw field values into display values, using the row metadata and the model's
            // main entity type.
            DataSet outSet = dataSet.map(new FAFAdapterAlgoMapFunction(new FieldToDisplayMapFunction(dataSet.getRowMeta(), this.getModelDynamic().getMainEntityType())));
            // Runs on the mapped set's own row metadata, so it sees the columns as the previous
            // map left them.
            outSet = outSet.map(new FAFAdapterAlgoMapFunction(new DateTimeToLongMapFunction(outSet.getRowMeta(), false)));
            CacheHint cacheHint = CacheHint.getDefault();
            // The cached set expires after one hour (3600 seconds).
            cacheHint.setTimeout(3600L, TimeUnit.SECONDS);
            cachedDataSet = outSet.cache(cacheHint);
            this.getPageCache().put("cache_dataset_id", cachedDataSet.getCacheId());
            // Saving the id at once lets every later getData for this page skip the query and read
            // the same snapshot.
            this.getPageCache().saveChanges();
        } else {
            try {
                cachedDataSet = Algo.getCacheDataSet(cacheDatasetId);
            } catch (RuntimeException e) {
                // The cached set is no longer available, so clear its id and run the query again.
                logger.info("cached data set unavailable, querying again: " + cacheDatasetId);
                this.getPageCache().remove("cache_dataset_id");
                return this.getCachedDataSet();
            }
        }
        return cachedDataSet;
    }

    @Override
    public String getSchemaAdditionalTag(final String pageId) {
        // The tag depends on the index model's primary key, so each model gets its own schema tag.
        final String tag = "_tag_" + this.getModelDynamic().getPkValue();
        IndexModelQingDataProvider.logger.info("getSchemaAdditionalTag: return -> " + tag);
        return tag;
    }

    public String getFilterParameter() {
        // Returns the "queryParam" passed when the form was opened; this is null when none was
        // given.
        return (String) this.getView().getFormShowParameter().getCustomParam("queryParam");
    }

    public void setFilterParameter(String filterParameter) {
        this.getPageCache().put("queryParam", filterParameter);
        this.getPageCache().saveChanges();
    }

    /**
     * Frees the cached data set and clears its id, so a later getData runs the query again.
     */
    public void dispose() {
        String cacheDatasetId = this.getPageCache().get("cache_dataset_id");
        if (StringUtils.isNotEmpty(cacheDatasetId)) {
            Algo.removeCacheDataSet(cacheDatasetId);
            this.getPageCache().remove("cache_dataset_id");
        }
    }

    private IndexModelBusinessDynamic getModelDynamic() {
        if (this.dynamic == null) {
            FilterInfo filter = this.getReportQueryParam().getFilter();
            // The filter must hold an "indexmodel" value that is a DynamicObject; anything else
            // fails the cast.
            Object indexmodel = filter.getValue("indexmodel");
            this.dynamic = IndexModelBusinessDynamic.create(((DynamicObject) indexmodel).getPkValue());
        }
        return this.dynamic;
    }

    private ReportQueryParam getReportQueryParam() {
        String queryParam = this.getFilterParameter();
        // Falls back to the value stored by setFilterParameter when the form was opened without
        // the parameter.
        if (queryParam == null) {
            queryParam = this.getPageCache().get("queryParam");
        }
        return (ReportQueryParam) SerializationUtils.deSerializeFromBase64(queryParam);
    }

}
