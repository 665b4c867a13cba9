/*
 * Supplies Qing light analysis with a fixed fourteen-column view of risk warning records from
 * iba_riskevent, and opens the iba_eventqing form that shows it. getMeta and getData both rebuild
 * the same column list, so its order fixes both the layout of each row array and the key-to-index
 * map returned with the data. getData pages the ids that match a serialized filter passed as a
 * custom parameter, then loads only the needed properties. It converts the special columns (status
 * item, joined user names, check time in milliseconds) and finally replaces the other-dimension
 * column with names resolved in one batch. openQing puts that filter into the custom parameter
 * that getListQFilter later reads.
 */
package kd.macc.iba.rsa;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.qing.Field;
import kd.bos.entity.qing.IQingDataProvider;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.entity.qing.QingMeta;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.iba.helper.DimensionValueHelper;

/**
 * 轻分析扩展业务类
 * <p>
 * 用于在轻分析展示 风险预警
 *
 */
public class RiskEventQingFormPlugin extends AbstractFormPlugin implements IQingDataProvider {

    /**
     * Custom parameter key shared by openQing, which writes the serialized filter, and
     * getListQFilter, which reads it back inside the opened form.
     */
    private static final String CUSTOM_QINGFILTER = "qingfilter";

    // 获取轻分析列信息配置
    @Override
    public QingMeta getMeta(String key) {
        // The key argument is ignored, so every request gets the same columns, and getData relies
        // on that to keep column indices consistent.
        return createQingMeta();
    }

    // 创建qingMeta对象
    private QingMeta createQingMeta() {
        QingMeta qingMeta = new QingMeta();

        // Column order here fixes each value's position in a data row; moving a column changes the
        // index that createDataIndexMap records and that getData uses when filling rows.
        qingMeta.addColumn(createFieldObj("org.name", ResManager.loadKDString("组织", "RiskEventQingFormPlugin_0", "data-rsa-formplugin", new Object[0]), QingFieldType.String.toNumber()));
        qingMeta.addColumn(createFieldObj("period.name", ResManager.loadKDString("期间", "RiskEventQingFormPlugin_1", "data-rsa-formplugin", new Object[0]), QingFieldType.String.toNumber()));
        qingMeta.addColumn(createFieldObj("risklevel.name", ResManager.loadKDString("风险等级", "RiskEventQingFormPlugin_2", "data-rsa-formplugin", new Object[0]), QingFieldType.String.toNumber()));
        qingMeta.addColumn(createFieldObj("billno", ResManager.loadKDString("预警编号", "RiskEventQingFormPlugin_3", "data-rsa-formplugin", new Object[0]), QingFieldType.String.toNumber()));
        qingMeta.addColumn(createFieldObj("name", ResManager.loadKDString("预警名称", "RiskEventQingFormPlugin_4", "data-rsa-formplugin", new Object[0]), QingFieldType.String.toNumber()));
        qingMeta.addColumn(createFieldObj("riskitem.group.name", ResManager.loadKDString("风险类别", "RiskEventQingFormPlugin_5", "data-rsa-formplugin", new Object[0]), QingFieldType.String.toNumber()));
        qingMeta.addColumn(createFieldObj("riskitem.name", ResManager.loadKDString("风险检查项", "RiskEventQingFormPlugin_6", "data-rsa-formplugin", new Object[0]), QingFieldType.String.toNumber()));
        qingMeta.addColumn(createFieldObj("otherdimensionvalue", ResManager.loadKDString("其他维度和值", "RiskEventQingFormPlugin_7", "data-rsa-formplugin", new Object[0]), QingFieldType.String.toNumber()));
        // Only this column is numeric and checktime is a date; all the others are declared
        // strings, so getData turns their values into text with String.valueOf.
        qingMeta.addColumn(createFieldObj("value", ResManager.loadKDString("指标值", "RiskEventQingFormPlugin_8", "data-rsa-formplugin", new Object[0]), QingFieldType.Number.toNumber()));
        qingMeta.addColumn(createFieldObj("status", ResManager.loadKDString("预警状态", "RiskEventQingFormPlugin_9", "data-rsa-formplugin", new Object[0]), QingFieldType.String.toNumber()));
        qingMeta.addColumn(createFieldObj("remark", ResManager.loadKDString("处理备注", "RiskEventQingFormPlugin_10", "data-rsa-formplugin", new Object[0]), QingFieldType.String.toNumber()));
        qingMeta.addColumn(createFieldObj("user.name", ResManager.loadKDString("通知用户列表", "RiskEventQingFormPlugin_11", "data-rsa-formplugin", new Object[0]), QingFieldType.String.toNumber()));
        qingMeta.addColumn(createFieldObj("influence", ResManager.loadKDString("影响说明", "RiskEventQingFormPlugin_12", "data-rsa-formplugin", new Object[0]), QingFieldType.String.toNumber()));
        qingMeta.addColumn(createFieldObj("checktime", ResManager.loadKDString("检查时间", "RiskEventQingFormPlugin_13", "data-rsa-formplugin", new Object[0]), QingFieldType.Date.toNumber()));
        return qingMeta;
    }

    // 获取数据
    @Override
    public QingData getData(String key, int start, int limit) {
        // 获取当前列表筛选信息
        QFilter filter = this.getListQFilter();
        QingMeta qingMeta = this.createQingMeta();

        List<Field> fieldList = qingMeta.getColumns();
        // Maps each column key to its array position, for example otherdimensionvalue to 7, which
        // is used later to patch that column and is returned as the data index.
        Map<String, Integer> dataIndexMap = createDataIndexMap(fieldList);
        List<Object[]> rows = new java.util.ArrayList(10);

        Object[] columnDatas;
        // 查询风险预警
        ORM orm = ORM.create();
        // 部分特殊字段单独处理，映射关系
        Map<Object, String> dimensionMap = new HashMap<>(limit);
        List<Long> idList = new ArrayList<>(1000);
        // Only ids are read here, with offset start - 1 and the given limit; a null filter from
        // getListQFilter adds no condition beyond paging. The DataSet is closed before the full
        // objects are loaded.
        try (DataSet dataSet = orm.queryDataSet("getData", "iba_riskevent", "id", new QFilter[]{filter}, null, start - 1, limit);) {
            for (Row row : dataSet) {
                idList.add(row.getLong("id"));
            }
        }

        if (!idList.isEmpty()) {
            // The partial entity type is built from the column keys plus two properties that are
            // not columns: the dimension tag read after each row, and timetype.
            Set<String> select = new HashSet<>(fieldList.size());
            // 其他维度和
            select.add("otherdimensionvalue_tag");
            // 期间时间
            select.add("timetype");
            for (Field field : fieldList) {
                select.add(field.getKey());
            }
            final String formID = "iba_riskevent";
            DynamicObjectType type = EntityMetadataCache.getSubDataEntityType(formID, select);

            // Combo property kept so the stored status value of each row can be turned into its
            // display item.
            ComboProp status = (ComboProp) type.getProperty("status");
            // 加载单据
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(idList.toArray(new Object[0]), type);

            // The row position is also the key into dimensionMap, so it must advance exactly once
            // per added row to stay equal to that row's index in rows.
            int rowIndex = 0;
            Object fieldName;
            for (DynamicObject dynamicObject : dynamicObjects) {
                columnDatas = new Object[fieldList.size()];
                int i = 0;
                for (Field qingField : fieldList) {
                    fieldName = qingField.getKey();
                    // Each special column is handled here and skips the generic branch through
                    // continue; i advances once per column, so a skipped column stays null.
                    if ("status".equals(fieldName)) {
                        //获取combo字段值，status
                        columnDatas[i++] = status.getItemByName(dynamicObject.getString((String) fieldName));
                        continue;
                    }
                    if ("user.name".equals(fieldName)) {
                        //获取所有已选择的名称并以逗号拼接，user
                        DynamicObjectCollection userList = dynamicObject.getDynamicObjectCollection("user");
                        StringBuilder sb = new StringBuilder();
                        if (userList != null) {
                            for (DynamicObject object : userList) {
                                // Each user entry holds the referenced user under fbasedataid;
                                // names are appended with a trailing comma that is cut off below,
                                // so users A and B give "A,B" and no users give an empty string.
                                sb.append(object.getDynamicObject("fbasedataid").getString("name")).append(',');
                            }
                        }
                        columnDatas[i++] = sb.length() > 0 ? sb.substring(0, sb.length() - 1) : "";
                        continue;
                    }
                    if ("checktime".equals(fieldName)) {
                        // Date columns are handed over as epoch milliseconds.
                        columnDatas[i++] = dynamicObject.getDate((String) fieldName).getTime();
                        continue;
                    }
                    if (dynamicObject.containsProperty((String) fieldName)) {
                        // String-typed columns go through String.valueOf, so a null property value
                        // becomes the text "null"; values of other types pass through unchanged.
                        columnDatas[i] = qingField.getFieldType() == QingFieldType.String.toNumber() ? String.valueOf(dynamicObject.get((String) fieldName)) : dynamicObject.get((String) fieldName);
                    }
                    i++;
                }
                // 获取其他维度和值字段
                String dimensionStr = dynamicObject.getString("otherdimensionvalue_tag");
                // The raw dimension tag is collected here instead of written to the row, so all
                // rows can be translated to names in one helper call afterwards.
                dimensionMap.put(rowIndex++, dimensionStr);
                rows.add(columnDatas);
            }
        }
        // 处理其他维度和值字段，转为名称
        // 没有进行类型判断，全部显示为字符串
        Map<Object, String> dimensionNameMap = DimensionValueHelper.processInList(dimensionMap, false);
        // Overwrites the raw column value with the resolved name for the same row index; if the
        // helper returns null the loaded value stays. When no ids matched, rows is empty and the
        // loop does nothing.
        int fieldIndex = dataIndexMap.get("otherdimensionvalue");
        for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
            columnDatas = rows.get(rowIndex);
            columnDatas[fieldIndex] = dimensionNameMap == null ? columnDatas[fieldIndex] : dimensionNameMap.get(rowIndex);
        }

        // Rows and the index map are returned together; the map tells which array position holds
        // each column key.
        QingData qingData = new QingData();
        qingData.setDataindex(dataIndexMap);
        qingData.setRows(rows);

        return qingData;
    }

    /**
     * 打开当前表单，显示轻分析页面
     *
     * @param plugin 插件
     * @param filterStr 过滤条件
     */
    public static void openQing(AbstractFormPlugin plugin, String filterStr) {
        // Opens iba_eventqing in a new main tab. A filter is passed only when it is non-empty;
        // otherwise getListQFilter returns null and no condition is applied.
        FormShowParameter fsp = new FormShowParameter();

        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        fsp.getOpenStyle().setTargetKey("_submaintab_");
        fsp.setFormId("iba_eventqing");
        if (StringUtils.isNotEmpty(filterStr)) {
            fsp.setCustomParam(CUSTOM_QINGFILTER, filterStr);
        }

        FormShowParameter parent = plugin.getView().getFormShowParameter();
        // The new page takes the caller's parent page id, not the caller's own page id, as its
        // parent.
        fsp.setParentPageId(parent.getParentPageId());

        plugin.getView().showForm(fsp);
    }

    private Field createFieldObj(String key, String name, int fieldType) {
        Field field = new Field();
        field.setKey(key);
        field.setName(new LocaleString(name));
        field.setFieldType(fieldType);
        return field;
    }

    private Map<String, Integer> createDataIndexMap(List<Field> fieldList) {
        int size = fieldList.size();
        Map<String, Integer> dataIndexMap = new HashMap(size);
        for (int i = 0; i < size; ++i) {
            dataIndexMap.put(fieldList.get(i).getKey(), i);
        }
        return dataIndexMap;
    }

    private QFilter getListQFilter() {
        String filterStr = (String) this.getView().getFormShowParameter().getCustomParam(CUSTOM_QINGFILTER);
        // Deserializes the filter that openQing wrote; a missing or empty parameter yields null.
        return StringUtils.isEmpty(filterStr) ? null : QFilter.fromSerializedString(filterStr);
    }


}
