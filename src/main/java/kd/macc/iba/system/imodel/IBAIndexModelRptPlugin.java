/*
 * Runs the index model report form. It reacts to the analysis system and index model the user
 * picks, shows only the period controls that match the model's period type (natural period,
 * accounting period or date range), and limits the org, period and filter-grid lookups to the
 * model's dimensions. When the form is opened with the OpenIndexModelEventParam custom parameter,
 * it fills the filter panel from that JSON, rebuilds the filter grid rows and runs the search at
 * once. verifyQuery guards every query and the Qing analysis page. A click on an index value cell
 * opens the iba_data_query report, filtered to the dimension values of the clicked row.
 * changeIndexModel recomputes both the field visibility and the filter grid; afterBindData and the
 * indexmodel change handler both call it.
 */
package kd.macc.iba.system.imodel;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.macc.iba.bservice.helper.ViewHelper;
import kd.macc.iba.faf.bservice.BusinessCRCondition;
import kd.macc.iba.faf.bservice.BusinessDynamicFactory;
import kd.macc.iba.faf.bservice.index.EIndex;
import kd.macc.iba.faf.bservice.index.Index;
import kd.macc.iba.faf.bservice.index.IndexSourceModel;
import kd.macc.iba.faf.designer.enums.FieldLang;
import kd.macc.iba.faf.designer.getv.GetValueModelBusinessDynamic;
import kd.macc.iba.faf.designer.model.IndexModelBusinessDynamic;
import kd.macc.iba.faf.designer.model.ModelBusinessDynamic;
import kd.macc.iba.faf.dto.ChangeDataDTO;
import kd.macc.iba.faf.enums.FAFDimensionTypeEnum;
import kd.macc.iba.faf.enums.ImportSystemSourceTypeEnum;
import kd.macc.iba.faf.fas.enums.FAFComparisonEnum;
import kd.macc.iba.faf.fas.enums.IndexModelPeriodType;
import kd.macc.iba.faf.helper.FAFDataQueryHelper;
import kd.macc.iba.faf.helper.FAFDimensionHelper;
import kd.macc.iba.faf.helper.OrgHelper;
import kd.macc.iba.faf.util.M;
import kd.macc.iba.faf.util.PermissionUtil;
import kd.macc.iba.formplugin.helper.PluginExceptionHelper;
import kd.macc.iba.model.anasystem.Dimension;

/**
 * 指标模型报表插件。
 */
public class IBAIndexModelRptPlugin extends AbstractReportFormPlugin
        implements BeforeFilterF7SelectListener, BeforeF7SelectListener, HyperLinkClickListener {
	/**
	 * Records errors from rebuilding the filter grid and an info line that traces each drill-down
	 * jump.
	 */
	private static final Log logger = LogFactory.getLog(IBAIndexModelRptPlugin.class);
	public static final String FORMID = "iba_indexmodelrpt";



    /**
     * Makes this plugin the listener for the toolbar, the org, period and period2 F7 lookups, the
     * filter grid's F7 lookups and the report list's hyperlinks. Without these registrations the
     * two beforeF7Select overloads and hyperLinkClick would never be called.
     */
    @Override
    public void registerListener(EventObject evt) {
        /** 按钮事件注册 **/
        this.addItemClickListeners(new String[] {"toolbarap"});
        /** 期间F7注册 **/
        BasedataEdit periodF7 = getControl("period");
        periodF7.addBeforeF7SelectListener(this);
        // 业务字段过滤字段
        final FilterGrid filterGrid = getView().getControl("filtergridap");
        // The filter grid raises BeforeFilterF7SelectEvent, so its lookups reach the
        // beforeF7Select overload that takes that event, not the basedata one.
        filterGrid.addBeforeF7SelectListener(this);
        // 超链接注册
        ReportList reportlist = (ReportList) getControl("reportlistap");
        reportlist.addHyperClickListener(this);
        BasedataEdit org = getControl("org");
        org.addBeforeF7SelectListener(this);
        BasedataEdit period2 = getControl("period2");
        period2.addBeforeF7SelectListener(this);
    }
    /**
     * Narrows a filter-grid lookup in two layers. First comes the dimension or index filter from
     * getFieldQFilter. Then, for a field name of the form dimension.subfield, a second filter is
     * chosen by where the dimension's data comes from. For example "dept.name" splits into two
     * parts, so the iba_dimension record numbered "dept" in the current system is loaded. A BCM or
     * EPM dimension is then restricted to its first import mapping's model and dimension, while a
     * NEW dimension combines the permission filter with the dimension's own F7 filter.
     */
    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent evt) {
        // 按字段取得过滤条件
        QFilter qFilter = getFieldQFilter(evt.getFieldName());
        if (qFilter != null) {
            evt.addCustomQFilter(qFilter);
        }
        // 解析维度
        try {
        // split takes a regex, so the dot is escaped. Field names with no dot, or with more than
        // one dot, get no dimension-source filter.
        String[] fieldNameSplit = evt.getFieldName().split("\\.");
        if (fieldNameSplit.length == 2) {
            DynamicObject dimension = BusinessDataServiceHelper.loadSingleFromCache("iba_dimension",
                    new QFilter[] {new QFilter("number", "=", fieldNameSplit[0]),
                            new QFilter("system", "=", this.getModel().getValue("system_id"))});
            if (dimension == null) {
                return;
            }
            QFilter filter = null;
            ImportSystemSourceTypeEnum systemSourceTypeEnum =
                    ImportSystemSourceTypeEnum.getEnumByCode(dimension.getString("systemsource"));
            switch (systemSourceTypeEnum) {
                case BCM:
                case EPM:
                    /** 查询该系统下的导入模型和导入维度的对应设置列表 **/
                    DynamicObjectCollection dimensionMappings =
                            FAFDimensionHelper.queryDimensionMappingByDimensionIds(
                                    M.objectArraylist(dimension.getLong("id")), systemSourceTypeEnum);
                    // When a dimension has several import mappings, only the first one decides the
                    // model and dimension filter.
                    if (!CollectionUtils.isEmpty(dimensionMappings)) {
                        filter = new QFilter("model.id", "=", dimensionMappings.get(0).getLong("immodel"))
                                .and(new QFilter("dimension", "=",
                                        dimensionMappings.get(0).getLong("imdimension")));
                    }
                    break;
                case NEW:
                    filter = PermissionUtil.executeF7Filter(new Dimension(dimension))
                            .and(FAFDataQueryHelper.getDimensionF7SelectQFilter(dimension));
                    break;
                default:
                    break;
            }
            evt.getCustomQFilters().add(filter);
        }
        } catch (Exception e) {
            // A failure here is shown as a tip instead of being thrown, and the lookup still opens
            // with whatever filters were added before the failure.
            PluginExceptionHelper.showExceptionTip(e, getView());
        }
    }
    /**
     * 组织、期间字段的F7过滤。
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String propertyName = event.getProperty().getName();
        Object modelVal = this.getModel().getValue("indexmodel");
        if ("org".equals(propertyName) || "period".equals(propertyName) || "period2".equals(propertyName)) {
            if (!(modelVal instanceof DynamicObject)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先选择“分析模型”。", "IBAIndexModelRptPlugin_0", "macc-iba-formplugin"));
                event.setCancel(true);
                return;
            }
            long indexModelId = ((DynamicObject)modelVal).getLong("id");
            IndexModelBusinessDynamic indexModelDyn = IndexModelBusinessDynamic.create(indexModelId);
            if ("org".equals(propertyName)) {
                // 组织维度。
                kd.macc.iba.faf.bservice.system.Dimension orgField = indexModelDyn.getOrgField();
                // Loads the iba_dimension record whose ID is the model's org field, so the
                // permission and F7 filters are built from the real dimension record.
                DynamicObject dimension = BusinessDataServiceHelper.loadSingleFromCache(orgField.getID(), "iba_dimension");

                QFilter filter = PermissionUtil.executeF7Filter(new Dimension(dimension))
                        .and(FAFDataQueryHelper.getDimensionF7SelectQFilter(dimension));
                event.getCustomQFilters().add(filter);
            } else {
                // 时间维度。
                // 自然期间。
                if ("period".equals(propertyName)) {
                    IndexModelBusinessDynamic dynamic =
                            IndexModelBusinessDynamic.create(((DynamicObject)modelVal).getPkValue());
                    // Only the natural period field also gets the model's period type filter;
                    // period2 relies on the dimension filters alone.
                    event.addCustomQFilter(dynamic.getPeriodTypeFilter());
                }
                kd.macc.iba.faf.bservice.system.Dimension periodField = indexModelDyn.getPeriodField();
                DynamicObject dimension =
                        BusinessDataServiceHelper.loadSingleFromCache(periodField.getID(), "iba_dimension");
                QFilter filter = PermissionUtil.executeF7Filter(new Dimension(dimension))
                        .and(FAFDataQueryHelper.getDimensionF7SelectQFilter(dimension));
                event.getCustomQFilters().add(filter);
            }
        }
    }

    /**创建新数据后加载打开表单参数数据*/
    @Override
    public void  afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getView().setVisible(false, "period", "period2", "daterange", "org");
        this.initByFormShowParameter();
    }
    /**
     * When the form is opened with OpenIndexModelEventParam, copies the system, model, org and
     * either a period or a date range into the filter model, then searches. periodFieldNumber
     * names which period field receives periodId. When periodId is absent, startDate and endDate
     * fill the date range instead.
     */
    private void initByFormShowParameter() {
        IReportView view = this.getView();
        IDataModel model = this.getModel();
        JSONObject param = (JSONObject)view.getFormShowParameter().getCustomParam("OpenIndexModelEventParam");
        // A normal opening carries no parameter, so the filter fields stay empty for the user to
        // fill.
        if (param == null) {
            // 无传入数据。
            return;
        }
        // The system is set before the index model, because the system branch of propertyChanged
        // clears indexmodel.
        model.setValue("system",param.getLong("analysisSystemId"));
        model.setValue("indexmodel", param.getLong("indexModelId"));
        // The single org ID goes into a list so that it passes through the same permission
        // intersection as a multi-org value. If the user may not see that org, the result is an
        // empty array.
        List<Long> orgIds = kd.macc.iba.faf.util.CollectionUtils
                .convertIntegerToLong(Collections.singletonList(param.getLong("orgId")));
        model.setValue("org", getPermOrgOfUser(orgIds));
        view.setVisible(true, "org");
        Long periodId = param.getLong("periodId");
        if (periodId != null) {
            // 自然期间、核算期间
            String periodField = param.getString("periodFieldNumber");
            // The period value is set as a one-element array, and only the field named by the
            // parameter is made visible.
            model.setValue(periodField, new Object[] {periodId});
            view.setVisible(true, periodField);
        } else {
            model.setValue("startdate", param.getDate("startDate"));
            model.setValue("enddate", param.getDate("endDate"));
            view.setVisible(true, "daterange");
        }
        this.doSearch();
    }
    /**
     * Returns the given org IDs that the user may see for this form's entity and app. For example,
     * IDs [1, 2, 3] with permitted orgs {2, 3, 5} give [2, 3]. Full org permission returns the
     * input unchanged, and an empty or null list returns null.
     */
    private Object[] getPermOrgOfUser(List<Long> orgIds) {
        if (CollectionUtils.isEmpty(orgIds)) {
            return null;
        }
        // 获取有权限的组织。
        OrgHelper.PermOrgResult permOrgResult =
                OrgHelper.getPermOrgSet(this.getModel().getDataEntityType().getName(),
                        this.getView().getFormShowParameter().getAppId());
        if (permOrgResult.hasAllOrgPerm()) {
            return orgIds.toArray();
        } else {
            Set<Long> permOrgSet = permOrgResult.getPermOrgs();
            return orgIds.stream().filter(permOrgSet::contains).toArray();
        }
    }
    /**
     * Triggers the search of the report filter panel, which passes through verifyQuery before any
     * data is loaded.
     */
    private void doSearch() {
        ReportFilter reportFilter = this.getView().getControl("reportfilterap");
        reportFilter.search();
    }
    /**
     * 给指标列设置超链接。
     */
    @Override
    public void afterCreateColumn(CreateColumnEvent event) {
        super.afterCreateColumn(event);
        for (AbstractReportColumn column : event.getColumns()) {
            ReportColumn reportColumn = (ReportColumn)column;
            String fieldKey = reportColumn.getFieldKey();
            if (FieldLang.index_value.name().equals(fieldKey)) {
                reportColumn.setHyperlink(true);
            }
        }
    }
    /**
     * 初始化和切换界面数据加载公共
     */
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        try {
            this.changeIndexModel();
            JSONObject param =
                    (JSONObject)this.getView().getFormShowParameter().getCustomParam("OpenIndexModelEventParam");
            if (param != null) {
                // Runs after changeIndexModel so the rows are written into a grid already set up
                // for the model's table. Any condition that initFilterGrid applied is cleared here
                // and replaced.
                this.buildCommonFilter(param.getString("originFilterString"));
                this.doSearch();
            }
        } catch (Exception ex) {
           ViewHelper.showNotification(this.getView(), "", ex);
        }
    }
    /**
     * Replaces the grid's rows with copies of the rows in a serialized FilterCondition; null or
     * empty JSON leaves the grid with no rows. Errors are only logged, so bad JSON never stops the
     * form from opening.
     */
    private void buildCommonFilter(String originFilterJson) {
        try {
            final FilterGrid filterGrid = getControl("filtergridap");
            FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
            List<SimpleFilterRow> filterRow = filterCondition.getFilterRow();
            filterRow.clear();
            if (StringUtils.isNotEmpty(originFilterJson)) {
                FilterCondition originFilterCondition =
                        SerializationUtils.fromJsonString(originFilterJson, FilterCondition.class);
                List<SimpleFilterRow> originFilterRow = originFilterCondition.getFilterRow();
                if (originFilterRow != null && !originFilterRow.isEmpty()) {
                    for (SimpleFilterRow simpleFilterRow : originFilterRow) {
                        // Each row is rebuilt property by property. Only the logic, field, compare
                        // type and its description, entity and brackets are carried over, plus the
                        // values when there are any.
                        SimpleFilterRow newCopyValueFilter = new SimpleFilterRow();
                        List<FilterValue> filterValueList = simpleFilterRow.getValue();
                        if (filterValueList != null && !filterValueList.isEmpty()) {
                            // 清空value的id。
                            for (FilterValue filterValue : filterValueList) {
                                // The value objects of the parsed row are reused with their id set
                                // to null before being attached to the new row.
                                filterValue.setId(null);
                            }
                            newCopyValueFilter.setValue(filterValueList);
                        }
                        newCopyValueFilter.setLogic(simpleFilterRow.getLogic());
                        newCopyValueFilter.setFieldName(simpleFilterRow.getFieldName());
                        newCopyValueFilter.setCompareType(simpleFilterRow.getCompareType());
                        newCopyValueFilter.setCompareTypeDesc(simpleFilterRow.getCompareTypeDesc());
                        newCopyValueFilter.setEntityNumber(simpleFilterRow.getEntityNumber());
                        newCopyValueFilter.setLeftBracket(simpleFilterRow.getLeftBracket());
                        newCopyValueFilter.setRightBracket(simpleFilterRow.getRightBracket());
                        filterRow.add(newCopyValueFilter);
                    }
                }
            }
            // Writes the edited condition back to the grid; the cleared and re-added rows take
            // effect through this call.
            filterGrid.SetValue(filterCondition);
        } catch (Exception e) {
            logger.error("FAFIndexModelRptPlugin build common filter error", e);
        }
    }

    /**
     * Changing the system clears indexmodel, which brings control back here through the indexmodel
     * branch. Changing indexmodel drops the header filters from the query parameter and clears the
     * period and date values. Then, if the model was cleared, every period control is hidden and
     * the grid is emptied; otherwise the form is set up for the new model.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        try {
        String key = e.getProperty().getName();
        ChangeDataDTO changeDataDTO = new ChangeDataDTO(e);
        switch (key) {
        case "system":
            this.getModel().setValue("indexmodel", null);
            break;
        case "indexmodel":
            try {
                ReportQueryParam queryParam = this.getQueryParam();
                // Column header filters from the previous model are removed, and the changed
                // parameter is stored in the report-query-param distributed cache under a key made
                // of that name plus this page's ID.
                queryParam.getFilter().getTableHeadFilterItems().clear();
                CacheFactory.getCommonCacheFactory()
                        .getDistributeSessionlessCache("report-query-param",
                                new DistributeCacheHAPolicy(true, true))
                        .put("report-query-param" + this.getPageCache().getPageId(),
                                SerializationUtils.serializeToBase64(queryParam));
            } catch (Exception ex) {
                // A failure while caching is only logged, so the period reset and the model switch
                // below still happen.
                LogFactory.getLog(IBAIndexModelRptPlugin.class).error("iba.exception", ex);
            }
            // The period and date values belong to the old model's period dimension, so they are
            // cleared on every model change.
            this.getModel().setValue("period", null);
            this.getModel().setValue("period2", null);
            this.getModel().setValue("startdate", null);
            this.getModel().setValue("enddate", null);
            if (changeDataDTO.getNewValue() == null) {
                this.getView().setVisible(false, "period", "period2", "daterange", "org");
                this.clearFilterGrid();
            } else {
                this.changeIndexModel();
            }
            break;
        }
        } catch (Exception ex) {
            ViewHelper.showNotification(this.getView(), "", ex);
        }
    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // The Qing page opens only after the qinganalysis operation has finished successfully.
        if ("qinganalysis".equals(args.getOperateKey()) && args.getOperationResult().isSuccess()) {
            openQingPage();
        }
    }

    /**后端执行报表查询逻辑之前，返回false阻止后端数据加载
     ** */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        try {
            String valid = validNull(queryParam.getFilter(), "system", "indexmodel");
            if (valid != null) {
                this.getView().showTipNotification(valid);
                return false;
            }
            if (isDataService()) {
                ReportShowParameter fsp = (ReportShowParameter) getView().getFormShowParameter();
                ReportQueryParam reportQueryParam = fsp.getReportQueryParam();
                List<QFilter> customFilter = reportQueryParam.getCustomFilter();
                // 从数据服务查看
                queryParam.getCustomFilter().addAll(customFilter);
                queryParam.getCustomParam().put("from_linkquery_dataservice", "true");
                return super.verifyQuery(queryParam);
            }
            valid = validPeriodNull(queryParam.getFilter());
            if (valid == null) {
                return true;
            } else {
                this.getView().showTipNotification(valid);
                return false;
            }
        } catch (Exception ex) {
           ViewHelper.showNotification(this.getView(), "", ex);
            return false;
        }
    }
    /**
     * Every column becomes filterable. Names containing dots have all dots turned into
     * underscores, so "index_pk.id" becomes "index_pk_id".
     */
    @Override
    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
        super.setSortAndFilter(allColumns);
        for (SortAndFilterEvent column : allColumns) {
            if (column.getColumnName().contains(".")) {
                column.setColumnName(column.getColumnName().replaceAll("\\.", "_"));
            }
            column.setFilter(true);
        }
    }
    /**
     * 金额数据格式化
     */
    public void packageData(PackageDataEvent e) {
        if (ReportColumn.class.isAssignableFrom(e.getSource().getClass())) {
            String fieldType = ((ReportColumn)e.getSource()).getFieldType();
            String key = ((ReportColumn)e.getSource()).getFieldKey();
            Object value = e.getRowData().get(key);
            if ("decimal".equals(fieldType) || value instanceof BigDecimal) {
                BigDecimal bigDecimalVal = (BigDecimal)value;
                if (value == null || BigDecimal.ZERO.compareTo(bigDecimalVal) == 0) {
                    e.setFormatValue("#DIV/0!");
                }
                // Because of the short-circuit ||, isSupportHyperLink builds the index object only
                // for rows whose value type is the C_00 code.
                if (!FAFComparisonEnum.C_00.getCode().equals(e.getRowData().getString("index_valuetype"))
                    || !isSupportHyperLink(e.getRowData().getLong("index_pk.id"))) {
                    // 不支持下钻的数据，添加到无链接的集合，不显示链接。
                    e.getNoLinkKey().add(key);
                }
            }
        }
    }

    /**
     * Returns true only for an EIndex that has no non-empty merge condition expression and whose
     * source model has model type "0". A missing model also gives false.
     */
    private boolean isSupportHyperLink(Long fasIndexId) {
        kd.macc.iba.faf.bservice.index.Index index = BusinessDynamicFactory.createIndex(fasIndexId);
        if (!(index instanceof EIndex)) {
            // 仅EIndex指标支持下钻。
            return false;
        }
        // 存在合并条件表达式时不显示下钻连接。
        EIndex eIndex = (EIndex)index;
        BusinessCRCondition condition = eIndex.getCRCondition();
        if (condition != null && StringUtils.isNotEmpty(condition.getExpression())) {
            return false;
        }
        IndexSourceModel model = eIndex.getModel();
        return model != null && "0".equals(model.getModelType());
    }

    /**
     * Chooses which filter fields must be filled from the model's period type: BD_PERIOD needs
     * period, PA_PERIOD needs period2, and DATE needs both startdate and enddate. Any other type,
     * or no model, returns null and passes.
     */
    private String validPeriodNull(FilterInfo filter) {
        Object indexmodel = filter.getValue("indexmodel");
        if (indexmodel instanceof DynamicObject) {
            IndexModelBusinessDynamic dynamic =
                    IndexModelBusinessDynamic.create(((DynamicObject)indexmodel).getPkValue());
            IndexModelPeriodType periodType = dynamic.getPeriodField().getPeriodType();
            if (IndexModelPeriodType.BD_PERIOD.eq(periodType)) {
                return validNull(filter, "period");
            } else if (IndexModelPeriodType.PA_PERIOD.eq(periodType)) {
                return validNull(filter, "period2");
            } else if (IndexModelPeriodType.DATE.eq(periodType)) {
                return validNull(filter, "startdate", "enddate");
            }
        }
        return null;
    }
    /**
     * Collects the display names of blank filter values, each wrapped in Chinese quotes, and joins
     * them with "、" into the localized "please fill" message. For example, blank startdate and
     * enddate give one message naming both. Returns null when every field is filled.
     */
    private String validNull(FilterInfo filter, String... propNames) {
        List<String> nullProperty = new ArrayList<>();
        for (String propName : propNames) {
            if (StringUtils.isBlank(filter.getValue(propName))) {
                IDataEntityProperty property = this.getModel().getProperty(propName);
                nullProperty.add(String.format("“%s”", property.getDisplayName().toString()));
            }
        }
        if (!nullProperty.isEmpty()) {
            String join = String.join("、", nullProperty);
            return String.format(ResManager.loadKDString("请按要求填写%s。", "IBAIndexModelRptPlugin_1", "macc-iba-formplugin"),
                    join);
        }
        return null;
    }
    /**
     * Shows org plus exactly one period control for the model's period type, then shows the filter
     * grid and sets it up for the model's table. With no model, the grid is cleared instead. In
     * both cases the report filter panel is refreshed so the changes appear.
     */
    private void changeIndexModel() {
        Object indexmodel = this.getModel().getValue("indexmodel");
        if (indexmodel instanceof DynamicObject) {
            IndexModelBusinessDynamic dynamic =
                    IndexModelBusinessDynamic.create(((DynamicObject)indexmodel).getPkValue());
            IndexModelPeriodType periodType = dynamic.getPeriodField().getPeriodType();
            if (IndexModelPeriodType.BD_PERIOD.eq(periodType)) {
                this.getView().setVisible(false, "period2", "daterange");
                this.getView().setVisible(true, "period", "org");
            } else if (IndexModelPeriodType.PA_PERIOD.eq(periodType)) {
                this.getView().setVisible(false, "period", "daterange");
                this.getView().setVisible(true, "period2", "org");
            } else if (IndexModelPeriodType.DATE.eq(periodType)) {
                this.getView().setVisible(false, "period", "period2");
                this.getView().setVisible(true, "daterange", "org");
            }
            this.getView().setVisible(true, "filtergridap");
            if (isDataService()) {
                // In data-service mode the filters arrive through verifyQuery. So every filter
                // field is locked, and the period controls lose their mandatory flag, which would
                // otherwise demand values the user cannot enter.
                this.getView().setEnable(false, "system", "indexmodel", "period", "period2", "daterange", "org", "filtergridap");
                ((FieldEdit) getControl("period")).setMustInput(false);
                ((FieldEdit) getControl("period2")).setMustInput(false);
                ((FieldEdit) getControl("daterange")).setMustInput(false);
            }
            this.initFilterGrid(dynamic);
        } else {
            this.clearFilterGrid();
        }
        this.getView().updateView("reportfilterap");
    }
    /**
     * Resets the grid's entity, columns and condition, refreshes it, then hides it, so no stale
     * columns from a previous model remain.
     */
    private void clearFilterGrid() {
        FilterGrid filterGrid = this.getControl("filtergridap");
        filterGrid.setEntityNumber(null);
        filterGrid.setFilterColumns(new ArrayList<>(0));
        filterGrid.SetValue(new FilterCondition());
        this.getView().updateView("filtergridap");
        this.getView().setVisible(false, "filtergridap");
    }
    /**
     * Offers as filter columns only those fields of the model's result table whose top-level key
     * is a dimension number or index_pk or index_valuetype. The org and period dimensions are left
     * out because they have their own fields. For example, "dept.name" is kept when dept is such a
     * dimension, and "index_pk.number" is kept through index_pk.
     */
    private void initFilterGrid(IndexModelBusinessDynamic dynamic) {
        List<kd.macc.iba.faf.bservice.system.Dimension> dimensions = dynamic.getDimensions();
        // The extra capacity leaves room for the two fixed keys added after the loop.
        final Set<String> filterFieldKeys = new HashSet<>(dimensions.size() + 3);
        for (kd.macc.iba.faf.bservice.system.Dimension dimension : dimensions) {
            if (Objects.equals(dynamic.getOrgField().getID(), dimension.getID())
                    || Objects.equals(dynamic.getPeriodField().getID(), dimension.getID())) {
                continue;
            }
            filterFieldKeys.add(dimension.getNumber());
        }
        filterFieldKeys.add(FieldLang.index_pk.name()); // 指标
        filterFieldKeys.add(FieldLang.index_valuetype.name()); // 数据类型
        FilterGrid filterGrid = getControl("filtergridap");
        filterGrid.setEntityNumber(dynamic.getTableNumber());
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(dynamic.getTableNumber());
        List<Map<String, Object>> filterColumns = new EntityTypeUtil().getFilterColumns(entityType);
        List<Map<String, Object>> collect = filterColumns.stream().filter(new Predicate<Map<String, Object>>() {
            @Override
            public boolean test(Map<String, Object> map) {
                String fieldName = (String)map.get("fieldName");
                int charIndex = fieldName.indexOf('.');
                // Only the part before the first dot is matched, so every subfield of a basedata
                // field follows its parent key.
                String key = charIndex > -1 ? fieldName.substring(0, charIndex) : fieldName;
                return filterFieldKeys.contains(key);
            }
        }).collect(Collectors.toList());
        filterGrid.setFilterColumns(collect);
        // 从数据服务带回过滤条件。
        String dataServiceJson = (String)this.getView().getFormShowParameter().getCustomParam("dataservice_filterConditionJson");
        if (StringUtils.isNotBlank(dataServiceJson)) {
            FilterCondition condition = SerializationUtils.fromJsonString(dataServiceJson, FilterCondition.class);
            filterGrid.SetValue(condition);
        }
        this.getView().updateView("filtergridap");
    }

    /**
     * 取得过滤字段F7的过滤条件。
     * 
     * @param fieldName 字段标识。
     * @return 过滤条件。
     */
    public QFilter getFieldQFilter(String fieldName) {
        try {
            String dimensionNumber = fieldName.substring(0, fieldName.indexOf("."));
            IndexModelBusinessDynamic modelDynamic = getModelDynamic();
            if (modelDynamic == null) {
                return null;
            }
            kd.macc.iba.faf.bservice.system.Dimension dimension = modelDynamic.getDimension(dimensionNumber);
            if (dimension != null) {
                // 取得维度对象限制数据。
                return dimension.getOriginQFilter(true);
            }
            // 非维度字段按模型的指标过滤。
            return new QFilter("id", "in", modelDynamic.getIndexPkIds());
        } catch (Exception ex) {
            this.getView().showTipNotification(ex.getMessage());
            return null;
        }
    }
    /**
     * Builds the model helper from the selected indexmodel, or returns null when none is selected,
     * which callers treat as "no filter".
     */
    private IndexModelBusinessDynamic getModelDynamic() {
        Object indexmodel = this.getModel().getValue("indexmodel");
        if (indexmodel instanceof DynamicObject) {
            return IndexModelBusinessDynamic.create(((DynamicObject)indexmodel).getPkValue());
        }
        return null;
    }
    /**
     * Runs verifyQuery again on the current query parameter, including any data-service additions,
     * and stops when it fails. Otherwise it passes the parameter Base64-serialized to
     * iba_indexmodelrptqing in a new main tab.
     */
    private void openQingPage() {
        ReportQueryParam queryParam = this.getQueryParam();
        if (!verifyQuery(queryParam)) {
            return;
        }
        FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        fsp.setFormId("iba_indexmodelrptqing");
        fsp.setCustomParam("queryParam", SerializationUtils.serializeToBase64(queryParam));
        this.getView().showForm(fsp);
    }


    /**
     * Only clicks on index_value of an EIndex row drill down. The target iba_data_query report
     * opens as a link query in a new tab, with the index's analysis system and source model as
     * filter items and a QFilter built from the clicked row.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        String fieldName = e.getFieldName();
        if (!FieldLang.index_value.name().equals(fieldName)) {
            return;
        }
        Index index = BusinessDynamicFactory.createIndex(e.getRowData().getLong("index_pk.id"));
        if (!(index instanceof EIndex)) {
            // 仅EIndex指标支持下钻。
            return;
        }
        EIndex eIndex = (EIndex)index;
        // The row's id is the primary key of the record in the model's result table; buildQFilter
        // reloads that record to read its dimension values.
        QFilter qFilter = buildQFilter(eIndex, e.getRowData().get("id"));

        DynamicObject system = eIndex.getDynamic().getDynamicObject("system");

        IndexSourceModel model = eIndex.getModel();
        String modelName = null;
        // The source model is one of these two types; its name is used only in the log line.
        if (model instanceof ModelBusinessDynamic) {
            modelName = ((ModelBusinessDynamic)model).getName();
        } else {
            modelName = ((GetValueModelBusinessDynamic)model).getName();
        }

        ReportQueryParam param = new ReportQueryParam();
        param.getCustomParam().put("from_linkquery", "true");
        param.getFilter().addFilterItem("anasystem", system.getPkValue());
        param.getFilter().addFilterItem("anamodel", model.getPkValue());
        param.getCustomFilter().add(qFilter);
        logger.info(
            "macc-iba，指标【{}】指标模型跳转数据汇总，\n分析体系：{}，\n分析模型：{}，\n过滤条件：{}",
            eIndex.getName(),
            system.getString("name"),
            modelName,
            qFilter);

        ReportShowParameter rsp = new ReportShowParameter();
        rsp.setFormId("iba_data_query");
        rsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        rsp.setLinkQuery(true);
        rsp.setQueryParam(param);
        this.getView().showForm(rsp);
    }
    /**
     * Starts from the merge condition's QFilter, or from the always-true 1 = 1 when there is none.
     * It then reloads the clicked result row from the model table and ANDs one condition per model
     * dimension. A date dimension becomes that whole day in the system time zone. For example, a
     * value at 15:30 gives a range from 00:00 to the last instant of the same day. With no
     * dimensions, or no row found, only the base filter is returned.
     */
    private QFilter buildQFilter(EIndex eIndex, Object indexModelValueId) {
        //配置根据合并条件构建过滤条件
        QFilter baseFilter = Optional.ofNullable(eIndex.getCRCondition().getConditionQFilter()).orElseGet(() -> new QFilter("1", "=", 1));

        IndexModelBusinessDynamic indexModelBusinessDynamic = IndexModelBusinessDynamic.create(this.getModel().getValue("indexmodel_id"));
        DynamicObject indexModel = BusinessDataServiceHelper.loadSingleFromCache(indexModelValueId, indexModelBusinessDynamic.getTableNumber());

        List<kd.macc.iba.faf.bservice.system.Dimension> dimensions = indexModelBusinessDynamic.getDimensions();
        if(CollectionUtils.isEmpty(dimensions) || indexModel == null) {
            return baseFilter;
        }

        for(kd.macc.iba.faf.bservice.system.Dimension dimension : dimensions) {
            FAFDimensionTypeEnum type = dimension.getDimensiontype();
            if(FAFDimensionTypeEnum.DATE.eqScene(type)) {
                // 日期维度：按当天的起止时间过滤
                Date date = indexModel.getDate(dimension.getNumber());
                if(date != null) {
                    LocalDate localDate = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                    Date start = Date.from(localDate.atStartOfDay(ZoneId.systemDefault()).toInstant());
                    // LocalTime.MAX is 23:59:59.999999999, and Date keeps only milliseconds, so
                    // the end bound falls at 23:59:59.999.
                    Date end = Date.from(localDate.atTime(LocalTime.MAX).atZone(ZoneId.systemDefault()).toInstant());
                    baseFilter.and(dimension.getNumber(), ">=", start);
                    baseFilter.and(dimension.getNumber(), "<=", end);
                }
            }else {
                // 非日期维度：按维度值过滤，无值时取默认值
                Object value = extractDimensionValue(indexModel, dimension);
                // When the row has no value for a dimension, its default value is used, so every
                // non-date dimension still adds an equality condition.
                baseFilter.and(dimension.getNumber(), "=", value != null ? value : dimension.getFieldDefaultValue());
            }
        }
        return baseFilter;
    }
    /**
     * Basedata-type dimensions are stored as referenced objects, so their primary key is returned,
     * or null if unset; other types return the raw field value.
     */
    private Object extractDimensionValue(DynamicObject indexModel, kd.macc.iba.faf.bservice.system.Dimension dimension) {
        String number = dimension.getNumber();
        FAFDimensionTypeEnum type = dimension.getDimensiontype();

        if(type.isDataBaseType()) {
            DynamicObject dimValue = indexModel.getDynamicObject(number);
            return dimValue != null ? dimValue.getPkValue() : null;
        }else {
            return indexModel.get(number);
        }
    }

    /** 判断界面是否是从数据服务预览打开*/
    private boolean isDataService() {
        return "iba_dataservicepreview".equals(this.getView().getParentView().getEntityId());
    }

}
