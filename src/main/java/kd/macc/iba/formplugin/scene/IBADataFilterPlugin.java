/*
 * Drives a modal page where each entry row binds one Qing analysis data table to a field map and a
 * set of filter conditions, then returns the rows to the caller as a list of DataFilter. Combo
 * choices come from the subject metadata for the themeId parameter and are kept in the page cache,
 * together with a table-to-parent map. Existing settings arrive as JSON in the datafilter
 * parameter. The field map and filter cells are edited in modal child pages whose close callbacks
 * write back into the current row, and btnok checks every row before returning.
 */
package kd.macc.iba.formplugin.scene;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.macc.iba.assistant.qing.filter.FilterItem;
import kd.macc.iba.helper.QingServiceHelper;
import kd.macc.iba.scene.model.DataFilter;
import kd.macc.iba.scene.model.FieldMap;

public class IBADataFilterPlugin extends AbstractFormPlugin implements CellClickListener {
    private static final String FIELD_ENTRYENTITY = "entryentity";
    private static final String CONTROL_BTNOK = "btnok";
    private static final String FIELD_QINGDATATABLE = "qingdatatable";
    private static final String FIELD_PARENTTABLENAME = "parenttablename";
    /**
     * The two *_tag fields hold the row's real settings: the field map as JSON and the filters as
     * a Base64 serialized list. fieldmap and fieldfilter only show a filled-in label. Every reader
     * and writer below must keep to these two formats.
     */
    private static final String FIELD_FIELDMAP = "fieldmap";
    private static final String FIELD_FIELDMAPINFO_TAG = "fieldmapinfo_tag";
    private static final String FIELD_FIELDFILTER = "fieldfilter";
    private static final String FIELD_FIELDFILTERINFO_TAG = "fieldfilterinfo_tag";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // qingdatatable is registered here too, but click has no branch for it; the grid's
        // cellClick is what refreshes its choices.
        this.addClickListeners(new String[]{CONTROL_BTNOK, FIELD_FIELDMAP, FIELD_FIELDFILTER, FIELD_QINGDATATABLE});
        ((EntryGrid)this.getControl(FIELD_ENTRYENTITY)).addCellClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Runs only for new data; the two cache entries written here are read later by cellClick,
        // propertyChanged and btnok.
        initQingDataTableComboItem();
    }

    /**
     * Builds one combo item per table in metadata order. A child table's caption is the parent's
     * display name, a hyphen and its own display name. For example, name t2 with displayName Lines
     * and parentName t1, where t1 has displayName Orders, gives value t2 and caption Orders-Lines.
     */
    public void initQingDataTableComboItem() {
        ComboEdit comboEdit = (ComboEdit) getControl(FIELD_QINGDATATABLE);

        List<ComboItem> list = new ArrayList<>(10);
        // 从自定义参数获取关联轻分析的主题ID
        String themeId = (String) getView().getFormShowParameter().getCustomParam("themeId");
        Map<String, Object> params = new HashMap<>(10);
        params.put("themeId", themeId);
        String subjectMeta = QingServiceHelper.loadSubjectMeta(params);
        JSONObject dataAnalysis = JSON.parseObject(subjectMeta);
        // Reads the data array of table objects, each carrying name, displayName and parentName.
        JSONArray jsonArray = dataAnalysis.getJSONArray("data");
        // 存放名称,displayName
        Map<String, String> allTableMap = new LinkedHashMap<>(10);
        // 表-父表映射
        Map<String, String> tableParentMap = new HashMap<>(10);
        // 存放一份comboItem value-itemMap k从前台页面获取value，拿到value获取整个comboItem
        Map<String, LocaleString> comboItemMap = new LinkedHashMap<>(10);
        // Null elements are skipped. A repeated name keeps its first position in the LinkedHashMap
        // but takes the last displayName and parent.
        for (Object tableObj : jsonArray) {
            if (tableObj != null) {
                JSONObject table = (JSONObject) tableObj;
                allTableMap.put(table.getString("name"), table.getString("displayName"));
                tableParentMap.put(table.getString("name"), table.getString("parentName"));
            }
        }
        for (Map.Entry<String, String> entry : allTableMap.entrySet()) {
            ComboItem comboItem = new ComboItem();
            // 为每个组装item描述数据
            if (tableParentMap.get(entry.getKey()) != null) {
                comboItem.setCaption(new LocaleString(allTableMap.get(tableParentMap.get(entry.getKey())) +"-"+ entry.getValue())  );
            } else {
                comboItem.setCaption(new LocaleString(entry.getValue()));
            }
            comboItem.setValue(entry.getKey());
            comboItemMap.put(comboItem.getValue(),comboItem.getCaption());
            list.add(comboItem);
        }
        // Cached so cellClick can rebuild the items and btnok can look up captions; both read it
        // back with deSerializeFromBase64.
        getPageCache().put("comboItemMap", SerializationUtils.serializeToBase64(comboItemMap));
        comboEdit.setComboItems(list);
        // 轻分析表对应父表集合 key = 轻分析表，value = parentName
        getPageCache().put("parenttablemap",SerializationUtils.toJsonString(tableParentMap));
    }

    /**
    * 回填数据，回填数据规则
    * */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = getModel();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        // datafilter holds a JSON list of DataFilter; an empty or absent value leaves the grid
        // untouched.
        Object dataFilterObj = customParams.get("datafilter");
        if (dataFilterObj != null && StringUtils.isNotEmpty(dataFilterObj.toString())) {
            // Between beginInit and endInit the writes below do not fire propertyChanged, whose
            // qingdatatable branch would otherwise clear the field map and filters just written.
            model.beginInit();
            // 记录反序列化结果的list
            List<DataFilter> dataFilterList = JSON.parseObject(dataFilterObj.toString(), new TypeReference<List<DataFilter>>() {
            }, new Feature[0]);
            // Inserts one row per filter starting at index 0 and returns their indices; i walks
            // dataFilterList in parallel, so two filters fill rows 0 and 1 with items 0 and 1.
            int[] rows = model.appendEntryRow(FIELD_ENTRYENTITY, 0, dataFilterList.size());
            int i = 0;
            // 遍历查询配置，进行回填
            for (int row : rows) {
                DataFilter dataFilter = dataFilterList.get(i);
                List<FieldMap> fieldMap = dataFilter.getFieldMap();
                // 查询配置数据对应的多个条件配置
                List<FilterItem> filterItems = dataFilter.getFilterItems();
                // 轻分析表回填
                model.setValue(FIELD_QINGDATATABLE, dataFilter.getQingDataTable(), row);
                // 父表回填
                model.setValue(FIELD_PARENTTABLENAME, dataFilter.getParentTableName(), row);
                // 字段映射回填
                model.setValue(FIELD_FIELDMAP, fieldMap == null || fieldMap.isEmpty() ? null : ResManager.loadKDString("已填写", "IBADataFilterPlugin_2", "macc-iba-formplugin", new Object[0]) , row);
                // Stored as JSON; btnok parses it with JSON.parseObject, and the child pages
                // receive it as is.
                model.setValue(FIELD_FIELDMAPINFO_TAG,SerializationUtils.toJsonString(fieldMap),row);
                // 条件筛选回填
                model.setValue(FIELD_FIELDFILTER, filterItems == null || filterItems.isEmpty() ? null : ResManager.loadKDString("已填写", "IBADataFilterPlugin_2", "macc-iba-formplugin", new Object[0]) , row);
                // Unlike the field map, the filters are stored in Base64 form and read back with
                // deSerializeFromBase64.
                model.setValue(FIELD_FIELDFILTERINFO_TAG,SerializationUtils.serializeToBase64(filterItems),row);
                i++;
            }
            model.endInit();
            getView().updateView(FIELD_ENTRYENTITY);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctl = (Control)evt.getSource();
        String btnKey = ctl.getKey();

        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // Every button acts on the grid's current row, read once before the switch.
        int rowIndex = model.getEntryCurrentRowIndex(FIELD_ENTRYENTITY);
        switch (btnKey) {
            // Needs a table on the row and a businessbill parameter from the opener; if either is
            // missing, a tip is shown and nothing opens.
            case FIELD_FIELDMAP: {
                Object dataTable = model.getValue(FIELD_QINGDATATABLE, rowIndex);
                if (dataTable == null || StringUtils.isEmpty(dataTable.toString())) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择轻分析数据表。", "IBADataFilterPlugin_0", "macc-iba-formplugin", new Object[0]));
                    return;
                }
                //1.读取页面的业务单据
                //1.1获取自定义参数
                Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
                //1.2获取业务单据
                Object businessBill = customParams.get("businessbill");
                if (businessBill == null || StringUtils.isEmpty(businessBill.toString())) {
                    getView().showTipNotification(ResManager.loadKDString("请选择业务单据。", "IBADataFilterPlugin_1", "macc-iba-formplugin", new Object[0]));
                    return;
                }
                //2.打开字段映射页面
                FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId("iba_fieldmap");
                //弹出方式 ：模态
                fsp.getOpenStyle().setShowType(ShowType.Modal);
                fsp.setCustomParam("qingdatatable", dataTable);
                fsp.setCustomParam("businessbill", businessBill.toString());
                fsp.setCustomParam("themeId",getView().getFormShowParameter().getCustomParam("themeId"));
                // Passes the row's stored JSON map so the child can show it; the action id
                // fieldmap routes the returned list to receiveFieldData.
                fsp.setCustomParam("fieldmap",model.getValue(FIELD_FIELDMAPINFO_TAG,rowIndex));
                fsp.setCloseCallBack(new CloseCallBack(this, "fieldmap"));
                //弹转到页面
                getView().showForm(fsp);
                break;
            }
            case FIELD_FIELDFILTER: {
                Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
                Object dataTable = model.getValue(FIELD_QINGDATATABLE, rowIndex);
                if (dataTable == null || StringUtils.isEmpty(dataTable.toString())) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择轻分析数据表。", "IBADataFilterPlugin_0", "macc-iba-formplugin", new Object[0]));
                    return;
                }
                //1.读取页面的业务单据
                //1.1获取业务单据
                Object businessBill = customParams.get("businessbill");
                if (businessBill == null || StringUtils.isEmpty(businessBill.toString())) {
                    getView().showTipNotification(ResManager.loadKDString("请选择业务单据。", "IBADataFilterPlugin_1", "macc-iba-formplugin", new Object[0]));
                    return;
                }
                //2.打开条件筛选页面
                FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId("iba_datafilterset");
                //弹出方式 ：模态
                fsp.getOpenStyle().setShowType(ShowType.Modal);
                // The filter page gets the field map JSON, the business bill and the stored Base64
                // filter list; it is not given the table or themeId.
                fsp.setCustomParam("fieldmap",model.getValue(FIELD_FIELDMAPINFO_TAG,rowIndex));
                fsp.setCustomParam("businessbill", businessBill.toString());
                fsp.setCustomParam("datafilterset", model.getValue(FIELD_FIELDFILTERINFO_TAG, rowIndex));
                // The action id equals FIELD_FIELDFILTER, which closedCallBack uses to route the
                // result to receiveFilterItemsData.
                fsp.setCloseCallBack(new CloseCallBack(this, FIELD_FIELDFILTER));
                //弹转到页面
                getView().showForm(fsp);
                break;
            }
            case CONTROL_BTNOK: {
                // If the combo cache is empty, nothing is returned and the page only closes.
                String comboItemMapString = getPageCache().get("comboItemMap");
                if (StringUtils.isNotEmpty(comboItemMapString)) {
                    Map<String,LocaleString> comboItemMap = (Map<String,LocaleString>) SerializationUtils.deSerializeFromBase64(comboItemMapString);
                    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(FIELD_ENTRYENTITY);
                    // Remains an empty list when the entry collection is null, so the parent still
                    // receives a list.
                    List<DataFilter> result = Collections.emptyList();
                    if (entryEntity!= null) {
                        result = new ArrayList<>(entryEntity.size());
                        for (DynamicObject dyn : entryEntity) {
                            // 查询配置的字段数据模型
                            List<FieldMap> fieldMapList = null;
                            // 查询配置的过滤条件模型
                            List<FilterItem> filterItems = null;
                            String qingTable = dyn.getString(FIELD_QINGDATATABLE);
                            // 字段映射的条件字段
                            String fieldMapInfo = dyn.getString(FIELD_FIELDMAPINFO_TAG);
                            // 筛选条件
                            String fieldFilterInfo = dyn.getString(FIELD_FIELDFILTERINFO_TAG);

                            // A row without a table or without a field map is dropped from the
                            // result without a message, even if it has filters.
                            if (!StringUtils.isEmpty(qingTable) && !StringUtils.isEmpty(fieldMapInfo)) {
                                fieldMapList = JSON.parseObject(fieldMapInfo, new TypeReference<List<FieldMap>>() {}, new Feature[0]);
                            } else {
                                continue;
                            }
                            if (StringUtils.isNotEmpty(fieldFilterInfo)) {
                                filterItems = (List<FilterItem>) SerializationUtils.deSerializeFromBase64(fieldFilterInfo);

                                // 过滤条件的条件字段列表
                                Set<String> filterFieldSet = filterItems.stream().map(FilterItem::getProperty).collect(Collectors.toSet());

                                // 字段映射的单据字段集合
                                Set<String> fieldMapSet = fieldMapList == null || fieldMapList.isEmpty() ? new HashSet<>(1) :
                                        fieldMapList.stream().map(FieldMap::getBillField).collect(Collectors.toSet());

                                // 过滤条件-字段映射 = 需要单独填写的字段
                                filterFieldSet.removeAll(fieldMapSet);

                                if (!filterFieldSet.isEmpty()) {
                                    StringBuilder tips = new StringBuilder();
                                    for (String field : filterFieldSet) {
                                        // Each name is quoted and followed by 、; the substring
                                        // below drops the trailing separator.
                                        tips.append("\"").append(field).append("\"、");
                                    }
                                    getView().showTipNotification(String.format(ResManager.loadKDString("以下字段需要设置字段映射：%s。", "IBADataFilterPlugin_3", "macc-iba-formplugin", new Object[0]),
                                            tips.substring(0, tips.length() - 1)));
                                    return;
                                }
                            }

                            // The display name is the cached combo caption, or an empty string
                            // when the table is not in the cache.
                            result.add(new DataFilter(qingTable, comboItemMap.get(qingTable) == null ? "" : comboItemMap.get(qingTable).toString(), dyn.getString(FIELD_PARENTTABLENAME), fieldMapList, filterItems));
                        }
                    }

                    // 回调父页面
                    getView().returnDataToParent(result);
                }
                // Closes after returning data, and also when there was no combo cache.
                this.getView().close();
                break;
            }
            default:
                break;
        }


    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object result = closedCallBackEvent.getReturnData();
        // A null return value, such as from a child page closed without data, is ignored, so the
        // row keeps its earlier settings.
        if (result != null) {
            switch (actionId) {
                case FIELD_FIELDMAP: {
                    List<FieldMap> fieldMapList = (List<FieldMap>) result;
                   receiveFieldData(fieldMapList);
                   break;
                }
                case FIELD_FIELDFILTER: {
                    List<FilterItem> filterItems = (List<FilterItem>) result;
                    receiveFilterItemsData(filterItems);
                    break;
                }
                default:
                    break;
            }
        }
    }

    // 接收字段映射保存参数
    public void receiveFieldData( List<FieldMap> fieldMapList) {
        IFormView view = getView();
        IDataModel model = getModel();
        // Writes to the row that is current when the child closes; with no current row (-1), the
        // returned map is discarded.
        int rowIndex = model.getEntryCurrentRowIndex(FIELD_ENTRYENTITY);
        if (rowIndex != -1) {
            //将子页面传递过来的值进行赋值
            if (fieldMapList != null && !fieldMapList.isEmpty()) {
                model.setValue(FIELD_FIELDMAP, ResManager.loadKDString("已填写", "IBADataFilterPlugin_2", "macc-iba-formplugin", new Object[0]), rowIndex);
                model.setValue(FIELD_FIELDMAPINFO_TAG,SerializationUtils.toJsonString(fieldMapList),rowIndex);
                view.updateView(FIELD_ENTRYENTITY);
            } else {
                model.setValue(FIELD_FIELDMAP,null, rowIndex);
                model.setValue(FIELD_FIELDMAPINFO_TAG, null, rowIndex);
            }

        }
    }

    // 接收过滤条件保存参数
    public void receiveFilterItemsData( List<FilterItem> filterItems) {
        IFormView view = getView();
        IDataModel model = getModel();
        int rowIndex = model.getEntryCurrentRowIndex(FIELD_ENTRYENTITY);
        if (rowIndex != -1) {
            //将子页面传递过来的值进行赋值
            if (filterItems!=null && !filterItems.isEmpty()) {
                model.setValue(FIELD_FIELDFILTER, ResManager.loadKDString("已填写", "IBADataFilterPlugin_2", "macc-iba-formplugin", new Object[0]), rowIndex);
                model.setValue(FIELD_FIELDFILTERINFO_TAG,SerializationUtils.serializeToBase64(filterItems),rowIndex);
                view.updateView(FIELD_ENTRYENTITY);
            } else {
                model.setValue(FIELD_FIELDFILTER,null, rowIndex);
                model.setValue(FIELD_FIELDFILTERINFO_TAG, null, rowIndex);
            }
        }
    }

    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        String fieldKey = cellClickEvent.getFieldKey();

        // Each click on a table cell rebuilds the whole combo list from the cache and hides every
        // table already chosen in any row, so a table is offered to only one row. The clicked
        // row's own table is in that set as well. For example, cached t1, t2 and t3 with rows
        // holding t1 and nothing leaves t2 and t3 visible.
        if (FIELD_QINGDATATABLE.equals(fieldKey)) {
            String comboItemMapString = getPageCache().get("comboItemMap");
            if (StringUtils.isNotEmpty(comboItemMapString)) {
                Map<String, LocaleString> comboItemMap = (Map<String, LocaleString>) SerializationUtils.deSerializeFromBase64(comboItemMapString);
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(FIELD_ENTRYENTITY);
                // 记录已存在的表名称，下拉框同数据表名称不可重复
                List<String> existName = new ArrayList<>(10);
                for (DynamicObject dynObj : entryEntity) {
                    if (dynObj.getString(FIELD_QINGDATATABLE) != null) {
                        existName.add(dynObj.getString(FIELD_QINGDATATABLE));
                    }
                }
                ComboEdit comboEdit = (ComboEdit) getControl(FIELD_QINGDATATABLE);
                List<ComboItem> comboItemList = new ArrayList<>(comboItemMap.size());
                // 是否可见过滤
                for (Map.Entry<String, LocaleString> entry : comboItemMap.entrySet()) {
                    ComboItem comboItem = new ComboItem();
                    comboItem.setCaption(entry.getValue());
                    comboItem.setValue(entry.getKey());
                    if (existName.contains(entry.getKey())) {
                        comboItem.setItemVisible(false);
                    }
                    comboItemList.add(comboItem);
                }
                comboEdit.setComboItems(comboItemList);
            }
        }
    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String property = e.getProperty().getName();
        IFormView view = getView();
        IDataModel model = getModel();
        // Only the first entry of the change set is handled, which gives a single row per event.
        Object newValue = e.getChangeSet()[0].getNewValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        switch (property) {
            case FIELD_QINGDATATABLE: {
                // 轻分析表对应关系，key = 轻分析表 value=父表
                String parentTableMaps = getPageCache().get("parenttablemap");
                // When the new table has a cached parent, it is written into parenttablename; for
                // example, choosing t2 with parent t1 writes t1.
                if (StringUtils.isNotEmpty(parentTableMaps)) {
                    Map<String, String> tableParentMap = JSON.parseObject(parentTableMaps, new TypeReference<Map<String, String>>() {}, new Feature[0]);
                    if (newValue != null) {
                        // 父表自动填入
                        if (tableParentMap.get(newValue.toString()) != null) {
                            model.setValue(FIELD_PARENTTABLENAME, tableParentMap.get(newValue.toString()), rowIndex);
                        } else {
                            model.setValue(FIELD_PARENTTABLENAME, null, rowIndex);
                        }
                    }
                }
                // 轻分析表切换，字段映射、条件配置清空
                model.setValue(FIELD_FIELDMAP, null, rowIndex);
                model.setValue(FIELD_FIELDMAPINFO_TAG,null,rowIndex);
                model.setValue(FIELD_FIELDFILTER,null,rowIndex);
                model.setValue(FIELD_FIELDFILTERINFO_TAG,null,rowIndex);
                view.updateView(FIELD_ENTRYENTITY);
                break;
            }
            case FIELD_FIELDMAP: {
                // Clearing the label also drops the stored map, keeping label and data in step;
                // setting a non-empty label leaves the data as it is.
                if (newValue == null || StringUtils.isEmpty(newValue.toString())) {
                    model.setValue(FIELD_FIELDMAPINFO_TAG,null,rowIndex);
                    view.updateView(FIELD_ENTRYENTITY);
                }
                break;
            }
            case FIELD_FIELDFILTER: {
                // Same rule for filters: an empty label removes the stored Base64 list.
                if (newValue == null || StringUtils.isEmpty(newValue.toString())) {
                    model.setValue(FIELD_FIELDFILTERINFO_TAG,null,rowIndex);
                    view.updateView(FIELD_ENTRYENTITY);
                }
                break;
            }
            default:
                break;
        }
    }

}
