/*
 * Qing analysis data plugin for index calculations: getMeta runs the calculation, stores the
 * result map and the built QingMeta in the page cache, and returns the meta. getData then reads
 * both back and lets IndexQingData return the requested rows, so getMeta must run on a page before
 * getData. The query parameter comes from the "queryParam" show parameter that buildFsp sets, or
 * from the page cache as a fallback. getSchemaAdditionalTag keys the schema by the index primary
 * key that buildFsp also passes in.
 */
package kd.macc.iba.system.qing;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoException;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.qing.Field;
import kd.bos.entity.qing.IQingDataProvider;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.entity.qing.QingMeta;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.iba.system.index.IBAIndexTestRptListPlugin;

/**
 * <p>
 * 分析方案数据插件，给客户端提供数据支撑。
 * 根据前端请求的起始行和行数返回计算结果
 * </p>
 */
public class IndexQingDataProvider extends AbstractFormPlugin implements IQingDataProvider {

    private final static Log logger = LogFactory.getLog(IndexQingDataProvider.class);

    /**
     * Page-cache and show-parameter keys; QING_CALC_RESULT and QING_META carry state from getMeta
     * over to getData.
     */
    private static final String PARAMS_QUERYPARAM = "queryParam",
            PARAMS_INDEXPKVALUE = "indexPkValue",
            QING_CALC_RESULT = "fasIndexQingDataProvider_qingcalcresult",
            QING_META = "fasIndexQingDataProvider_qingMeta";

    /**
     * One uppercase ASCII letter, matched repeatedly by compatibilityFieldKey.
     */
    private static final Pattern humpPattern = Pattern.compile("[A-Z]");


    /**
     * Maps report field types onto Qing types: numeric kinds become Number, "integer" becomes Int,
     * "date" becomes Date, and any other type becomes String. A null type throws
     * NullPointerException from the string switch.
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

    private ReportQueryParam getReportQueryParam() {
        String queryParam = this.getFilterParameter();
        // The show parameter wins; the page-cache copy written by setFilterParameter is used only
        // when the form was opened without one.
        if (queryParam == null) {
            queryParam = this.getPageCache().get(PARAMS_QUERYPARAM);
        }
        return (ReportQueryParam) SerializationUtils.deSerializeFromBase64(queryParam);
    }

    private QingMeta createQingMeta(final List<AbstractReportColumn> columns) {
        QingMeta qingMeta = new QingMeta();
        for (AbstractReportColumn reportColumn : columns) {
            // Every column must be a ReportColumn, or the cast throws.
            ReportColumn column = (ReportColumn) reportColumn;
            qingMeta.addColumn(createField(column));
        }
        return qingMeta;
    }

    /**
     * 如果fieldKey包含大写字母，将其转为下划线加小写，并在开头补一个下划线
     * 例如
     * fasGoodDifferenceIndicator_64cd3f105b4dca.number
     * -> _fas_good_difference_indicator_64cd3f105b4dca.number
     */
    public static String compatibilityFieldKey(String fieldKey) {
        // For example, "netAmountX" gives "net_amount_x", and the leading "_" then makes it
        // "_net_amount_x".
        Matcher matcher = humpPattern.matcher(fieldKey);
        StringBuffer sb = new StringBuffer();
        boolean match = false;
        while (matcher.find()) {
            match = true;
            matcher.appendReplacement(sb, "_" + matcher.group(0).toLowerCase());
        }
        matcher.appendTail(sb);
        if (match) {
            sb.insert(0, "_");
        }
        return sb.toString().toLowerCase();
    }

    private Field createField(ReportColumn column) {
        Field field = new Field();
        // Qing field keys go through the same conversion as compatibilityFieldKey, so Qing sees
        // the converted form of the report key.
        field.setKey(compatibilityFieldKey(column.getFieldKey()));
        field.setName(column.getCaption());
        field.setFieldType(getQingType(column.getFieldType()));
        field.setEntity(column.getEntityId());
        field.setRefEntity(column.getEntityId());
        return field;
    }

    public void setFilterParameter(String filterParameter) {
        this.getPageCache().put(PARAMS_QUERYPARAM, filterParameter);
        this.getPageCache().saveChanges();
    }

    public String getFilterParameter() {
        return (String) this.getView().getFormShowParameter().getCustomParam(PARAMS_QUERYPARAM);
    }

    @Override
    public QingMeta getMeta(String pageId) {
        try {
            LocalDateTime startTime1 = LocalDateTime.now();
            logger.info("getMeta : start: {}  pageId: {} ", startTime1, pageId);
            ReportQueryParam queryParam = this.getReportQueryParam();
            // Marks the request as coming from Qing before the calculation runs.
            queryParam.getCustomParam().put("requestSource", "qing");
            IBAIndexTestRptListPlugin rpt = new IBAIndexTestRptListPlugin();
            Map<String, Object> result = rpt.queryCalculteResult(queryParam);

            try {
                String cacheId = (String) (result.get("cacheId"));
                // 测试数据集是否可用，不可用重新计算
                Algo.getCacheDataSet(cacheId);
            } catch (AlgoException ex) {
                result = rpt.queryCalculteResult(queryParam);
            }
            // The result map is stored so that getData, running as a separate request, can find
            // the cache id.
            this.getPageCache().put(QING_CALC_RESULT, SerializationUtils.serializeToBase64(result));
            // Columns are taken from the same report plugin after the calculation.
            List<AbstractReportColumn> columns = rpt.getColumns(new ArrayList<>());
            QingMeta qingMeta = createQingMeta(columns);
            this.getPageCache().put(QING_META, SerializationUtils.serializeToBase64(qingMeta));
            // Both cache entries are saved together; getData needs both of them.
            this.getPageCache().saveChanges();
            LocalDateTime endTime1 = LocalDateTime.now();
            logger.info("getMeta : end: {} pageId: {} 耗时(毫秒): {}", endTime1, pageId, Duration.between(startTime1, endTime1).toMillis());
            return qingMeta;
        } catch (Throwable e) {
            logger.error("qing erro", e);
            // Any Throwable is logged and rethrown as a business exception carrying only the
            // message.
            throw new KDBizException(e.getMessage());
        }
    }

    @Override
    public QingData getData(String pageId, int startRow, int limit) {
        LocalDateTime startTime = LocalDateTime.now();
        logger.info("getData : start: {} pageId: {} {}-{}", startTime, pageId, startRow, limit);
        QingMeta qingMeta = (QingMeta) SerializationUtils.deSerializeFromBase64(this.getPageCache().get(QING_META));
        // If getMeta has not stored a result for this page, the map is null and the IndexQingData
        // constructor throws.
        Map<String, Object> result = (Map) SerializationUtils.deSerializeFromBase64(this.getPageCache().get(QING_CALC_RESULT));
        IndexQingData qingDataSet = new IndexQingData(result, qingMeta, startRow, limit);
        QingData qingData = qingDataSet.getQingData();
        LocalDateTime endTime = LocalDateTime.now();
        logger.info("getData : end: {} pageId: {} 耗时(毫秒): {}", endTime, pageId, Duration.between(startTime, endTime).toMillis());
        return qingData;
    }

    @Override
    public String getSchemaAdditionalTag(final String pageId) {
        // This is the string that buildFsp stored; if it is missing, the tag becomes "_tag_null".
        final Object indexPkValue = this.getView().getFormShowParameter().getCustomParam(PARAMS_INDEXPKVALUE);
        final String tag = "_tag_" + indexPkValue;
        IndexQingDataProvider.logger.info("getSchemaAdditionalTag: return -> " + tag);
        return tag;
    }

    /**
     * Does nothing; the cached calculation result and the page-cache entries stay in place.
     */
    public void dispose() {
    }


    /**
     * 建立数据集表单
     */
    public static FormShowParameter buildFsp(ReportQueryParam customParam, Object indexPkValue) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        fsp.setFormId("iba_fasindex_qing");
        fsp.setCaption(ResManager.loadKDString("指标轻分析", "IndexQingDataProvider_0", "macc-iba-formplugin", new Object[0]));
        fsp.setCustomParam(PARAMS_QUERYPARAM, SerializationUtils.serializeToBase64(customParam));
        fsp.setCustomParam(PARAMS_INDEXPKVALUE, indexPkValue + "");
        return fsp;
    }

}
