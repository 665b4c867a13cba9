/*
 * Drives the data review report of an analysis model (iba_data_query): the summary rows of the
 * model's data table for the chosen analysis system, model, organizations and period or date
 * range. showForm opens it from another page with those choices (and whether to search at once);
 * a link query from an index brings the system and model as filter items and its row filter as a
 * custom filter. verifyQuery refuses a query without system and model or whose model has no data
 * table, and hands the choices to the report's data plugin as filter items. Clicking a measure of
 * a summary row opens the detail report (IBADataQueryDetailFormPlugin) of that row.
 */
package kd.macc.iba.system.dataquery;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.macc.iba.faf.dataquery.dto.FAFDataQueryDetailDTO;
import kd.macc.iba.faf.dataquery.dto.FAFDataQueryReviewFormPluginDTO;
import kd.macc.iba.faf.designer.model.ModelBusinessDynamic;
import kd.macc.iba.faf.enums.DataRangeEnum;
import kd.macc.iba.formplugin.helper.PluginExceptionHelper;

/**
 * Registers itself as the hyperlink listener of the report list, so clicks on measure cells arrive
 * in hyperLinkClick.
 */
public class IBADataQueryReviewFormPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {

    /**
     * Form id used by showForm; the detail and list plugins are separate classes.
     */
    public static final String FORMID = "iba_data_query";

    /** 过滤字段及传给数据插件的过滤项 */
    public static final String F_ANASYSTEM = "anasystem";
    /**
     * The same keys name the filter items that verifyQuery adds and that
     * IBADataQueryReviewListPlugin reads back.
     */
    public static final String F_ANAMODEL = "anamodel";
    public static final String F_ORG = "org";
    public static final String F_PERIOD = "period";
    public static final String F_STARTDATE = "startdate";
    public static final String F_ENDDATE = "enddate";
    public static final String F_SHOWNUMBER = "shownumber";

    /** 打开参数（FAFDataQueryReviewFormPluginDTO 的 JSON） */
    public static final String CUSTPARAM_REVIEW = "dataQueryReview";
    /**
     * Custom parameter inside the report query parameter; only the string "true" marks the page as
     * opened by a link query.
     */
    private static final String CUSTPARAM_LINKQUERY = "from_linkquery";

    /**
     * Key of the report list control whose hyperlink clicks are listened to.
     */
    private static final String CTRL_REPORTLIST = "reportlistap";
    /**
     * Key of the report filter control whose search() starts the query.
     */
    private static final String CTRL_REPORTFILTER = "reportfilterap";

    /**
     * 打开数据查询
     *
     * @param plugin 调用的插件
     * @param reviewDTO 分析体系、分析模型、组织、期间或日期范围，及是否立即查询
     */
    public static void showForm(AbstractFormPlugin plugin, FAFDataQueryReviewFormPluginDTO reviewDTO) {
        // Opens the report in a new main tab. The DTO travels as JSON under CUSTPARAM_REVIEW, and
        // getReview parses it back on the opened page.
        ReportShowParameter parameter = new ReportShowParameter();
        parameter.setFormId(FORMID);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCustomParam(CUSTPARAM_REVIEW, JSON.toJSONString(reviewDTO));
        plugin.getView().showForm(parameter);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ReportList reportList = getControl(CTRL_REPORTLIST);
        reportList.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The cast requires that the page was opened with a ReportShowParameter, as showForm and
        // the report platform do.
        ReportShowParameter parameter = (ReportShowParameter) getView().getFormShowParameter();
        FAFDataQueryReviewFormPluginDTO review = getReview();
        // A review DTO takes precedence. Only when there is none are the system and model taken
        // from a link query's filter; organizations, period and dates are not taken from a link
        // query.
        getModel().beginInit();
        if (review != null) {
            getModel().setValue(F_ANASYSTEM, review.getAnalysisSystemId());
            getModel().setValue(F_ANAMODEL, review.getAnalysisModelId());
            // Organizations are set only from a non-empty list, passed as an array for the
            // multi-select field.
            if (review.getOrgIds() != null && !review.getOrgIds().isEmpty()) {
                getModel().setValue(F_ORG, review.getOrgIds().toArray());
            }
            // The period is set only when one was passed, but the start and end dates below are
            // written even when null.
            if (review.getPeriodId() != null) {
                getModel().setValue(F_PERIOD, review.getPeriodId());
            }
            getModel().setValue(F_STARTDATE, review.getStartDate());
            getModel().setValue(F_ENDDATE, review.getEndDate());
        } else if (parameter.getQueryParam() != null && parameter.getQueryParam().getFilter() != null) {
            FilterInfo filter = parameter.getQueryParam().getFilter();
            getModel().setValue(F_ANASYSTEM, filter.getValue(F_ANASYSTEM));
            getModel().setValue(F_ANAMODEL, filter.getValue(F_ANAMODEL));
        }
        getModel().endInit();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FAFDataQueryReviewFormPluginDTO review = getReview();
        // Searches at once when the DTO asks for it or when the page came from a link query. A
        // failing search is shown as a tip instead of breaking the page.
        boolean autoSearch = review != null && review.isAutoSearch();
        if (autoSearch || isLinkQuery()) {
            try {
                ReportFilter reportFilter = getControl(CTRL_REPORTFILTER);
                reportFilter.search();
            } catch (Exception ex) {
                PluginExceptionHelper.showExceptionTip(ex, getView());
            }
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        IReportView view = getView();
        // idOf turns an empty, zero or non-numeric value into null, so an unset field fails this
        // check.
        Long systemId = idOf(getModel().getValue(F_ANASYSTEM));
        Long modelId = idOf(getModel().getValue(F_ANAMODEL));
        if (systemId == null || modelId == null) {
            view.showTipNotification(ResManager.loadKDString("请选择分析体系和分析模型。", "IBADataQueryReviewFormPlugin_0",
                    "macc-iba-formplugin"));
            return false;
        }
        try {
            // Loading the model is itself guarded: any exception from it is shown and the query is
            // refused.
            ModelBusinessDynamic model = ModelBusinessDynamic.create(modelId);
            if (StringUtils.isBlank(model.getTableNumberView())) {
                view.showTipNotification(String.format(ResManager.loadKDString("分析模型“%s”还没有创建数据表。",
                        "IBADataQueryReviewFormPlugin_1", "macc-iba-formplugin"), model.getName()));
                return false;
            }
        } catch (Exception ex) {
            PluginExceptionHelper.showExceptionTip(ex, view);
            return false;
        }
        // A query parameter without a filter gets a new one, so the filter items below always have
        // a target.
        FilterInfo filter = queryParam.getFilter();
        if (filter == null) {
            filter = new FilterInfo();
            queryParam.setFilter(filter);
        }
        filter.addFilterItem(F_ANASYSTEM, systemId);
        filter.addFilterItem(F_ANAMODEL, modelId);
        // The organization list may be empty; the list plugin then adds no organization condition.
        // The period item is null when no period is chosen.
        filter.addFilterItem(F_ORG, getOrgIds());
        filter.addFilterItem(F_PERIOD, idOf(getModel().getValue(F_PERIOD)));
        filter.addFilterItem(F_STARTDATE, getModel().getValue(F_STARTDATE));
        filter.addFilterItem(F_ENDDATE, getModel().getValue(F_ENDDATE));
        // A null show-number value is passed as false.
        filter.addFilterItem(F_SHOWNUMBER, Boolean.TRUE.equals(getModel().getValue(F_SHOWNUMBER)));
        return true;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent clickEvent) {
        try {
            DynamicObject rowData = clickEvent.getRowData();
            // Rows with no id (id 0) have no summary record to drill into, so the click is
            // ignored.
            if (rowData == null || rowData.getLong("id") == 0L) {
                return;
            }
            FAFDataQueryDetailDTO detailDTO = new FAFDataQueryDetailDTO();
            // The model and the show-number flag come from the filter of the query last run, not
            // from the current fields, so the detail matches the rows on screen even if the fields
            // were changed afterwards.
            detailDTO.setModelId(getQueryParam().getFilter().getLong(F_ANAMODEL));
            detailDTO.setSummaryId(rowData.getLong("id"));
            detailDTO.setShowNumber(getQueryParam().getFilter().getBoolean(F_SHOWNUMBER));
            // The detail report opens over the whole data range of the clicked summary row.
            detailDTO.setDataRange(DataRangeEnum.ALL.getCode());
            IBADataQueryDetailFormPlugin.showForm(this, detailDTO);
        } catch (Exception ex) {
            PluginExceptionHelper.showExceptionTip(ex, getView());
        }
    }

    /**
     * Returns null when the custom parameter is missing or blank, which afterCreateNewData and
     * afterBindData treat as no review choices.
     */
    private FAFDataQueryReviewFormPluginDTO getReview() {
        Object review = getView().getFormShowParameter().getCustomParam(CUSTPARAM_REVIEW);
        return review == null || StringUtils.isBlank(review.toString()) ? null
                : JSON.parseObject(review.toString(), FAFDataQueryReviewFormPluginDTO.class);
    }

    private boolean isLinkQuery() {
        ReportShowParameter parameter = (ReportShowParameter) getView().getFormShowParameter();
        // Either the platform's own link-query flag or the custom "true" marker counts as a link
        // query.
        return parameter.isLinkQuery() || (parameter.getQueryParam() != null
                && "true".equals(parameter.getQueryParam().getCustomParam().get(CUSTPARAM_LINKQUERY)));
    }

    /**
     * Handles both field shapes. A multi-select value is a collection of rows whose "fbasedataid"
     * is the org object; when that is not loaded, the raw "fbasedataid_id" is used instead. A
     * single value goes straight through idOf. Ids that idOf rejects are dropped, so nothing
     * chosen gives an empty list.
     */
    private List<Long> getOrgIds() {
        List<Long> orgIds = new ArrayList<>();
        Object orgs = getModel().getValue(F_ORG);
        if (orgs instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) orgs) {
                Object org = row.get("fbasedataid");
                Long id = idOf(org instanceof DynamicObject ? org : row.get("fbasedataid_id"));
                if (id != null) {
                    orgIds.add(id);
                }
            }
        } else {
            Long id = idOf(orgs);
            if (id != null) {
                orgIds.add(id);
            }
        }
        return orgIds;
    }

    /**
     * Normalizes an id: an entity gives its primary key; a number gives its long value (a fraction
     * is cut off, e.g. 5.7 gives 5); a string of digits with an optional minus sign is parsed. A
     * result of 0, or any other type, gives null, so "0", "" and "abc" are all treated as no
     * selection.
     */
    private static Long idOf(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            long id = ((Number) value).longValue();
            return id == 0L ? null : id;
        }
        if (value instanceof String && ((String) value).matches("-?\\d+")) {
            long id = Long.parseLong((String) value);
            return id == 0L ? null : id;
        }
        return null;
    }

}
