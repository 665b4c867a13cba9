/*
 * Drives the value tree analysis report form, where the selected value tree scheme decides
 * everything else. The scheme's index model id, read by getIndexModelId, picks which period
 * control is shown and which dimension columns the filter grid offers. Choosing a scheme clears
 * the period and date values, then re-runs setQueryControlVisible, which rebuilds the filter grid
 * from the model's data table. The pickers for org, period, paperiod and filter grid values are
 * narrowed by permission and dimension filters taken from the same model. Events from the custom
 * control go to IndexTreeSchema.
 */
package kd.macc.iba.formplugin.valuetree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.macc.iba.data.ModelBusinessDynamic;
import kd.macc.iba.data.indexmodel.IMDimension;
import kd.macc.iba.data.indexmodel.IndexModelDimension;
import kd.macc.iba.faf.enums.DimensionNecessityEnum;
import kd.macc.iba.faf.enums.DimensionTypeEnum;
import kd.macc.iba.faf.bservice.system.Dimension;
import kd.macc.iba.faf.designer.model.IndexModelBusinessDynamic;
import kd.macc.iba.faf.enums.ImportSystemSourceTypeEnum;
import kd.macc.iba.faf.helper.FAFDataQueryHelper;
import kd.macc.iba.faf.helper.FAFDimensionHelper;
import kd.macc.iba.faf.util.M;
import kd.macc.iba.faf.util.PermissionUtil;
import kd.macc.iba.formplugin.helper.PluginExceptionHelper;
import kd.macc.iba.formplugin.valuetree.helper.IndexTreeSchema;
import kd.macc.iba.helper.ModelTableHelper;

/**
 * @Description: 价值树分析
 */
public class IBAValueTreeAnalysisPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener, BeforeFilterF7SelectListener {
    /**
     * Used only by customEvent, which logs the stack trace at info level before rethrowing.
     */
    private static final Log logger = LogFactory.getLog(IBAValueTreeAnalysisPlugin.class);
    /**
     * Key of the filter grid control; initFilterGrid, clearFilterGrid and setQueryControlVisible
     * all reset or toggle it through this key.
     */
    private static final String KEY_FILTERGRID = "filtergridap";

    /**
     * Custom control key handed to IndexTreeSchema.build on every custom event.
     */
    public static final String CUSTOM_CONTROL = "customcontrolap";

    /**
     * The same instance listens on the three basedata fields and the filter grid, which is why the
     * class implements both F7 listener interfaces and has two beforeF7Select overloads.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit org = this.getView().getControl("org");
        org.addBeforeF7SelectListener(this);

        BasedataEdit period = this.getView().getControl("period");
        period.addBeforeF7SelectListener(this);

        BasedataEdit paPeriod = this.getView().getControl("paperiod");
        paPeriod.addBeforeF7SelectListener(this);

        FilterGrid filterGrid = this.getView().getControl(KEY_FILTERGRID);
        filterGrid.addBeforeF7SelectListener(this);
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        try {
            //初始化视图自定义控件 IndexTreeSchema对象并执行其动作事件
            IndexTreeSchema indexTreeSchema = IndexTreeSchema.build(this.getView(), CUSTOM_CONTROL);
            indexTreeSchema.executeActionEvent(e.getEventArgs());
        } catch (Exception exception) {
            logger.info("[MACC-IBA-IBAValueTreeAnalysisPlugin: customEvent]:" + Arrays.toString(exception.getStackTrace()));
            throw new KDBizException(exception.getMessage());
        }
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        try {
            // The cast requires the caller to pass the scheme id as a Long; a null or 0 id leaves
            // the scheme field unset.
            Long valueTreeSchema = (Long) this.getView().getFormShowParameter().getCustomParam("valuetreeschema");
            if (valueTreeSchema != null && !valueTreeSchema.equals(0L)) {
                this.getModel().setValue("valuetreeschema", valueTreeSchema);
            }
            // Runs even when no scheme was passed, in which case getIndexModelId returns 0 and the
            // grid is emptied.
            initFilterGrid();
        } catch (Exception e) {
            PluginExceptionHelper.showExceptionTip(e, this.getView());
        }
    }

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        try {
            //设置查询条件控件显隐
            setQueryControlVisible();
        } catch (Exception e) {
            PluginExceptionHelper.showExceptionTip(e, this.getView());
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // The field key selects which filter to add below; any other key gets no extra filter.
        String fieldKey = evt.getProperty().getName();
        try {
            // 如果没有选择价值树方案，则不可选择
            Object valueTreeSchema = this.getModel().getValue("valuetreeschema");
            // The scheme check guards only the three basedata fields.
            if (valueTreeSchema == null && ("period".equals(fieldKey) || "org".equals(fieldKey) || "paperiod".equals(fieldKey))) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择价值树方案。", "IBAValueTreeAnalysisPlugin_2", "macc-iba-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // A result of 0 covers both an empty scheme and a scheme whose index model id is 0.
            long indexModelId = this.getIndexModelId();
            if (indexModelId == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("价值树方案对应的指标模型不存在。", "FAFDataQueryReviewFormPlugin_2", "macc-faf-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // Both branches below load the model's dimension from cache and AND the user's
            // permission filter with the dimension selection filter, so the picker lists only
            // values that pass both.
            IndexModelBusinessDynamic indexModelDyn = IndexModelBusinessDynamic.create(indexModelId);
            // 设置维度权限过滤
            if ("org".equals(fieldKey)) {
                Dimension orgField = indexModelDyn.getOrgField();
                DynamicObject dimension = BusinessDataServiceHelper.loadSingleFromCache(orgField.getID(), "iba_dimension");
                QFilter filter = PermissionUtil.executeF7Filter(new kd.macc.iba.model.anasystem.Dimension(dimension)).and(FAFDataQueryHelper.getDimensionF7SelectQFilter(dimension));
                evt.getCustomQFilters().add(filter);
            } else if ("period".equals(fieldKey) || "paperiod".equals(fieldKey)) {
                Dimension periodField = indexModelDyn.getPeriodField();
                DynamicObject dimension = BusinessDataServiceHelper.loadSingleFromCache(periodField.getID(), "iba_dimension");
                QFilter filter = PermissionUtil.executeF7Filter(new kd.macc.iba.model.anasystem.Dimension(dimension)).and(FAFDataQueryHelper.getDimensionF7SelectQFilter(dimension));
                evt.getCustomQFilters().add(filter);
            }
        } catch (Exception e) {
            // On failure the event is not cancelled; only a tip is shown.
            PluginExceptionHelper.showExceptionTip(e, this.getView());
        }
    }

    /**
     * Example: for a DATABASE period dimension whose source entity is bd_period, period is shown
     * and daterange and paperiod are hidden. Any other source entity shows paperiod and hides
     * period, and DATE shows only daterange. Other types throw, and the callers catch the
     * exception and show it as a tip.
     */
    private void setQueryControlVisible() {
        IReportView view = this.getView();
        //指标模型
        long modelId = this.getIndexModelId();
        if (modelId != 0) {
            IndexModelDimension indexModelDimension = new IndexModelDimension(Long.valueOf(modelId));
            //时间期间
            kd.macc.iba.model.anasystem.Dimension periodDim = indexModelDimension.getPeriodDim();
            DimensionTypeEnum dimensionType = periodDim.getDimensionType();
            //固定字段期间
            String periodFieldNumber;
            switch (dimensionType) {
                case DATABASE:
                case PERIOD:
                case ASSISTANTDATA:
                    //取来源实体编码
                    periodFieldNumber = this.getPeriodFieldNumber(periodDim);
                    // When getPeriodFieldNumber returns null, the comparison fails and paperiod is
                    // the field chosen.
                    String fieldNumber = "bd_period".equals(periodFieldNumber) ? "period" : "paperiod";
                    view.setVisible(Boolean.TRUE, new String[]{fieldNumber});
                    view.setVisible(Boolean.FALSE, new String[]{"daterange", "bd_period".equals(periodFieldNumber) ? "paperiod" : "period"});
                    break;
                case DATE:
                    view.setVisible(Boolean.TRUE, new String[]{"daterange"});
                    view.setVisible(Boolean.FALSE, new String[]{"period", "paperiod"});
                    break;
                default:
                    throw new KDBizException(ResManager.loadKDString("模型中标记的时间期间必要维度的类型目前只支持基础资料、期间维度、辅助资料、时间。", "IBAValueTreeAnalysisPlugin_1", "macc-iba-formplugin", new Object[0]));
            }
            // The grid is rebuilt on every model change so its columns always match the current
            // model's table.
            initFilterGrid();
            view.setVisible(Boolean.TRUE, new String[]{KEY_FILTERGRID});
        } else {
            clearFilterGrid();
            view.setVisible(Boolean.TRUE, new String[]{"period"});
            view.setVisible(Boolean.FALSE, new String[]{"daterange", "paperiod", KEY_FILTERGRID});
        }
    }

    /**
     * Resets the grid to no entity, no columns and an empty condition, and pushes that to the
     * client before hiding it.
     */
    private void clearFilterGrid() {
        FilterGrid filterGrid = ((FilterGrid) this.getControl(KEY_FILTERGRID));
        filterGrid.setEntityNumber(null);
        filterGrid.setFilterColumns(new ArrayList<>(0));
        filterGrid.SetValue(new FilterCondition());
        this.getView().updateView(KEY_FILTERGRID);
        this.getView().setVisible(Boolean.FALSE, new String[]{KEY_FILTERGRID});
    }

    /**
     * 获取模型固定期间维度上所映射的数据库期间字段
     *
     * @param periodDim 时间期间
     */
    public String getPeriodFieldNumber(kd.macc.iba.model.anasystem.Dimension periodDim) {
        String periodFieldNumber = null;
        if (periodDim.getDimensionType().isDataBaseType()) {
            periodFieldNumber = periodDim.getSrcEntityNum();
        }
        return periodFieldNumber;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String fieldKey = args.getProperty().getName();
        try {
            if ("valuetreeschema".equals(fieldKey)) {
                getModel().setValue("period", null);
                getModel().setValue("paperiod", null);
                getModel().setValue("startdate", null);
                getModel().setValue("enddate", null);
                setQueryControlVisible();
            }
        } catch (Exception e) {
            PluginExceptionHelper.showExceptionTip(e, this.getView());
        }
    }

    /**
     * Returns 0 whenever the scheme value is not a DynamicObject, for example when it is null. The
     * rest of the class treats 0 as "no model".
     */
    public long getIndexModelId() {
        long modelId = 0;
        if (this.getModel().getValue("valuetreeschema") instanceof DynamicObject) {
            modelId = ((DynamicObject)this.getModel().getValue("valuetreeschema")).getLong("indexmodel_id");
        }
        return modelId;
    }

    /**
     * Builds the filter grid from the model's data table, keeping only the dimension columns and
     * allowing only equality comparison on them.
     */
    private void initFilterGrid() {
        DynamicObject model = null;
        long modelId = this.getIndexModelId();
        if (modelId != 0) {
            model = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(modelId), "iba_indexmodel");
        }
        // Reached when the model id is 0. The grid is emptied so that no columns remain from a
        // previous model.
        if (model == null) {
            FilterGrid filterGrid = ((FilterGrid) this.getControl(KEY_FILTERGRID));
            filterGrid.setEntityNumber(null);
            filterGrid.setFilterColumns(new ArrayList<>(1));
            filterGrid.SetValue(new FilterCondition());
            this.getView().updateView(KEY_FILTERGRID);
            return;
        }
        ModelBusinessDynamic modelBusinessDynamic = ModelBusinessDynamic.create(model);
        // A model without a created data table gets a tip and the same empty grid, because there
        // is no entity to filter on.
        if (!ModelTableHelper.isTableCreated(modelBusinessDynamic)) {
            this.getView().showTipNotification(ResManager.loadKDString("该模型还没有数据表，请先建表。", "IBAValueTreeAnalysisPlugin_0", "macc-iba-formplugin", new Object[0]));
            FilterGrid filterGrid = ((FilterGrid) this.getControl(KEY_FILTERGRID));
            filterGrid.setEntityNumber(null);
            filterGrid.setFilterColumns(new ArrayList<>(1));
            filterGrid.SetValue(new FilterCondition());
            this.getView().updateView(KEY_FILTERGRID);
            return;
        }
        String entityNum = modelBusinessDynamic.getTableNumber();
        IndexModelDimension indexModelDimension = new IndexModelDimension(model);
        List<String> filterFieldKeys = new ArrayList<>(indexModelDimension.getDimensionMap().size());
        // Gathers the numbers of all dimensions except the org and period ones, because those have
        // their own controls on the form.
        for (IMDimension imDimension : indexModelDimension.getDimensionMap().values()) {
            // 组织、时间期间字段不需要在查询条件中过滤
            if(DimensionNecessityEnum.ORG != imDimension.getNecessity() && DimensionNecessityEnum.PERIOD != imDimension.getNecessity()) {
                kd.macc.iba.model.anasystem.Dimension dimension = imDimension.getDimension();
                filterFieldKeys.add(dimension.getNumber());
            }
        }
        FilterGrid filterGrid = ((FilterGrid) this.getControl(KEY_FILTERGRID));
        filterGrid.setEntityNumber(entityNum);
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityNum);
        List<Map<String, Object>> filterColumns = new EntityTypeUtil().getFilterColumns(entityType);
        // Keeps a column only if the part of its fieldName before the first dot is a collected
        // dimension number. For example, "dim1.number" yields key "dim1". Columns without a
        // fieldName are dropped.
        List<Map<String, Object>> collect = filterColumns.stream().filter(e -> {
            String fieldName = ((String) e.get("fieldName"));
            if (fieldName == null) {
                return false;
            }
            int j = fieldName.indexOf('.');
            String key = j > -1 ? fieldName.substring(0, j) : fieldName;
            return filterFieldKeys.contains(key);
        }).peek(e -> {
            CompareTypeDto equals = new CompareTypeDto(CompareTypeEnum.EQUAL.getId(), new LocaleString(ResManager.loadKDString("等于", "IBAValueTreeAnalysisPlugin_4", "macc-iba-formplugin", new Object[0])), true, "", 0, 0, false, false, false, false);
            equals.setVisible(true);
            e.put("compareTypes", Collections.singletonList(equals));
        }).collect(Collectors.toList());
        filterGrid.setFilterColumns(collect);
        this.getView().updateView(KEY_FILTERGRID);
    }

    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent evt) {
        try {
            String[] fieldNameSplit = evt.getFieldName().split("\\.");
            if (fieldNameSplit.length == 2) {
                DynamicObject indexModel = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(this.getIndexModelId()), "iba_indexmodel");
                DynamicObject dimension = BusinessDataServiceHelper.loadSingleFromCache("iba_dimension", new QFilter[]{new QFilter("number", "=", fieldNameSplit[0]), new QFilter("system", "=", Long.valueOf(indexModel.getLong("system_id")))});
                QFilter filter = null;
                // For a NEW source, the same permission and selection filter is used as for the
                // form's own pickers. For BCM or EPM, only the first dimension mapping is used,
                // filtering by its mapped model and dimension. Any other source leaves the filter
                // unset.
                ImportSystemSourceTypeEnum systemSourceTypeEnum = ImportSystemSourceTypeEnum.getEnumByCode(dimension.getString("systemsource"));
                switch (systemSourceTypeEnum) {
                    case NEW:
                        filter = PermissionUtil.executeF7Filter(new kd.macc.iba.model.anasystem.Dimension(dimension)).and(FAFDataQueryHelper.getDimensionF7SelectQFilter(dimension));
                        break;
                    case BCM:
                    case EPM:
                        DynamicObjectCollection dimensionMappings = FAFDimensionHelper.queryDimensionMappingByDimensionIds(M.objectArraylist(new Object[]{dimension.getLong("id")}), systemSourceTypeEnum);
                        if (!CollectionUtils.isEmpty(dimensionMappings)) {
                            filter = (new QFilter("model.id", "=", dimensionMappings.get(0).getLong("immodel"))).and(new QFilter("dimension", "=", Long.valueOf(dimensionMappings.get(0).getLong("imdimension"))));
                        }
                        break;
                    default:
                        break;
                }

                evt.getCustomQFilters().add(filter);
            }
        } catch (Exception e) {
            PluginExceptionHelper.showExceptionTip(e, this.getView());
        }
    }
}
