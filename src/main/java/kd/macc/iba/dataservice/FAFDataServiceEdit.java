/*
 * Drives an edit form that configures a data service. The user picks a data source ("0", "1" or
 * "2"), then the matching analysismodel, fasindex or indexmodel, and fills four entries for
 * fields, grouping, filters and sorting. Property events keep those entries consistent with each
 * other, and confirm dialogs guard any change that would wipe the configuration. The page cache
 * keeps the prior value so that a refused change can be written back. Sources "0" and "2" filter
 * through a filter grid whose condition is stored as JSON, while "1" filters through dimension
 * rows in entry_filter. Preview and data search turn the form into a DataServiceQueryDTO and open
 * iba_dataservicepreview with it.
 */
package kd.macc.iba.dataservice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.EntryType;
import kd.bos.entity.GetFilterFieldsParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.iba.enums.DataServiceTypeEnum;
import kd.macc.iba.faf.enums.DimensionTypeEnum;
import kd.macc.iba.faf.bservice.system.Dimension;
import kd.macc.iba.faf.common.FAFUtils;
import kd.macc.iba.faf.datasync.BusinessDynamicObjectFactory;
import kd.macc.iba.faf.datasync.exec.data.DataSyncModel;
import kd.macc.iba.faf.designer.ModelBusinessServiceHelper;
import kd.macc.iba.faf.designer.model.IndexModelBusinessDynamic;
import kd.macc.iba.faf.enums.FAFDimensionTypeEnum;
import kd.macc.iba.faf.fas.FAFIndexBusinessHelper;
import kd.macc.iba.faf.fas.dto.FAFDateRange;
import kd.macc.iba.faf.fas.enums.FAFParamsCompareEnum;
import kd.macc.iba.faf.fas.enums.FAFSystemVariableEnum;
import kd.macc.iba.faf.fas.index.FAFIndexDynamicObject;
import kd.macc.iba.faf.fas.index.model.FAFIndex;
import kd.macc.iba.faf.helper.FAFDimensionHelper;
import kd.macc.iba.faf.model.anamodel.AnalysisModelDimension;
import kd.macc.iba.fas.FAFInputComboFormPlugin;
import kd.macc.iba.util.BaseDataUtil;

/**
 * Serves both as the bill plug-in and as the listener for F7 selection on its basedata fields and
 * for cell clicks on the group and sort grids.
 */
public class FAFDataServiceEdit extends AbstractBillPlugIn implements BeforeF7SelectListener, CellClickListener {
    /**
     * Keys of controls, properties and entries on the form. Switch cases, page cache keys and
     * confirm callback ids all reuse these same strings, so renaming one means changing every
     * place that compares against it.
     */
    private static final String ANALYSISMODEL = "analysismodel";
    private static final String INDEXMODEL = "indexmodel";
    private static final String FASINDEX = "fasindex";
    private static final String MODELINDEXFIELD = "modelindexfield";
    private static final String ENTRY_FIELD = "entry_field";
    private static final String ENTRY_GROUP = "entry_group";
    private static final String ENTRY_FILTER = "entry_filter";
    private static final String ENTRY_SORT = "entry_sort";
    private static final String FIELDNAME = "fieldname";
    private static final String DATASOURCE = "datasource";
    private static final String SORTFIELD = "sortfield";
    private static final String GROUPFIELD = "groupfield";
    private static final String FILTERGRIDAP = "filtergridap";

    /**
     * Holds the filter grid's FilterCondition serialized as JSON. prepareFilter writes it on save
     * and afterBindData reads it back into the grid.
     */
    private static final String FILTERCONDITION_TAG = "filtercondition_tag";

    /**
     * Basedata field in entry_filter rows. Its "_id" form reads the chosen dimension's key in
     * click and beforeF7Select.
     */
    private static final String DIMENSION = "dimension";


    /**
     * Wires every listener the form needs: F7 hooks on the four basedata fields, click hooks on
     * fieldname and valuetext, cell clicks on the group and sort grids, and an F7 hook on the
     * filter grid.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(FIELDNAME);
        BasedataEdit model = this.getControl(ANALYSISMODEL);
        model.addBeforeF7SelectListener(this);
        BasedataEdit indexModel = this.getControl(INDEXMODEL);
        indexModel.addBeforeF7SelectListener(this);
        BasedataEdit fasIndex = this.getControl(FASINDEX);
        fasIndex.addBeforeF7SelectListener(this);
        BasedataEdit dimension = this.getControl(DIMENSION);
        dimension.addBeforeF7SelectListener(this);
        this.addClickListeners("valuetext");
        ((EntryGrid) this.getControl(ENTRY_GROUP)).addCellClickListener(this);
        ((EntryGrid) this.getControl(ENTRY_SORT)).addCellClickListener(this);
        FilterGrid filterGrid = this.getControl(FILTERGRIDAP);
        // The filter grid's F7 filter depends on which field is being picked, so it is computed
        // per event. A null result leaves the grid's own F7 list unfiltered.
        filterGrid.addBeforeF7SelectListener(evt->{
            QFilter qFilter = getDimensionTypeQFilter(evt.getFieldName());
            if(qFilter!=null){
                evt.addCustomQFilter(qFilter);
            }
        });
    }

    /**
     * Works out the extra F7 filter for a filter-grid field. The dimension number is the text
     * before the first dot of the field name, so index_pk.name gives index_pk, and substring
     * throws if the name has no dot. Source "2" looks the dimension up in the index model and
     * source "0" in the analysis model's dimension map. Any other source gets no filter.
     */
    private QFilter getDimensionTypeQFilter(String fieldName) {
        // A missing data source becomes "-1", which matches neither branch below and yields null.
        String datasource = getModel().getValue(DATASOURCE) == null ? "-1" : getModel().getValue(DATASOURCE).toString();
        String dimensionNumber = fieldName.substring(0, fieldName.indexOf("."));
        // 指标模型，根据分类型维度区分
        if ("2".equals(datasource)) {
            // 按照指标模型编码、指标编码过滤
            IndexModelBusinessDynamic dynamic = IndexModelBusinessDynamic.create(this.getModelId());
            Dimension dimension = dynamic.getDimension(dimensionNumber);
            // Index fields are limited to the indexes listed in the index model's entry, read
            // through index_id. If that entry has no rows, the in-filter carries no ids.
            if (fieldName.startsWith("index_pk.")) {
                // 是指标字段的话
                Set<Long> indexIds = dynamic.getIndexEntry().stream().map(x -> x.getLong("index_id")).collect(Collectors.toSet());
                return new QFilter("id", "in", indexIds);
            } else {

                // The dimension looked up above is only used on this path, and an unknown number
                // gives no filter.
                return dimension == null ? null :dimension.getOriginQFilter(true);
            }
        } else if("0".equals(datasource)){
            //分析模型
            AnalysisModelDimension dim=new AnalysisModelDimension(getModelId());
            // Matches by number across all dimensions of the analysis model. An empty result
            // becomes null, which getQFilterByDimension turns into no filter.
            Optional<kd.macc.iba.model.anasystem.Dimension> any = dim.getDimensionMap().values().stream().filter(dynamicObject -> Objects.equals(dimensionNumber, dynamicObject.getNumber())).findAny();
            return getQFilterByDimension(any.orElse(null));
        }else {
            return null;
        }

    }

    /**
     * Builds the F7 filter for an analysis-model dimension by its type. A database dimension with
     * a typefield and a group id filters on that group, adding isadjustperiod = "0" when its
     * source is bd_period. Without those, an iba_analysisperiod source filters isadjust = "0" and
     * any other source gets none. An assistant-data dimension filters by the group of its
     * assistantsource, and any exception is rethrown as KDBizException carrying only its message.
     */
    private static QFilter getQFilterByDimension(kd.macc.iba.model.anasystem.Dimension dimension) {
        if (dimension == null) return null;
        DynamicObject dimObj = dimension.getDimensionDy();
        try {
            if (DimensionTypeEnum.DATABASE == dimension.getDimensionType()) {
                // 获取分组字段
                String grouptype = dimObj.getString("typefield");
                Object group_id = dimension.getGroupId();
                if (StringUtils.isNotEmpty(grouptype) && group_id != null) {
                    QFilter qFilter = new QFilter(grouptype, "=", group_id);
                    if ("bd_period".equals(dimObj.getString("dimensionsource_id"))) {
                        qFilter = qFilter.and("isadjustperiod", "=", "0");
                    }
                    return qFilter;
                } else {
                    if ("iba_analysisperiod".equals(dimObj.getString("dimensionsource_id"))) {
                        return new QFilter("isadjust", "=", "0");
                    }
                    return null;
                }
            } else if (DimensionTypeEnum.ASSISTANTDATA == dimension.getDimensionType()) {
                // 辅助资料
                DynamicObject assistant = dimObj.getDynamicObject("assistantsource");
                // A missing assistantsource makes getPkValue fail here, and that failure surfaces
                // as the KDBizException below.
                return new QFilter("group", "=", assistant.getPkValue());
            }
            return null;
        } catch (Exception ex) {
            throw new KDBizException(ex.getMessage());
        }
    }

    /**
     * Points the filter grid at its entity before data binds. That way afterBindData can load the
     * saved condition into a grid that already knows its columns.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.initFilterGrid();
    }

    /**
     * Restores the saved filter condition, fills the required org and period for source "1",
     * relabels the sort rows and rebuilds the sort and group combos. The final
     * setDataChanged(false) stops these setValue calls from marking a freshly opened record as
     * edited.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // A blank tag leaves the grid with the empty condition that initFilterGrid set.
        String filterJson = this.getModel().getDataEntity().getString(FILTERCONDITION_TAG);
        if (StringUtils.isNotBlank(filterJson)) {
            FilterGrid filterGrid = this.getControl(FILTERGRIDAP);
            FilterCondition filterCondition = SerializationUtils.fromJsonString(filterJson, FilterCondition.class);
            filterGrid.SetValue(filterCondition);
        }
        Object dataSource = this.getModel().getValue(DATASOURCE);
        // getModelId shows a tip when the source is set but its model is not. Here that case only
        // causes the block below to be skipped.
        Long modelId = this.getModelId();
        if (dataSource != null && "1".equals(dataSource.toString()) && this.getModel().getValue(FASINDEX) != null && modelId != null) {
            FAFIndexDynamicObject indexDynamicObject = FAFIndexDynamicObject.create(modelId);
            FAFIndex root = indexDynamicObject.getRoot();
            this.getModel().setValue("necessityorg", root.getDimensionOrg());
            this.getModel().setValue("necessityperiod", root.getDimensionPeriod());
        }
        this.setSortEntryProperty();
        this.reBuildComboItem();
        this.getModel().setDataChanged(false);
    }

    /**
     * Points the filter grid at the chosen model's table view and limits its columns to the fields
     * chosen in entry_field. Source "0" reads the view number from the analysis model's designer
     * and source "2" from the index model's tablenumberview. Any other source, or a blank number,
     * resets the grid and clears the stored condition. Called on bind, model change, entry
     * clearing, field selection and row deletion.
     */
    public void initFilterGrid() {
        IDataModel model = getModel();
        FilterGrid filterGrid = this.getControl(FILTERGRIDAP);
        String datasource = model.getValue(DATASOURCE) == null ? "-1" : model.getValue(DATASOURCE).toString();
        String entityNumber = "";
        if ("0".equals(datasource)) {
            if (model.getValue(ANALYSISMODEL) != null) {
                DataSyncModel dataSyncModel = BusinessDynamicObjectFactory.createDataSyncModel(((DynamicObject) model.getValue(ANALYSISMODEL)).get("id"));
                entityNumber = dataSyncModel.getModeldesigner().getTableNumberView();
            }
        } else if ("2".equals(datasource)) {
            if (model.getValue(INDEXMODEL) != null) {
                entityNumber = ((DynamicObject) model.getValue(INDEXMODEL)).getString("tablenumberview");
            }
        }
        if (StringUtils.isBlank(entityNumber)) {
            filterGrid.setMainEntityType(null);
            filterGrid.setEntityNumber(null);
            filterGrid.SetValue(new FilterCondition());
            filterGrid.setFilterColumns(Collections.emptyList());
            model.setValue(FILTERCONDITION_TAG, null);
            return;
        }
        String oldEntity = filterGrid.getEntityNumber();
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        // Only a change of entity resets the condition, so repeated calls for the same model keep
        // what the user typed.
        if (!entityNumber.equals(oldEntity)) {
            filterGrid.setMainEntityType(mainEntityType);
            filterGrid.setEntityNumber(entityNumber);
            filterGrid.SetValue(new FilterCondition());
            // 如果不为空才清空数据
            if (oldEntity != null) {
                // oldEntity is null on the first call from beforeBindData, so the saved condition
                // survives until afterBindData restores it. Later entity switches clear it because
                // its fields belong to the old entity.
                model.setValue(FILTERCONDITION_TAG, null);
            }
        }
        DynamicObjectCollection fieldEntry = model.getEntryEntity(ENTRY_FIELD);
        // distinct keeps each field number once, even when several rows name the same field.
        List<String> filterFieldKeys = fieldEntry.stream().map(x -> x.getString("fieldnumber")).distinct().collect(Collectors.toList());
        // For source "2", choosing index_pk also makes its name and number columns filterable.
        // Those keys carry the index_pk. prefix that getDimensionTypeQFilter narrows to the
        // model's indexes.
        if("2".equals(datasource) && filterFieldKeys.contains("index_pk")){
            filterFieldKeys.add("index_pk.name");
            filterFieldKeys.add("index_pk.number");
        }
        filterGrid.setFilterFieldKeys(filterFieldKeys);
        GetFilterFieldsParameter getFilterFieldsParameter = new GetFilterFieldsParameter(mainEntityType);
        List<Map<String, Object>> filterColumns = EntityTypeUtil.createFilterColumns(getFilterFieldsParameter);
        // createFilterColumns returns every filterable column of the entity. Only those whose
        // fieldName is among the chosen keys are kept.
        List<Map<String, Object>> chosenColumns = filterColumns.stream().filter(x -> filterFieldKeys.contains(x.get("fieldName"))).collect(Collectors.toList());
        filterGrid.setFilterColumns(chosenColumns);
        this.getView().updateView(FILTERGRIDAP);
    }

    /**
     * Asks for confirmation before a change that would wipe the configuration. The change itself
     * still goes through, and confirmCallBack reverts it on No. Before prompting, the old value is
     * cached under the property name, and for model fields the old name is cached under the name
     * plus "_name". Values are normalised first: null becomes "" and DynamicObjects are compared
     * by id.
     */
    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        super.beforePropertyChanged(e);
        ChangeData[] changeData = e.getChangeSet();
        IDataModel model = getModel();
        String propertyName = e.getProperty().getName();
        String cacheData = this.getPageCache().get(propertyName);
        // Only the first change record is read, since these properties are header fields.
        Object newValue = changeData[0].getNewValue() == null ? "" : changeData[0].getNewValue();
        String newValueId = newValue instanceof DynamicObject ? ((DynamicObject) newValue).getString("id") : newValue.toString();
        Object oldValue = changeData[0].getOldValue() == null ? "" : changeData[0].getOldValue();
        String oldValueId = oldValue instanceof DynamicObject ? ((DynamicObject) oldValue).getString("id") : oldValue.toString();
        String oldValueName = oldValue instanceof DynamicObject ? ((DynamicObject) oldValue).getString("name") : oldValue.toString();
        // The cache comparison stops a second prompt when confirmCallBack writes the old value
        // back. Example: the source goes from "0" to "2", so "0" is cached and the prompt shown.
        // On No the source is set back to "0", which arrives here with newValue "0" equal to the
        // cached "0", so no prompt follows.
        if (DATASOURCE.equals(propertyName) // 数据来源被切换
                && StringUtils.isNotBlank(model.getValue(MODELINDEXFIELD)) // 分析模型/指标模型不为空
                && !StringUtils.isBlank(oldValue) // 旧值不为空
                && !newValue.equals(oldValue) // 新旧值不一致
                && !newValue.toString().equals(cacheData)) { // 相对于上次提示过切换时 又切换了
            // The old source is cached so that a No answer can restore it.
            this.getPageCache().put(propertyName, oldValue.toString());
            this.getView().showConfirm(ResManager.loadKDString("切换“数据来源”将清空当前配置，请确认是否切换。", "FAFDataServiceEdit_27", "macc-iba-formplugin", new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(propertyName, this));
        } else if (this.checkHaveConfig() // 存在配置
                    && ("analysismodel".equals(propertyName) || "indexmodel".equals(propertyName) || FASINDEX.equals(propertyName)) // 分析模型或指标模型或指标被切换
                    && !StringUtils.isBlank(oldValueId) // 旧值不为空
                    && StringUtils.isNotBlank(model.getValue(MODELINDEXFIELD)) // 分析模型/指标模型不为空
                    && !newValueId.equals(oldValueId) // 新旧值不一致
                    && !newValueId.equals(cacheData)) { // 相对于上次提示过切换时 又切换了
            // Same guard for switching analysismodel, indexmodel or fasindex, but only when at
            // least one entry has rows, so switching on an empty form happens silently. The cached
            // id is what a No answer writes back.
            this.getPageCache().put(propertyName, oldValueId);
            // The old display name is cached as well, because modelindexfield holds the name and
            // is restored separately from the id.
            this.getPageCache().put(propertyName + "_name", oldValueName);
            this.getView().showConfirm(ResManager.loadKDString("切换“模型/指标”将清空当前配置，请确认是否切换。", "FAFDataServiceEdit_28", "macc-iba-formplugin", new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(propertyName, this));
        } else if (FIELDNAME.equals(propertyName)
                && StringUtils.isNotBlank(oldValueId)) {
        }
    }

    /**
     * Returns true when any of the field, group, filter or sort entries has at least one row, even
     * a blank one.
     */
    public boolean checkHaveConfig() {
        IDataModel model = getModel();
        int entryRowCount = model.getEntryRowCount(ENTRY_FIELD);
        int entryGroupCount = model.getEntryRowCount(ENTRY_GROUP);
        int entryFilterCount = model.getEntryRowCount(ENTRY_FILTER);
        int entrySortCount = model.getEntryRowCount(ENTRY_SORT);
        return entryRowCount > 0 || entryGroupCount > 0 || entryFilterCount > 0 || entrySortCount > 0;
    }

    /**
     * Handles the answers to the two prompts raised in beforePropertyChanged, using the property
     * name as the callback id. Yes clears the configuration and drops the cached value, so the
     * next change prompts afresh. No writes the cached old value back and refreshes the base info
     * panel.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String key = event.getCallBackId();
        IDataModel model = getModel();
        if (DATASOURCE.equals(key)) {
            if (MessageBoxResult.Yes.equals(event.getResult())) {
                // 模型/指标 字段置空
                model.setValue(MODELINDEXFIELD, null);
                // 模型置空
                model.setValue(ANALYSISMODEL, null);
                // 指标模型置空
                model.setValue(INDEXMODEL, null);
                // 指标置空
                model.setValue(FASINDEX, null);
                // 清空各分录
                this.clearAllEntry();
                // The row-count text and the preview container belong to the old source, so both
                // are cleared and hidden.
                model.setValue("textfield", "");
                this.getView().setVisible(Boolean.FALSE, "dataview");
                getView().updateView();
                this.getPageCache().remove(DATASOURCE);
            } else {
                // Writing the value back raises beforePropertyChanged again. The cache entry is
                // kept, so the new value equals it and no new prompt appears.
                model.setValue(DATASOURCE, this.getPageCache().get(DATASOURCE));
                getView().updateView("fs_baseinfo");
            }
        } else if (ANALYSISMODEL.equals(key) || INDEXMODEL.equals(key) || FASINDEX.equals(key)) {
            if (MessageBoxResult.Yes.equals(event.getResult())) {
                // clearAllEntry also rebuilds the filter grid, so its columns follow the emptied
                // field list.
                this.clearAllEntry();
                getView().updateView();
                this.getPageCache().remove(key);
                this.getPageCache().remove(key + "_name");
            } else {
                // The cached id restores the model field and the cached name restores
                // modelindexfield. Both cache entries stay in place, so the restore itself raises
                // no prompt.
                model.setValue(key, this.getPageCache().get(key));
                model.setValue(MODELINDEXFIELD, this.getPageCache().get(key + "_name"));
                getView().updateView("fs_baseinfo");
            }
        }
    }

    /**
     * Deletes all rows of the four entries, then rebuilds the filter grid so its columns match the
     * now empty field list. The DATASOURCE cache entry is removed too, so a later source change
     * prompts again.
     */
    public void clearAllEntry() {
        IDataModel model = getModel();
        //分录表清空
        model.deleteEntryData(ENTRY_FIELD);
        model.deleteEntryData(ENTRY_FILTER);
        model.deleteEntryData(ENTRY_GROUP);
        model.deleteEntryData(ENTRY_SORT);
        //清除数据来源缓存并重建过滤
        this.getPageCache().remove(DATASOURCE);
        this.initFilterGrid();
    }

    /**
     * Labels sort row 0 as the primary key and every later row as a secondary key. It is rerun
     * after rows are added, removed or moved, because the labels depend only on position.
     */
    public void setSortEntryProperty() {
        IDataModel model = getModel();
        //排序规则
        int entryRowCount = model.getEntryRowCount(ENTRY_SORT);
        for (int i = 0; i < entryRowCount; i++) {
            if (i == 0) {
                model.setValue("property", ResManager.loadKDString("主要关键字", "FAFDataServiceEdit_29", "macc-iba-formplugin", new Object[0]), i);
            } else {
                model.setValue("property", ResManager.loadKDString("次要关键字", "FAFDataServiceEdit_30", "macc-iba-formplugin", new Object[0]), i);
            }
        }
    }

    /**
     * Handles the fieldname button in the field entry and the valuetext button in the filter
     * entry.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctl = (Control) evt.getSource();
        String btnKey = ctl.getKey();
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        switch (btnKey) {
            // Opening the field picker needs a source and a model. Each missing piece shows a tip
            // and stops.
            case FIELDNAME:
                if (getModel().getValue(DATASOURCE) == null) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择“数据来源”。", "FAFDataServiceEdit_31", "macc-iba-formplugin", new Object[0]));
                    return;
                }
                if (StringUtils.isBlank(model.getValue(MODELINDEXFIELD))) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择“模型/指标”。", "FAFDataServiceEdit_32", "macc-iba-formplugin", new Object[0]));
                    return;
                }
                int rowIndex = model.getEntryCurrentRowIndex(ENTRY_FIELD);
                // Gathers the field numbers of every other row so the picker can exclude them. The
                // current row's own field goes separately as currentField, so it can be kept or
                // replaced.
                Set<String> selectFields = new HashSet<>(10);
                DynamicObjectCollection fieldEntry = model.getEntryEntity(ENTRY_FIELD);
                for (int i = 0; i < fieldEntry.size(); i++) {
                    if (i != rowIndex && model.getValue("fieldnumber", i) != null) {
                        selectFields.add(model.getValue("fieldnumber", i).toString());
                    }
                }
                FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId("iba_fieldselect");
                fsp.getOpenStyle().setShowType(ShowType.Modal);
                // getModelId has already shown a tip when the model is missing, so this return
                // adds none.
                Long modelId = this.getModelId();
                if (modelId == null) {
                    return;
                }
                fsp.setCustomParam("modelId", modelId);
                fsp.setCustomParam("dataSource", this.getModel().getValue(DATASOURCE));
                fsp.setCustomParam("currentField", model.getValue("fieldnumber", rowIndex));
                fsp.setCustomParam("selectfields", selectFields);
                fsp.setCustomParam("rowcount", this.getModel().getEntryRowCount(ENTRY_FIELD));
                // The picker's result comes back in closedCallBack under the fieldname action id
                // and is handled by receiveField.
                fsp.setCloseCallBack(new CloseCallBack(this, FIELDNAME));
                view.showForm(fsp);

                break;
            // The row's comparetype chooses the value picker. IN opens one based on the dimension
            // type, date between-and opens a date range dialog, and matching opens a variable
            // picker. A dimension id of 0 counts as unset, just like null.
            case "valuetext":
                rowIndex = model.getEntryCurrentRowIndex(ENTRY_FILTER);
                String valueids = (String) model.getValue("valueids_tag", rowIndex);
                Object pkvalue = model.getValue(DIMENSION + "_id", rowIndex);
                if (pkvalue == null || pkvalue.equals(0L)) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择“维度”。", "FAFDataServiceEdit_33", "macc-iba-formplugin", new Object[0]));
                    return;
                }
                Object value = this.getModel().getValue("comparetype", rowIndex);
                if (FAFParamsCompareEnum.COMPARE_IN_0.eq(value)) {
                    DynamicObject paDimension = BusinessDataServiceHelper.loadSingleFromCache(pkvalue, "iba_dimension");
                    showFilterForm(paDimension, valueids);
                } else if (FAFParamsCompareEnum.COMPARE_DATE_BETWEEN_AND_1.eq(value)) {
                    doCompareTypeByBetweenAnd(valueids);
                } else if (FAFParamsCompareEnum.COMPARE_MATCHING_A.eq(value)) {
                    doCompareTypeByMatching(pkvalue, valueids);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 获取数据服务对应模型或指标id(分析模型id、指标id、指标模型id)
     */
    public Long getModelId() {
        // Returns the id of the basedata chosen for the current source: analysismodel for "0",
        // fasindex for "1" and indexmodel for "2". It returns null when no source is set, when the
        // source is another value, or when the matching field is empty. Only in the last case does
        // it show a tip, so callers need not show their own.
        Object dataSource = this.getModel().getValue(DATASOURCE);
        Long result = null;
        if (dataSource != null) {
            if ("0".equals(dataSource)) {
                if (this.getModel().getValue(ANALYSISMODEL) == null) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择“模型/指标”。", "FAFDataServiceEdit_32", "macc-iba-formplugin", new Object[0]));
                    return result;
                }
                result = (Long) this.getModel().getValue("analysismodel_id");
            } else if ("1".equals(dataSource)) {
                if (getModel().getValue(FASINDEX) == null) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择“模型/指标”。", "FAFDataServiceEdit_32", "macc-iba-formplugin", new Object[0]));
                    return result;
                }
                result = (Long) this.getModel().getValue("fasindex_id");
            } else if ("2".equals(dataSource)) {
                if (getModel().getValue(INDEXMODEL) == null) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择“模型/指标”。", "FAFDataServiceEdit_32", "macc-iba-formplugin", new Object[0]));
                    return result;
                }
                result = (Long) this.getModel().getValue("indexmodel_id");
            }
        }
        return result;
    }

    /**
     * Keeps dependent values in step after a change. Choosing a model fills modelindexfield with
     * its name. Field, group and sort changes enforce uniqueness and clean up their rows, datatype
     * changes flow into group rows, and dimension and effect changes reset the dependent compare
     * and aggregate settings. rowIndex is the changed entry row from the first change record.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String property = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        IDataModel model = getModel();
        int rowIndex = changeData.getRowIndex();
        if ((ANALYSISMODEL.equals(property) || INDEXMODEL.equals(property) || FASINDEX.equals(property)) && newValue instanceof DynamicObject) {
            // Analysis and index models feed the filter grid, while a fasindex drives dimension
            // rows, so the two kinds refresh different things below.
            model.setValue(MODELINDEXFIELD, ((DynamicObject) newValue).get("name"));
            // 基本信息改变并初始化维度的值
            if (ANALYSISMODEL.equals(property) || INDEXMODEL.equals(property)) {
                this.initFilterGrid();
            } else {
                this.initDimensionSetting(((DynamicObject) newValue).get("id"));
            }
        } else if (FIELDNAME.equals(property)
                && StringUtils.isNotBlank(oldValue) // 旧值不为空
                && StringUtils.isBlank(newValue)) { // 新值为null
            // A field cleared in entry_field is allowed only if no group, sort or filter still
            // uses it. Otherwise the old name is put back, which raises this event again with a
            // non-blank new value, so this branch does not recurse.
            Object fieldNumber = model.getValue("fieldnumber", rowIndex);
            Map<String, Set<String>> allUserFieldNumberSet = getAllUserFieldNumberSet();
            if (fieldNumber != null && !deleteFieldValidate(allUserFieldNumberSet,fieldNumber.toString())) {
                model.setValue(FIELDNAME, oldValue);
                return;
            }
            // displayname, datatype, fieldnumber and originaldatatype describe the chosen field
            // and are reset together, leaving the row fully blank.
            model.setValue("displayname", null, rowIndex);
            model.setValue("datatype", null, rowIndex);
            model.setValue("fieldnumber", null, rowIndex);
            model.setValue("originaldatatype", null, rowIndex);
        } else if (GROUPFIELD.equals(property)) {
            if (StringUtils.isBlank(newValue)) {
                model.setValue("groupdatatype", null, rowIndex);
                model.setValue("effect", "0", rowIndex);
                model.setValue("aggregatetype", null, rowIndex);
            } else {
                DynamicObjectCollection entityGroup = model.getEntryEntity(ENTRY_GROUP);
                for (int i = 0; i < entityGroup.size(); i++) {
                    if (i != rowIndex && newValue.toString().equals(entityGroup.get(i).getString(GROUPFIELD))) {
                        this.getView().showTipNotification(ResManager.loadKDString("该字段不可重复选择。", "FAFDataServiceEdit_26", "macc-iba-formplugin", new Object[0]));
                        entityGroup.get(rowIndex).set(GROUPFIELD, null);
                        // The duplicate has just been cleared on the row object. Returning here
                        // skips the data type lookup.
                        return;
                    }
                }
                DynamicObjectCollection entryEntity = model.getEntryEntity(ENTRY_FIELD);
                // Copies the data type of the matching field row into groupdatatype. A newly
                // chosen group field always starts as effect "0" with no aggregate type.
                for (DynamicObject dyn : entryEntity) {
                    if (newValue.toString().equals(dyn.getString("fieldnumber"))) {
                        model.setValue("groupdatatype", dyn.getString("datatype"), rowIndex);
                        model.setValue("effect", "0", rowIndex);
                        model.setValue("aggregatetype", null, rowIndex);
                    }
                }
            }
        } else if (SORTFIELD.equals(property)) {
            if (StringUtils.isBlank(newValue)) {
                model.setValue("sort", null, rowIndex);
            } else {
                DynamicObjectCollection entitySort = model.getEntryEntity(ENTRY_SORT);
                for (int i = 0; i < entitySort.size(); i++) {
                    if (i != rowIndex && newValue.toString().equals(entitySort.get(i).getString(SORTFIELD))) {
                        this.getView().showTipNotification(ResManager.loadKDString("该字段不可重复选择。", "FAFDataServiceEdit_26", "macc-iba-formplugin", new Object[0]));
                        entitySort.get(rowIndex).set(SORTFIELD, null);
                        return;
                    }
                }
            }

        } else if ("datatype".equals(property)) {
            // When a field's data type is edited, every group row using that field takes the new
            // type. A type other than INT or NUMBER forces the row back to effect "0" and disables
            // and clears aggregatetype. For INT or NUMBER, the aggregate stays disabled only while
            // effect is still "0".
            Object fieldNumber = model.getValue("fieldnumber", rowIndex);
            if (StringUtils.isNotBlank(fieldNumber)) {
                DynamicObjectCollection groupEntry = model.getEntryEntity(ENTRY_GROUP);
                // i counts group rows alongside the loop, because setEnable needs the group row
                // index rather than the field entry's rowIndex.
                int i = 0;
                for (DynamicObject entry : groupEntry) {
                    if (fieldNumber.toString().equals(entry.getString(GROUPFIELD))) {
                        entry.set("groupdatatype", model.getValue("datatype", rowIndex));
                        if (newValue != null && !newValue.equals(DataServiceTypeEnum.INT.getCode()) && !newValue.equals(DataServiceTypeEnum.NUMBER.getCode())) {
                            entry.set("effect", "0");
                            this.getView().setEnable(Boolean.FALSE, i, new String[]{"aggregatetype"});
                            entry.set("aggregatetype", null);
                        } else if (newValue != null && (newValue.equals(DataServiceTypeEnum.INT.getCode()) || newValue.equals(DataServiceTypeEnum.NUMBER.getCode())) && "0".equals(entry.getString("effect"))) {
                            this.getView().setEnable(Boolean.FALSE, i, new String[]{"aggregatetype"});
                            entry.set("aggregatetype", null);
                        }
                    }
                    ++i;
                }

                this.getView().updateView(ENTRY_GROUP);
            }
        } else if (DIMENSION.equals(property)) {
            // Choosing a dimension in a filter row resets its compare type and clears any values
            // picked for the previous dimension.
            DynamicObject dimension = (DynamicObject)changeData.getNewValue();
            this.initDimensionSettingRow(dimension, rowIndex);
        } else if ("effect".equals(property)) {
            // Effect "1" enables aggregatetype. Effect "0" disables it and clears the value, so a
            // grouping row never keeps an aggregate.
            if ("0".equals(newValue)) {
                this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"aggregatetype"});
                model.setValue("aggregatetype", null, rowIndex);
            } else if ("1".equals(newValue)) {
                this.getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"aggregatetype"});
            }
        } else if ("valuetext".equals(property) && StringUtils.isBlank(newValue)) {
                // Clearing the shown text also clears the stored ids, so the two never disagree.
                model.setValue("valueids_tag", null, rowIndex);
        }

    }

    /**
     * Sets a filter row's default compare type from its dimension. DATE dimensions get date
     * between-and, while all others and a null dimension get IN. The shown text and stored ids are
     * cleared, because values chosen under the old setting no longer fit.
     */
    private void initDimensionSettingRow(DynamicObject dimension, int rowIndex) {
        IDataModel model = getModel();
        if (dimension != null) {
            String dimensiontype = dimension.getString("dimensiontype");
            if (FAFDimensionTypeEnum.DATE.eqScene(dimensiontype)) {
                model.setValue("comparetype", FAFParamsCompareEnum.COMPARE_DATE_BETWEEN_AND_1.getCode(), rowIndex);
            } else {
                model.setValue("comparetype", FAFParamsCompareEnum.COMPARE_IN_0.getCode(), rowIndex);
            }
        }else {
            model.setValue("comparetype", FAFParamsCompareEnum.COMPARE_IN_0.getCode(), rowIndex);
        }
        model.setValue("valuetext", null, rowIndex);
        model.setValue("valueids_tag", null, rowIndex);
    }

    /**
     * Refreshes the settings that depend on a fasindex: the required org and period from the index
     * root, and the compare type of every filter row that has a dimension. necessityorg is cleared
     * first, so it stays empty when the id is null or 0. The filter entry and base info panel are
     * refreshed at the end.
     */
    private void initDimensionSetting(Object obj) {
        IFormView view = getView();
        IDataModel model = getModel();
        this.getModel().setValue("necessityorg", null);
        if (obj != null && !obj.equals(0L)) {
            model.beginInit();
            FAFIndexDynamicObject indexDynamicObject = FAFIndexDynamicObject.create(obj);
            FAFIndex root = indexDynamicObject.getRoot();
            // 必填维度
            this.getModel().setValue("necessityorg", root.getDimensionOrg());
            this.getModel().setValue("necessityperiod", root.getDimensionPeriod());

            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_FILTER);
            for (int i = 0; i < entryEntity.size(); ++i) {
                // Rows without a dimension are skipped and keep their values.
                if (entryEntity.get(i).getDynamicObject(DIMENSION) != null) {
                    initDimensionSettingRow(entryEntity.get(i).getDynamicObject(DIMENSION), i);
                }
            }
        }
        model.endInit();
        view.updateView(ENTRY_FILTER);
        view.updateView("fs_baseinfo");

    }

    /**
     * Cancels operations whose preconditions fail. Save checks and stores the filter condition,
     * and preview checks the model table. Data search also requires a saved form, since it queries
     * stored data. Field-row deletion checks usage, and adding a field row stops at 30 rows.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        IDataModel model = getModel();
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        if (operateKey.equals("save")) {
            boolean success = this.prepareFilter();
            args.setCancel(!success);
        } else if (operateKey.equals("preview")) {
            boolean validateModelTable = validateModelTable();
            args.setCancel(!validateModelTable);
        } else if (operateKey.equals("datasearch")) {
            boolean validateModelTable = validateModelTable();
            args.setCancel(!validateModelTable);
            if (validateModelTable && model.getDataChanged()) {
                getView().showTipNotification(ResManager.loadKDString("页面配置有改动，请先保存数据服务。", "FAFDataServiceEdit_34", "macc-iba-formplugin", new Object[0]));
                args.setCancel(true);
            }
        } else if (operateKey.equals("deleteentry")) {
            Map<String, Set<String>> allUserFieldNumberSet = this.getAllUserFieldNumberSet();
            EntryGrid entryGrid = this.getView().getControl(ENTRY_FIELD);
            int[] selectRows = entryGrid.getSelectRows();
            Map<String, Object> fieldMap = new LinkedHashMap<>(selectRows == null?10:selectRows.length);
            if(selectRows!=null) {
                for (int selectRow : selectRows) {
                    if (StringUtils.isNotBlank(model.getValue("fieldnumber", selectRow))) {
                        fieldMap.put(model.getValue("fieldnumber", selectRow).toString(), model.getValue("fieldname", selectRow));
                    }
                }
            }
            // One blocked field cancels the whole deletion, including fields that are not in use.
            if (!fieldMap.isEmpty() && !deleteFieldValidate(allUserFieldNumberSet,fieldMap)) {
                args.setCancel(true);
            }
        }else if("newentry".equals(operateKey)){
            // The test is for exactly 30, so once the entry holds 30 rows a further add is
            // refused.
            int rowCount = this.getModel().getEntryRowCount(ENTRY_FIELD);
            if(rowCount == 30){
                getView().showTipNotification(ResManager.loadKDString("字段页签分录只允许添加30行。", "FAFDataServiceEdit_35", "macc-iba-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    //校验界面选择的数据模型是否存在
    public boolean validateModelTable() {
        // Checks that the chosen model still has a table view. Source "1" passes as soon as a
        // fasindex is chosen, while "0" and "2" need a non-blank view number, otherwise a tip is
        // shown and false returned. A missing model returns false after getModelId's tip.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String dataSource = dataEntity.getString(DATASOURCE);
        String tableNumberView = "";
        Long modelOrIndexId = getModelId();
        if (modelOrIndexId == null) return false;
        if ("0".equals(dataSource)) {
            DataSyncModel dataSyncModel = BusinessDynamicObjectFactory.createDataSyncModel(modelOrIndexId);
            tableNumberView = dataSyncModel.getModeldesigner().getTableNumberView();
        } else if ("1".equals(dataSource)) {
            return true;
        }
        else if ("2".equals(dataSource)) {
            Object indexModelObj = this.getModel().getValue(INDEXMODEL);
            if(indexModelObj!=null){
                tableNumberView = ((DynamicObject) indexModelObj).getString("tablenumberview");
            }
        }
        if (StringUtils.isBlank(tableNumberView)) {
            this.getView().showTipNotification(ResManager.loadKDString("数据服务的分析模型/指标模型不存在。","FAFDataServiceEdit_36", "macc-iba-formplugin", new Object[0] ));
            return false;
        } else
            return true;
    }


    /**
     * Runs on save. When the source is "0" with an analysis model or "2" with an index model, it
     * builds the grid's condition against the grid's entity to check its syntax. On success the
     * condition is stored as JSON in filtercondition_tag; on failure its message is shown and the
     * save cancelled. In any other state it returns true and leaves the stored condition
     * untouched.
     */
    private boolean prepareFilter() {
        IDataModel model = getModel();
        Object datasource = model.getValue(DATASOURCE);
        if (datasource == null || !(("0".equals(datasource.toString()) && model.getValue(ANALYSISMODEL) != null) || ("2".equals(datasource.toString()) && model.getValue(INDEXMODEL) != null))) {
            return true;
        }
        FilterGrid filterGrid = this.getView().getControl(FILTERGRIDAP);
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        FilterCondition filterCondition = filterGridState.getFilterCondition();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(filterGrid.getEntityNumber());
        FilterBuilder filterBuilder = new FilterBuilder(entityType, filterCondition);
        try {
            // buildFilter is called here only to surface a syntax error; the QFilter it builds is
            // not kept.
            filterBuilder.buildFilter(false);
        } catch (Exception e) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("查询条件“过滤”页签语法有误，请修改。%s", "FAFDataServiceEdit_37", "macc-iba-formplugin", new Object[0]), e.getMessage()));
            return false;
        }
        // 序列化过滤条件并保存
        String conditionJson = SerializationUtils.toJsonString(filterCondition);
        this.getModel().setValue(FILTERCONDITION_TAG, conditionJson);
        this.getView().updateView(FILTERCONDITION_TAG);
        return true;
    }


    /**
     * Fills a new record from the entity that the copydata operation passed as a Base64 string.
     * Header fields are copied by name from the main entity's field list. For each entry, every
     * source row becomes a new row of the entry's own type, parented to the new object, with its
     * declared fields copied. Without that parameter the record is created as normal.
     */
    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
        Object copyDataEntity = this.getView().getFormShowParameter().getCustomParam("copyDataEntity");
        if (StringUtils.isNotBlank(copyDataEntity)) {
            DynamicObject dataEntity = (DynamicObject) SerializationUtils.deSerializeFromBase64(copyDataEntity.toString());
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("iba_dataservice");
            DynamicObject dynamicObject = new DynamicObject(dataEntityType);
            // getAllEntities includes the main entity under iba_dataservice next to every entry,
            // which is why the key decides between header and row copying.
            Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
            for (Map.Entry<String, EntityType> entry : allEntities.entrySet()) {
                String key = entry.getKey();
                EntityType value = entry.getValue();
                Map<String, IDataEntityProperty> fields = value.getFields();
                if ("iba_dataservice".equals(key)) {
                    for (String field : fields.keySet()) {
                        dynamicObject.set(field, dataEntity.get(field));
                    }
                } else {
                    if ((value instanceof EntryType)) {
                        DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection(key);
                        DynamicObjectType dynamicObjectType = entryEntity.getDynamicObjectType();
                        DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection(key);
                        if (dynamicObjectCollection != null && !dynamicObjectCollection.isEmpty()) {
                            for (DynamicObject dynObj : dynamicObjectCollection) {
                                DynamicObject dyn = new DynamicObject(dynamicObjectType);
                                dyn.setParent(dynamicObject);
                                for (String field : fields.keySet()) {
                                    dyn.set(field, dynObj.get(field));
                                }
                                // Filter rows also get valueids_tag copied explicitly, beyond the
                                // declared-field loop.
                                if (ENTRY_FILTER.equals(value.getName())) {
                                    dyn.set("valueids_tag", dynObj.get("valueids_tag"));
                                }
                                entryEntity.add(dyn);
                            }
                        }
                    }
                }

            }
            e.setDataEntity(dynamicObject);
        }


    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    /**
     * Runs follow-up work only for operations that did not fail. A null operation result counts as
     * success.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        IDataModel model = getModel();
        if (operationResult != null && !operationResult.isSuccess()) {
            return;
        }
        switch (operateKey) {
            // Any change to the count or order of sort rows renumbers the primary and secondary
            // labels.
            case "newentry_sort":
            case "deleteentry_sort":
            case "moveentryup_sort":
            case "moveentrydown_sort":
                this.setSortEntryProperty();
                break;
            // Removing field rows changes which columns are filterable and which combo items
            // exist, so both are rebuilt.
            case "deleteentry":
                this.initFilterGrid();
                reBuildComboItem();
                break;
            // Preview opens the report inside the dataview container, 300px high, with a preview
            // flag, and data search opens it in a new tab. For source "1" the dimension settings
            // are added to the custom params first. Before opening, the whole result is counted by
            // walking the DataSet, and the count is written into textfield.
            case "preview":
            case "datasearch":
                DataServiceQueryDTO queryDTO = buildDataServiceQueryDTO(operateKey);
                // buildDataServiceQueryDTO has already shown a tip when it returns null.
                if (queryDTO == null) return;
                ReportShowParameter rsp = new ReportShowParameter();
                rsp.setFormId("iba_dataservicepreview");
                if ("preview".equals(operateKey)) {
                    rsp.getOpenStyle().setShowType(ShowType.InContainer);
                    rsp.getOpenStyle().setTargetKey("dataview");
                    StyleCss styleCss = new StyleCss();
                    styleCss.setHeight("300px");
                    styleCss.setWidth("100%");
                    rsp.getOpenStyle().setInlineStyleCss(styleCss);
                    rsp.setCustomParam("preview", "preview");
                } else {
                    rsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                }
                int count = 0;
                if("1".equals(queryDTO.getDataSource())){
                    Map<String, Object> customParams = rsp.getCustomParams();
                    //表头过滤数据
                    String filled = DataServiceQueryHelper.fillDimensionSetting(customParams, model.getDataEntity(), queryDTO.getModelOrIndexId(), true);
                    if(StringUtils.isNotBlank(filled)){
                        this.getView().showTipNotification(filled);
                        break;
                    }

                    String comparisontype = (String) this.getModel().getValue("comparisontypes");
                    if (comparisontype == null) {
                        // Without a comparison type the report is not opened, and no tip is shown.
                        break;
                    }
                    customParams.put("pkValue", queryDTO.getModelOrIndexId());
                    customParams.put("comparisontype", comparisontype);
                    customParams.put("includeProcess", Boolean.FALSE.toString());
                    Map<String, Object> mixParams = new HashMap<>(10);
                    mixParams.putAll(customParams);
                    // params and matchs sit in the custom params as Base64 text. mixParams holds
                    // the same keys with the decoded objects, so the query can use them directly.
                    Object paramsJson = customParams.get("params");

                    if (paramsJson != null) {
                        LinkedHashMap<Long, Object[]>  params = (LinkedHashMap<Long, Object[]>) SerializationUtils.deSerializeFromBase64(paramsJson.toString());
                        mixParams.put("params", params);
                    }
                    Object matchsJson = customParams.get("matchs");
                    if (matchsJson != null) {
                        List<Map<String, Object>> matchs = (List<Map<String, Object>>) SerializationUtils.deSerializeFromBase64(matchsJson.toString());
                        mixParams.put("matchs", matchs);
                    }
                    queryDTO.setMixParams(mixParams);
                }
                // try-with-resources closes the DataSet once counted. A null DataSet leaves the
                // count at 0.
                try(DataSet dataServiceDataSet = DataServiceQueryHelper.getDataServiceDataSet(queryDTO,false)) {
                    if (dataServiceDataSet != null) {
                        while (dataServiceDataSet.hasNext()) {
                            dataServiceDataSet.next();
                            count++;
                        }
                    }
                }
                // Writing textfield would mark the form as changed and then block data search. The
                // flag is saved before the write and restored after it.
                boolean dataChanged = model.getDataChanged();
                model.setValue("textfield", String.format(ResManager.loadKDString("总共%1$s行数据，仅预览前10行。", "FAFDataServiceEdit_38", "macc-iba-formplugin", new Object[0]), count));
                // 保留原数据改动状态，避免关闭时误提示
                model.setDataChanged(dataChanged);
                // The query object goes to the report Base64-serialized, so the report runs the
                // same query that was counted here.
                rsp.setCustomParam("DataServiceQueryDTO", SerializationUtils.serializeToBase64(queryDTO));
                this.getView().setVisible(Boolean.TRUE, "dataview");
                this.getView().showForm(rsp);
                break;
            case "newdata":
                BaseShowParameter bsp = new BaseShowParameter();
                bsp.setFormId("iba_dataservice");
                bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(bsp);
                break;
            // The whole current entity, Base64-serialized, is handed to a new iba_dataservice tab,
            // whose createNewData rebuilds the copy.
            case "copydata":
                bsp = new BaseShowParameter();
                bsp.setFormId("iba_dataservice");
                bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                bsp.setCustomParam("copyDataEntity", SerializationUtils.serializeToBase64(dataEntity));
                this.getView().showForm(bsp);
                break;
            case "newentry_group":
                DynamicObjectCollection entryGroup = getModel().getEntryEntity(ENTRY_GROUP);
                int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_GROUP);
                // A new group row starts with effect "0", so its aggregatetype cell is disabled
                // straight away.
                if ("0".equals(entryGroup.get(rowIndex).getString("effect"))) {
                    this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"aggregatetype"});
                }
                break;
            default:
                break;
        }

    }

    /**
     * 弹窗回调事件，根据actionId处理各弹窗的返回数据
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object result = e.getReturnData();
        if (result == null) {
            return;
        }
        // Each action id matches the id given when the dialog was opened. The filter cases all
        // write to the current entry_filter row, with valuetext holding the shown text and
        // valueids_tag the stored value.
        switch (actionId) {
            case FIELDNAME:
                List<DataServiceFieldDTO> fieldList = (List<DataServiceFieldDTO>) result;
                this.receiveField(fieldList);
                break;
            case "setfilter":
                ListSelectedRowCollection data = (ListSelectedRowCollection) e.getReturnData();
                if (data == null || data.isEmpty()) {
                    return;
                }
                // Names and keys are joined with a trailing comma, which is then cut off. For
                // example, rows named A and B with keys 1 and 2 give "A,B" and "1,2". The shown
                // text is also capped at 200 characters, while the ids are kept in full.
                StringBuilder nameBuilder = new StringBuilder();
                StringBuilder idBuilder = new StringBuilder();
                for (ListSelectedRow row : data) {
                    nameBuilder.append(row.getName()).append(',');
                    idBuilder.append(row.getPrimaryKeyValue()).append(',');
                }
                int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_FILTER);
                IDataModel model = this.getModel();
                int cutLength = Math.min(nameBuilder.length() - /*去一位*/1, 200);
                model.setValue("valuetext", nameBuilder.subSequence(0, cutLength), rowIndex);
                model.setValue("valueids_tag", idBuilder.subSequence(0, idBuilder.length() - /*去一位*/1), rowIndex);
                break;
            case "setfiltertext":
                // Free text is stored whole in valueids_tag and shown only up to its first 200
                // characters.
                String text = e.getReturnData() == null ? "" : (String) e.getReturnData();
                rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_FILTER);
                this.getModel().setValue("valueids_tag", text, rowIndex);
                this.getModel().setValue("valuetext", text.length() > 200 ? text.substring(0, 200) : text, rowIndex);
                break;
            case "setfilterenums":
                Object returnData = e.getReturnData();
                rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_FILTER);
                // The enum dialog returns a map whose value goes to valueids_tag and whose text,
                // capped at 200 characters, is shown.
                if (returnData instanceof Map) {
                    Map<String, String> map = FAFUtils.cast(returnData);
                    String valuetext = (map.get("text") == null ? "" : map.get("text"));
                    this.getModel().setValue("valueids_tag", map.get("value"), rowIndex);
                    this.getModel().setValue("valuetext", valuetext.length() > 200 ? valuetext.substring(0, 200) : valuetext, rowIndex);
                }
                break;
            case "setmatchvariable":
                // The system variable key is stored, and the caption of its enum is shown.
                String systemvariable = (String) e.getReturnData();
                FAFSystemVariableEnum variableEnum = FAFSystemVariableEnum.getEnum(systemvariable);
                rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_FILTER);
                this.getModel().setValue("valueids_tag", systemvariable, rowIndex);
                this.getModel().setValue("valuetext", variableEnum.getCaption(), rowIndex);
                break;
            case "setdateRange":
                // The date range value is stored, and its show text, capped at 200 characters, is
                // displayed.
                FAFDateRange dateRange = (FAFDateRange) e.getReturnData();
                rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_FILTER);
                text = dateRange.getShowText() == null ? "" : dateRange.getShowText();
                this.getModel().setValue("valueids_tag", dateRange.getDateRange(), rowIndex);
                this.getModel().setValue("valuetext", text.length() > 200 ? text.substring(0, 200) : text, rowIndex);
                break;
            default:
                break;
        }
    }

    /**
     * 判断是否可以删除字段
     * @param allUserFieldNumberSet 全部被占用的字段
     * @param fieldNumber 字段编码
     */
    public boolean deleteFieldValidate(Map<String, Set<String>> allUserFieldNumberSet,String fieldNumber){
        // Collects the captions of every tab whose field set contains the number. Any hit shows
        // one tip naming those tabs and returns false. A null or empty map, or a null number,
        // allows the deletion.
        if(allUserFieldNumberSet!=null && !allUserFieldNumberSet.isEmpty() && fieldNumber!=null){
            Set<String> tipSet = new HashSet<>(3);
            for (Map.Entry<String, Set<String>> entry : allUserFieldNumberSet.entrySet()) {
                if(entry.getValue().contains(fieldNumber)){
                    tipSet.add(entry.getKey());
                }
            }
            if(!tipSet.isEmpty()){
                getView().showTipNotification(String.format(ResManager.loadKDString("该字段被“%s”页签使用，请先删除该页签中的数据。", "FAFDataServiceEdit_39", "macc-iba-formplugin", new Object[0]), String.join(",",tipSet)));
                return false;
            }else {
                return true;
            }
        }else {
            return true;
        }
    }
    /**
     * 判断是否可以删除字段
     * @param allUserFieldNumberSet 全部被占用的字段
     * @param fieldMap 字段编码 字段名称
     */
    public boolean deleteFieldValidate(Map<String, Set<String>> allUserFieldNumberSet, Map<String,Object> fieldMap){
        List<String> tips = new ArrayList<>(10);
        // With a single field, the simpler message of the other overload is used. With several,
        // each blocked field adds one line naming the field and its tabs, and all lines go into a
        // single tip. Fields not in use add nothing.
        if(allUserFieldNumberSet!=null && !allUserFieldNumberSet.isEmpty() && fieldMap!=null){
            if(fieldMap.size() == 1){
                return deleteFieldValidate(allUserFieldNumberSet,fieldMap.keySet().stream().findFirst().get());
            }
            for (Map.Entry<String,Object> fieldMapEntry : fieldMap.entrySet()) {
                String fieldNumber = fieldMapEntry.getKey();
                String fieldName = fieldMapEntry.getValue() == null?"":fieldMapEntry.getValue().toString();
                Set<String> tipSet = new HashSet<>(3);
                for (Map.Entry<String, Set<String>> entry : allUserFieldNumberSet.entrySet()) {
                    if (entry.getValue().contains(fieldNumber)) {
                        tipSet.add(entry.getKey());
                    }
                }
                if(!tipSet.isEmpty()){
                    tips.add( String.format(ResManager.loadKDString("字段“%1$s”被“%2$s”页签使用，请先删除该页签中的数据。", "FAFDataServiceEdit_40", "macc-iba-formplugin", new Object[0]),fieldName,String.join(",",tipSet)));
                }
            }
            if(!tips.isEmpty()){
                getView().showTipNotification(String.join("\n",tips));
                return false;
            }else {
                return true;
            }
        }else {
            return true;
        }
    }

    /**
     * 字段页签被选择的事件，接收选择的字段
     */
    public void receiveField(List<DataServiceFieldDTO> fieldList) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // Without a current row there is nowhere to put the picker result, so nothing happens.
        int rowIndex = model.getEntryCurrentRowIndex(ENTRY_FIELD);
        if (rowIndex == -1) {
            return;
        }
        // A blank row gives an old value of "", which is not checked when the row is filled.
        String oldValue = model.getValue("fieldnumber", rowIndex) == null ? "" : model.getValue("fieldnumber", rowIndex).toString();
        Map<String, Set<String>> allUserFieldNumberSet = this.getAllUserFieldNumberSet();
        if (fieldList != null && !fieldList.isEmpty()) {
            //点击了赋值
            DataServiceFieldDTO field = fieldList.get(0);
            // Replacing a field is checked like deleting the old one. If group, sort or filter
            // still use it, the picker result is dropped.
            if(!oldValue.isEmpty() && !field.getFieldNumber().equals(oldValue)) {
                //字段赋值为新值，判断旧值可删除
                if (!deleteFieldValidate(allUserFieldNumberSet, oldValue)) {
                    return;
                }
            }
            model.setValue("fieldnumber", field.getFieldNumber(), rowIndex);
            model.setValue("fieldname", field.getFieldName(), rowIndex);
            model.setValue("datatype", field.getFieldType(), rowIndex);
            model.setValue("originaldatatype", field.getFieldType(), rowIndex);
            // Extra picks go into appended rows. For three fields picked on row 2, row 2 takes the
            // first, and two rows are appended from index 2 for the second and third. The i + 1
            // check skips any returned row beyond the remaining fields.
            if (fieldList.size() > 1) {
                int startIndex = rowIndex;
                int[] rows = model.appendEntryRow(ENTRY_FIELD, startIndex, fieldList.size() - 1);
                for (int i = 0; i < rows.length; ++i) {
                    int rowNum = rows[i];
                    if (i + 1 < fieldList.size()) {
                        field = fieldList.get(i + 1);
                        model.setValue("fieldnumber", field.getFieldNumber(), rowNum);
                        model.setValue("fieldname", field.getFieldName(), rowNum);
                        model.setValue("datatype", field.getFieldType(), rowNum);
                        model.setValue("originaldatatype", field.getFieldType(), rowNum);
                    }
                }
            }
            view.updateView(ENTRY_FIELD);
        } else {
            // An empty pick clears the row after the same usage check. Deleting and reinserting at
            // the same index leaves a blank row in place.
            if (!deleteFieldValidate(allUserFieldNumberSet, oldValue)) {
                return;
            }
            model.deleteEntryRow(ENTRY_FIELD, rowIndex);
            model.insertEntryRow(ENTRY_FIELD, rowIndex);
        }
        // The combos and filter columns are rebuilt from the new field list.
        this.reBuildComboItem();
        initFilterGrid();
    }

    /**
     * 过滤条件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Every F7 here first requires a data source. Analysis models get the model service's
        // filter, and index models must be enabled with a tablenumberview other than a single
        // space. Fasindexes need only be enabled, and all three lists are sorted newest first.
        String key = ((BasedataEdit) evt.getSource()).getKey();
        QFilter qFilter;
        if (getModel().getValue(DATASOURCE) == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择“数据来源”。", "FAFDataServiceEdit_31", "macc-iba-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        switch (key) {
            case ANALYSISMODEL:
                qFilter = ModelBusinessServiceHelper.getAllModelQFilter(null);
                ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
                param.setListFilterParameter(new ListFilterParameter(Collections.singletonList(qFilter), "createtime desc"));
                break;
            case INDEXMODEL:
                qFilter = new QFilter("enable", "=", "1").and("tablenumberview", "!=", " ");
                param = (ListShowParameter) evt.getFormShowParameter();
                param.setListFilterParameter(new ListFilterParameter(Collections.singletonList(qFilter), "createtime desc"));
                break;
            case FASINDEX:
                qFilter = new QFilter("enable", "=", "1");
                param = (ListShowParameter) evt.getFormShowParameter();
                param.setListFilterParameter(new ListFilterParameter(Collections.singletonList(qFilter), "createtime desc"));
                break;
            // A filter row may only offer dimensions that belong to the model, match a field
            // number chosen in entry_field, and are not used by another filter row. Example: with
            // model dimensions org, period and product, fields org and product, and org already
            // used, only product is offered.
            case DIMENSION:
                Long modelId = this.getModelId();
                if (modelId == null) {
                    evt.setCancel(true);
                    return;
                }
                // 1、只展示已选择的字段关联的维度
                List<String> selectFields = this.getModel().getEntryEntity(ENTRY_FIELD).stream()
                        .filter(x -> StringUtils.isNotBlank(x.getString("fieldnumber")))
                        .map(d -> d.getString("fieldnumber"))
                        .collect(Collectors.toList());
                // With no field chosen there is nothing to match dimensions against, so the F7 is
                // cancelled.
                if (selectFields.isEmpty()) {
                    evt.setCancel(true);
                    return;
                }
                // 加载该模型所有维度
                List<Object> pkIds = FAFIndexBusinessHelper.loadAllDimensionIds(modelId);
                // 删除己选择的
                DynamicObjectCollection entries = this.getModel().getEntryEntity(ENTRY_FILTER);
                List<Object> selectIds = entries.stream().map(dynamicObject -> dynamicObject.get(DIMENSION + "_id")).collect(Collectors.toList());
                // selectIds includes the current row's own dimension, so it is not offered again
                // either.
                pkIds.removeAll(selectIds);
                Map<Object, DynamicObject> dimensionMap = BusinessDataServiceHelper.loadFromCache("iba_dimension", new QFilter[]{new QFilter("id", "in", pkIds).and("number", "in", selectFields)});
                // The custom filter restricts the F7 list to the ids that matched. If nothing
                // matched, the in-filter carries no ids.
                evt.getCustomQFilters().add(new QFilter("id", "in", dimensionMap.keySet()));
                break;
            default:
                break;
        }
    }


    //处理下拉框
    public void reBuildComboItem() {
        //排序
        ComboEdit sortComboEdit = this.getControl(SORTFIELD);
        //分组
        ComboEdit groupComboEdit = this.getControl(GROUPFIELD);
        // Rebuilds the sort and group combos with one item per field row, taking the caption from
        // fieldname and the value from fieldnumber. Both combos share the same list. Group rows
        // then take the current datatype of their field, so a type edited in entry_field reaches
        // groupdatatype.
        IDataModel model = this.getModel();

        DynamicObjectCollection fieldEntry = model.getEntryEntity(ENTRY_FIELD);
        if (fieldEntry != null) {
            List<ComboItem> comboItemList = new ArrayList<>(fieldEntry.size());
            for (DynamicObject dyn : fieldEntry) {
                ComboItem comboItem = new ComboItem();
                comboItem.setCaption(new LocaleString(dyn.getString("fieldname")));
                comboItem.setValue(dyn.getString("fieldnumber"));
                comboItemList.add(comboItem);
            }
            sortComboEdit.setComboItems(comboItemList);
            groupComboEdit.setComboItems(comboItemList);
            // Rows without a field number or type are left out of the type map. Group rows whose
            // field is not in the map keep their old type.
            Map<String, String> dataTypeMap = fieldEntry.stream()
                    .filter(x -> StringUtils.isNotBlank(x.getString("fieldnumber"))
                            && x.getString("datatype") != null)
                    .collect(Collectors.toMap(x -> x.getString("fieldnumber"), x -> x.getString("datatype")));
            //分组页签字段类型也应该同步
            DynamicObjectCollection groupEntry = model.getEntryEntity(ENTRY_GROUP);
            if (groupEntry != null) {
                for (DynamicObject dyn : groupEntry) {
                    String fieldNumber = dyn.getString(GROUPFIELD);
                    String dataType = dataTypeMap.get(fieldNumber);
                    if (dataType != null) {
                        dyn.set("groupdatatype", dataType);
                    }

                }
            }
            this.getView().updateView(ENTRY_GROUP);
        }

    }

    /**
     * 获取字段页签之外的页签中用户选择的所有字段的编码列表
     */
    public Map<String, Set<String>> getAllUserFieldNumberSet() {
        // Maps a localized tab caption (group, sort or filter) to the field numbers used on that
        // tab. Tabs with nothing in use are left out, so an empty map means no field is in use.
        // For sources "0" and "2" the filter fields come from the filter grid's posted rows; for
        // "1" they come from the filter rows' dimension numbers.
        String dataSource = this.getModel().getValue(DATASOURCE) == null ? "" : this.getModel().getValue(DATASOURCE).toString();
        Map<String, Set<String>> allUserFieldNumberMap = new HashMap<>(10);
        DynamicObjectCollection groupEntry = this.getModel().getEntryEntity(ENTRY_GROUP);
        DynamicObjectCollection sortEntry = this.getModel().getEntryEntity(ENTRY_SORT);
        Set<String> filterFields = new HashSet<>(0);
        if ("0".equals(dataSource) || "2".equals(dataSource)) {
            FilterGrid filterGrid = this.getView().getControl(FILTERGRIDAP);
            IPageCache pageCache = filterGrid.getView().getService(IPageCache.class);
            // The grid's posted rows are read from the page cache under the grid key plus "_pd".
            // That way conditions typed but not yet saved count as usage too.
            String postDataJson = pageCache.get(filterGrid.getKey() + "_pd");
            List<Map<String, Object>> postData = Collections.emptyList();
            if (StringUtils.isNotBlank(postDataJson)) {
                postData = SerializationUtils.fromJsonStringToList(postDataJson, Map.class);
            }
            filterFields = postData.stream().map(x -> x.get("fieldName")).map(Object::toString).collect(Collectors.toSet());
        } else if ("1".equals(dataSource)) {
            filterFields = this.getModel().getEntryEntity(ENTRY_FILTER).stream()
                    .map(x -> x.getString("dimension.number"))
                    .collect(Collectors.toSet());
        }
        Set<String> groupFields = groupEntry.stream().map(x -> x.getString(GROUPFIELD)).collect(Collectors.toSet());
        Set<String> sortFields = sortEntry.stream().map(x -> x.getString(SORTFIELD)).collect(Collectors.toSet());
        if (!groupFields.isEmpty()) {
            allUserFieldNumberMap.put(ResManager.loadKDString("分组", "FAFDataServiceEdit_41", "macc-iba-formplugin", new Object[0]), groupFields);
        }
        if (!sortFields.isEmpty()) {
            allUserFieldNumberMap.put(ResManager.loadKDString("排序", "FAFDataServiceEdit_42", "macc-iba-formplugin", new Object[0]), sortFields);
        }
        if (!filterFields.isEmpty()) {
            allUserFieldNumberMap.put(ResManager.loadKDString("过滤", "FAFDataServiceEdit_43", "macc-iba-formplugin", new Object[0]), filterFields);
        }
        return allUserFieldNumberMap;
    }


    //构建数据服务查询对象
    public DataServiceQueryDTO buildDataServiceQueryDTO(String operateKey) {
        // Builds the query from the form: source, model id, target entity and system id, chosen
        // fields with display names and changed types, group and aggregate settings, sorts and,
        // for sources "0" and "2", the grid's QFilter. Returns null after a tip when data search
        // runs on an unsaved record or when the filter fails to build.
        DataServiceQueryDTO queryDTO = new DataServiceQueryDTO();
        //如果是数据搜索去查询保存后的数据
        if ("datasearch".equals(operateKey)) {
            Object id = this.getModel().getValue("id");
            if (id == null || ((Long) id).longValue() == 0L) {
                this.getView().showTipNotification(ResManager.loadKDString("请先保存数据服务。", "FAFDataServiceEdit_44", "macc-iba-formplugin", new Object[0]));
                return null;
            }
            queryDTO.setDataServiceId((Long) id);
        }
        queryDTO.setModelOrIndexId(this.getModelId());
        String datasource = this.getModel().getValue(DATASOURCE) == null ? "-1" : this.getModel().getValue(DATASOURCE).toString();
        queryDTO.setDataSource(datasource);
        String entityNumber = "";
        if ("0".equals(datasource)) {
            if (this.getModel().getValue(ANALYSISMODEL) != null) {
                DataSyncModel dataSyncModel = BusinessDynamicObjectFactory.createDataSyncModel(((DynamicObject) this.getModel().getValue(ANALYSISMODEL)).get("id"));
                // Source "0" takes the data sync model's entitynumber here, while initFilterGrid
                // and validateModelTable use its table view number.
                entityNumber = dataSyncModel.getEntitynumber();
                queryDTO.setSystemId(dataSyncModel.getSystemId());
            }
        } else if ("1".equals(datasource)) {
            if (this.getModel().getValue(FASINDEX) != null) {
                long fasIndexId = ((DynamicObject) this.getModel().getValue(FASINDEX)).getLong("id");
                DynamicObject fasIndex = BusinessDataServiceHelper.loadSingleFromCache(fasIndexId, "iba_fasindex");
                // Only a fasindex of category "0" sets an entity and a fas model id, taken from
                // its model's table view. Other categories leave the entity blank and set only the
                // system id.
                if("0".equals(fasIndex.getString("category"))){
                    long modelId = ((DynamicObject) this.getModel().getValue(FASINDEX)).getLong("model.id");
                    DataSyncModel dataSyncModel = BusinessDynamicObjectFactory.createDataSyncModel(modelId);
                    entityNumber = dataSyncModel.getModeldesigner().getTableNumberView();
                    queryDTO.setFasModelId(modelId);
                }
                queryDTO.setSystemId(fasIndex.getLong("system.id"));
            }
        } else if ("2".equals(datasource)) {
            if (this.getModel().getValue(INDEXMODEL) != null) {
                entityNumber = ((DynamicObject) this.getModel().getValue(INDEXMODEL)).getString("tablenumberview");
                queryDTO.setSystemId(((DynamicObject) this.getModel().getValue(INDEXMODEL)).getLong("system.id"));
            }
        }
        queryDTO.setEntityNumber(entityNumber);
        //字段配置
        DynamicObjectCollection fieldEntry = this.getModel().getEntryEntity(ENTRY_FIELD);
        List<String> fieldNumberList = fieldEntry.stream()
                .filter(x -> StringUtils.isNotBlank(x.getString("fieldnumber")))
                .map(x -> x.getString("fieldnumber"))
                .collect(Collectors.toList());
        // Display names prefer displayname and fall back to fieldname.
        Map<String, String> fieldNameMap = fieldEntry.stream()
                .filter(x -> StringUtils.isNotBlank(x.getString("fieldnumber")))
                .collect(Collectors.toMap(x -> x.getString("fieldnumber"), x ->
                        StringUtils.isBlank(x.getString("displayname")) ? x.getString("fieldname") : x.getString("displayname")));
        // Only fields whose datatype differs from originaldatatype enter the type map, so an
        // unchanged field is queried with its own type.
        Map<String, DataServiceTypeEnum> dataServiceTypeEnumMap = fieldEntry.stream()
                .filter(x -> StringUtils.isNotBlank(x.getString("fieldnumber")))
                //有类型修改后才需要进行计算
                .filter(x -> !x.getString("datatype").equals(x.getString("originaldatatype")))
                .collect(Collectors.toMap(x -> x.getString("fieldnumber"), x -> DataServiceTypeEnum.getEnumByCode(x.getString("datatype"))));
        queryDTO.setChangeFieldTypeMap(dataServiceTypeEnumMap);
        queryDTO.setFieldNumberList(fieldNumberList);
        queryDTO.setFieldNameMap(fieldNameMap);
        //分组配置
        DynamicObjectCollection groupEntry = this.getModel().getEntryEntity(ENTRY_GROUP);
        // Effect "0" adds a group-by field, and effect "1" adds an aggregate with its type. Either
        // way the field joins the group and aggregate list, which later decides which entities are
        // involved.
        for (DynamicObject entry : groupEntry) {
            String groupField = entry.getString(GROUPFIELD);
            if (StringUtils.isNotBlank(groupField)) {
                String effect = entry.getString("effect");
                if ("0".equals(effect)) {
                    queryDTO.addGroupByField(groupField);
                } else if ("1".equals(effect)) {
                    queryDTO.addAggregate(groupField, entry.getString("aggregatetype"));
                }
                queryDTO.addGroupAndAggregateFieldList(groupField);
            }
        }

        //排序配置
        DynamicObjectCollection sortEntry = this.getModel().getEntryEntity(ENTRY_SORT);
        // Sort rows are passed in row order, including blank ones, so the primary key stays first.
        for (DynamicObject entry : sortEntry) {
            queryDTO.addSort(entry.getString(SORTFIELD), entry.getString("sort"));
        }

        //过滤条件
        if ("0".equals(datasource) || "2".equals(datasource)) {
            FilterGrid filterGrid = this.getView().getControl(FILTERGRIDAP);
            FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
            FilterCondition filterCondition = filterGridState.getFilterCondition();
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(filterGrid.getEntityNumber());
            FilterBuilder filterBuilder = new FilterBuilder(entityType, filterCondition);
            try {
                filterBuilder.buildFilter(false);
            } catch (Exception e) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("查询条件“过滤”页签语法有误，请修改。%s", "FAFDataServiceEdit_37", "macc-iba-formplugin", new Object[0]), e.getMessage()));
                return null;
            }
            queryDTO.setqFilter(filterBuilder.getQFilter());
        }
        //设置字段所属实体编号集合
        if (queryDTO.getGroupAndAggregateFieldList().isEmpty()) {
            // Entity ids are the prefixes before the first dot, so org.name gives org, and plain
            // fields add nothing. When any group or aggregate field exists, only those fields
            // count, since the grouped result holds only them.
            queryDTO.setFieldEntityIdSet(queryDTO.getFieldNumberList().stream().filter(x -> x.contains(".")).map(x -> x.substring(0, x.indexOf("."))).collect(Collectors.toSet()));
        } else {
            //分组了，字段只能是分组字段和聚合字段
            queryDTO.setFieldEntityIdSet(queryDTO.getGroupAndAggregateFieldList().stream().filter(x -> x.contains(".")).map(x -> x.substring(0, x.indexOf("."))).collect(Collectors.toSet()));

        }

        return queryDTO;
    }


    /**
     * Opens the date range dialog with the stored value. Its result comes back as setdateRange.
     */
    private void doCompareTypeByBetweenAnd(String valueids) {
        FAFDialogDateRangePlugin.openBy(this, valueids, "setdateRange");
    }

    /**
     * Matching variables are offered only when the row's dimension is the org dimension of the
     * chosen fasindex's root. Any other dimension gets a tip instead.
     */
    private void doCompareTypeByMatching(Object pkvalue, String valueids) {
        FAFIndexDynamicObject fobject = FAFIndexDynamicObject.create(Objects.requireNonNull(this.getFasindex()).getPkValue());
        FAFIndex root = fobject.getRoot();
        DynamicObject dimOrg = root.getDimensionOrg();
        if (pkvalue.equals(dimOrg.getPkValue())) {
            FAFDialogMatchVariablePlugin.openBy(this, valueids, "setmatchvariable");
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("暂无支持该类型维度的匹配变量。", "FAFDataServiceEdit_45", "macc-iba-formplugin", new Object[0]));
        }
    }

    /**
     * Returns the chosen fasindex, or null after a tip. The matching path wraps it in
     * requireNonNull.
     */
    private DynamicObject getFasindex() {
        DynamicObject dy = (DynamicObject) this.getModel().getValue(FASINDEX);
        if (dy == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“指标”。", "FAFDataServiceEdit_46", "macc-iba-formplugin", new Object[0]));
            return null;
        }
        return dy;
    }

    /**
     * Picks the value dialog for an IN row by dimension type. Database dimensions open a
     * multi-select list of their source entity, and assistant data opens the assistant data detail
     * list, both with the dimension's filter. Enum dimensions get a combo with the items and the
     * current selection, and OTHER gets a text input. Each dialog reports back under its own
     * action id.
     */
    public void showFilterForm(DynamicObject dimension, String valueids) {
        String dimensiontype = dimension.getString("dimensiontype");
        if (FAFDimensionTypeEnum.DATABASE.eqScene(dimensiontype)) {
            QFilter qFilter = FAFIndexBusinessHelper.getQFilterByDimension(dimension);
            DynamicObject baseData = dimension.getDynamicObject("dimensionsource");
            this.showF7FilterForm((String) baseData.getPkValue(), qFilter, valueids);
        } else if (FAFDimensionTypeEnum.ASSISTANTDATA.eqScene(dimensiontype)) {
            this.showF7FilterForm("bos_assistantdata_detail", FAFIndexBusinessHelper.getQFilterByDimension(dimension), valueids);
        } else if (FAFDimensionTypeEnum.DENUMS.eqScene(dimensiontype)) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("items", FAFDimensionHelper.getValueMapItems(dimension));
            map.put("seleted", valueids);
            FAFInputComboFormPlugin.openBy(this, dimension.getString("name"), map, "setfilterenums");
        } else if (FAFDimensionTypeEnum.OTHER.eqScene(dimensiontype)) {
            FAFInputTextFormPlugin.openBy(this, dimension.getString("name"), "setfiltertext");
        }

    }

    /**
     * Opens the F7 list in multi-select mode with the stored ids preselected and adds the
     * dimension filter when there is one. The result goes to closedCallBack as setfilter.
     */
    private void showF7FilterForm(String baseEntityId, QFilter qFilter, String pkIdsText) {
        ListShowParameter lsp = BaseDataUtil.createF7ShowParameter(baseEntityId, true, pkIdsText);
        if (qFilter != null) {
            lsp.getListFilterParameter().getQFilters().add(qFilter);
        }
        lsp.setCloseCallBack(new CloseCallBack(this, "setfilter"));
        this.getView().showForm(lsp);
    }

    /**
     * Double clicks are ignored; the empty method is only there because CellClickListener requires
     * it.
     */
    @Override
    public void cellDoubleClick(CellClickEvent evt) {

    }

    /**
     * Just before the effect combo of a group row opens, its items are rebuilt for that row. INT
     * and NUMBER fields get both the group and aggregate items as plain items. Other or unknown
     * types get the aggregate item built with a false flag, in line with propertyChanged, where
     * only INT and NUMBER fields keep aggregatetype enabled.
     */
    @Override
    public void cellClick(CellClickEvent evt) {
        String fieldKey = evt.getFieldKey();
        IDataModel model = this.getModel();
        if ("effect".equals(fieldKey)) {
            int rowIndex = evt.getRow();
            ComboEdit comboEdit = this.getControl("effect");
            List<ComboItem> comboItemList = new ArrayList<>(4);
            Object groupDataType = model.getValue("groupdatatype", rowIndex);
            if (groupDataType == null || StringUtils.isEmpty(groupDataType.toString())) {
                comboItemList.add(new ComboItem(new LocaleString(ResManager.loadKDString("分组", "FAFDataServiceEdit_41", "macc-iba-formplugin", new Object[0])), "0"));
                comboItemList.add(new ComboItem(null, new LocaleString(ResManager.loadKDString("聚合", "FAFDataServiceEdit_47", "macc-iba-formplugin", new Object[0])), "1", false));
                comboEdit.setComboItems(comboItemList);
            } else {
                if (DataServiceTypeEnum.INT.getCode().equals(groupDataType.toString()) || DataServiceTypeEnum.NUMBER.getCode().equals(groupDataType.toString())) {
                    comboItemList.add(new ComboItem(new LocaleString(ResManager.loadKDString("分组", "FAFDataServiceEdit_41", "macc-iba-formplugin", new Object[0])), "0"));
                    comboItemList.add(new ComboItem(new LocaleString(ResManager.loadKDString("聚合", "FAFDataServiceEdit_47", "macc-iba-formplugin", new Object[0])), "1"));
                } else {
                    comboItemList.add(new ComboItem(new LocaleString(ResManager.loadKDString("分组", "FAFDataServiceEdit_41", "macc-iba-formplugin", new Object[0])), "0"));
                    comboItemList.add(new ComboItem(null, new LocaleString(ResManager.loadKDString("聚合", "FAFDataServiceEdit_47", "macc-iba-formplugin", new Object[0])), "1", false));
                }
                comboEdit.setComboItems(comboItemList);
            }
        }
    }

}
