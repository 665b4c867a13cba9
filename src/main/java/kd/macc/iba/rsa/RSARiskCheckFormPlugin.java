/*
 * Runs a risk-scan form. The user picks organisations, time types and periods, then either risk
 * bills or risk check items. The "check" operation validates these choices and starts a background
 * calculation. Control passes through beforeDoOperation, afterDoOperation, checkPeriodMatch and
 * checkOrgFasPermission, then through optional confirmations to repetitiveExecution and
 * activateRiskCheck. These steps hand results to one another through page-cache keys such as
 * nomatchitem, riskItemId, riskMap, riskcount and noItemRiskMap, so each step needs the earlier
 * ones to have run. Progress is polled from the shared IBA app cache under keys ending in a task
 * key, and showEndView then fills a result entry whose cells open filtered lists in cellClick.
 */
package kd.macc.iba.rsa;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.CollectionUtils;
import kd.bos.util.JSONUtils;
import kd.macc.iba.rsa.enums.TimeTypeEnum;
import kd.macc.iba.rsa.helper.OrgHelper;
import kd.macc.iba.rsa.helper.RiskCheckHelper;
import kd.macc.iba.rsa.model.RiskCalculateDTO;
import kd.macc.iba.rsa.model.RiskCheckStatisticsDTO;
import kd.macc.iba.rsa.task.RSALazyCalculateTask;

import org.apache.commons.lang3.StringUtils;

/**
 * One instance listens for F7 selection, progress-bar ticks and entry-grid cell clicks, so every
 * callback below shares the same form model and page cache and sees what the earlier steps stored.
 */
public class RSARiskCheckFormPlugin extends AbstractFormPlugin implements AfterF7SelectListener, BeforeF7SelectListener,
        ProgresssListener, CellClickListener {
    /** 动态标签的图片 */
    private static final String staticUrl = "/images/pc/other/zncw_cwgx_200_200.png";
    /**
     * Animated image shown by setVisible(true) while a scan runs; staticUrl is put back by
     * setVisible(false), by the error branch of onProgress and when the run completes.
     */
    private static final String gifUrl = "/icons/pc/other/zncw_sjtb_214_214.gif";
    /** 主页面组织字段 */
    private static final String ORG = "org";
    /** 主页面期间字段 */
    private static final String PERIOD = "period";
    /** 主页面-组织字段-表单对象属性 */
    private static final String FBASEDATAID_ID = "fbasedataid_id";
    /** 主页面风险检查项字段 */
    private static final String RISKCHECKITEM = "riskcheckitem";
    /** 进度条控件的key */
    private static final String PROGRESSBARAP = "progressbarap";
    /** 缓存的执行任务的taskKey */
    private static final String CACHE_TASKKEY = "cache_taskKey";
    /** 风险检查项总数量字段 */
    private static final String RISKITEM_COUNT = "riskItem_count";
    /** 动态标签值为完成时后退按钮的key */
    private static final String BUTTON_BACK = "back";
    /** 动态标签值为执行异常时后退按钮的key */
    private static final String BUTTON_BACK1 = "back1";
    /** 跳转执行日志的key */
    private static final String BUTTON_CHECKLOG = "checklog";
    /** 期间类型字段 */
    private static final String PERIODTYPE = "periodtype";
    /** 风险检查表单标记参数 */
    private static final String RISKCHECKFORM = "riskCheckForm";
    /** 分录组织字段 */
    private static final String ORGENTRY = "orgentry";
    /** 分录会计期间字段 */
    private static final String PERIODENTRY = "periodentry";
    /** 分录分析期间字段 */
    private static final String ANALPERIODENTRY = "analperiodentry";
    /** 强提示的key */
    private static final String ERRORMESSAGE = "errormessage";
    /** 执行校验时间的期末期间时间类型标记 */
    private static final String BD_PERIOD = ",bd_period,";
    /** 执行校验时间的分析期间时间类型标记 */
    private static final String PA_ANALYSISPERIOD = ",iba_analysisperiod,";
    /** 主页面字段timeType */
    private static final String TIMETYPE = "timetype";
    /** 分析期间主页面字段 */
    private static final String ANALYSISPERIOD = "analysisperiod";
    /**
     * 主页面风险单字段
     */
    private static final String RISK = "risk";
    /**
     * 主页面执行对象字段
     */
    private static final String SCANOBJECT = "scanobject";
    /**
     * 缓存所选风险单的key
     */
    private static final String RISKID_TAG = "riskid_tag";
    /**
     * App cache read in onProgress: error text, success, failure and total counts, and the
     * statistics JSON, each under a key ending in the task key that activateRiskCheck kept in the
     * page cache.
     */
    private final IAppCache cache = AppCache.get("IBA");

    /**
     * 绑定数据后初始化界面元素
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        // Start in the idle layout: condition panel shown, progress area, second back button and
        // error text hidden, success count reset.
        setVisible(false);
        // 隐藏详细信息分录
        getView().setVisible(Boolean.FALSE, "detailinfo");
        // 隐藏时间类型字段
        getView().setVisible(Boolean.FALSE, TIMETYPE);
        // Metadata patch of the form {"item": {"mi": true}}; updateControlMetadata applies it to
        // mark a field as required, and propertyChanged builds the same shape with false to lift
        // the requirement.
        Map<String, Object> mustMap = new HashMap<>();
        Map<String, Object> mustInput = new HashMap<>();
        mustInput.put("mi", true);
        // 分析期间为必填项
        mustMap.put("item", mustInput);
        // The analysis period starts out required; once the time type changes, propertyChanged
        // reassigns the required flags of the analysis period, period type and period together.
        getView().updateControlMetadata(ANALYSISPERIOD, mustMap);
    }

    /**
     * 注册控件监听
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Organisation gets both hooks: before-select limits the F7 to permitted organisations,
        // and after-select warns at once when the chosen organisations have no usable check item.
        BasedataEdit org = (BasedataEdit) this.getControl(ORG);
        org.addAfterF7SelectListener(this);
        org.addBeforeF7SelectListener(this);
        BasedataEdit period = (BasedataEdit) this.getControl(PERIOD);
        // Period and check item only need before-select, where beforeF7Select adds their filters
        // (period type, available item ids).
        period.addBeforeF7SelectListener(this);
        BasedataEdit riskcheckitem = (BasedataEdit) this.getControl(RISKCHECKITEM);
        riskcheckitem.addBeforeF7SelectListener(this);
        // Period type needs only after-select, which clears the period so it is picked again under
        // the new type's filter.
        BasedataEdit periodType = (BasedataEdit) this.getControl(PERIODTYPE);
        periodType.addAfterF7SelectListener(this);
        // The progress bar calls onProgress on each tick once startProgressBar has started it.
        ProgressBar bar = (ProgressBar) this.getControl(PROGRESSBARAP);
        bar.addProgressListener(this);
        // RISK is registered as a click target instead of an F7, so click opens the risk list
        // itself with an organisation filter and the earlier picks preselected.
        this.addClickListeners(BUTTON_BACK, BUTTON_CHECKLOG, BUTTON_BACK1, RISK);
        // Clicks on result-entry cells open drill-down lists in cellClick.
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.addCellClickListener(this);
    }

    /**
     * Handles the two back buttons, the execution-log link and the risk picker; any other key does
     * nothing here.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        IDataModel model = this.getModel();
        switch (key) {
            case BUTTON_BACK:
            case BUTTON_BACK1:
                // Both back buttons return to the idle layout, restore the core content page and
                // clear the last run's result rows and item count, so the next scan starts from an
                // empty entry.
                setVisible(false);
                // 隐藏成功与失败的信息
                getView().setVisible(Boolean.FALSE, "detailinfo");
                getView().setVisible(Boolean.TRUE, "corecontentap");
                model.deleteEntryData("entryentity");
                model.setValue("riskitemcount", 0);
                break;
            case BUTTON_CHECKLOG:
                String timeType = model.getValue(TIMETYPE).toString();
                // The time type value is wrapped in commas, e.g. ",bd_period,iba_analysisperiod,";
                // dropping the first and last character and splitting gives ["bd_period",
                // "iba_analysisperiod"], or one element when only one type is selected.
                String[] splitTimeType = timeType.substring(1, timeType.length() - 1).split(",");
                ListShowParameter lsp = new ListShowParameter();
                lsp.setBillFormId("iba_exelog");
                lsp.setFormId("bos_list");
                lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                lsp.setFilterSchemeId("0");
                lsp.setCustomParam(RISKCHECKFORM, RISKCHECKFORM);
                // The log list gets a time type only when exactly one was selected; with two it
                // opens without that parameter.
                if (splitTimeType.length == 1) {
                    lsp.setCustomParam(TIMETYPE, splitTimeType[0]);
                }
                // riskExeLog is written by showEndView after a completed run; before any run it is
                // empty, and the log list then opens with only the scheme filter and no linked
                // ids.
                String riskExeLog = this.getPageCache().get("riskExeLog");
                if (StringUtils.isNotEmpty(riskExeLog)) {
                    try {
                        List<Object> exeLogIds =
                                JSON.parseObject(riskExeLog, new TypeReference<List<Object>>() {
                                }, new Feature[0]);
                        // A run that produced no log ids stops with a tip here instead of opening
                        // the list without linked ids.
                        if (exeLogIds == null || exeLogIds.isEmpty()) {
                            this.getView().showTipNotification(
                                    ResManager.loadKDString("没有关联数据。", "RSARiskCheckFormPlugin_0",
                                            "macc-iba-formplugin"));
                            return;
                        }
                        LinkQueryPkIdCollection linkQueryPkIdCollection = new LinkQueryPkIdCollection();
                        exeLogIds.forEach(linkQueryPkIdCollection::addLinkQueryPkId);
                        lsp.setLinkQueryPkIdCollection(linkQueryPkIdCollection);
                    } catch (Exception e) {
                        // Any failure to parse the cached JSON aborts opening the list, with a
                        // tip.
                        this.getView().showTipNotification(
                                ResManager.loadKDString("反序列化统计类错误，请联系管理员。", "RSARiskCheckFormPlugin_1",
                                        "macc-iba-formplugin"));
                        return;
                    }
                }
                this.getView().showForm(lsp);
                break;
            case RISK:
                Object orgValue = model.getValue(ORG);
                // Organisations must be chosen first, because the risk list is filtered by duty
                // organisation; an empty selection also resets the field to null.
                if (orgValue == null || ((MulBasedataDynamicObjectCollection) orgValue).isEmpty()) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请按要求填写“组织”。", "RSARiskCheckFormPlugin_2",
                                    "macc-iba-formplugin"));
                    model.setValue(ORG, null);
                    return;
                }
                // Each row of the multi-select holds the referenced organisation's id in
                // fbasedataid_id; that id, not the row's own key, is what filters use.
                List<Long> orgIds = ((MulBasedataDynamicObjectCollection) orgValue).stream()
                        .map(x -> x.getLong(FBASEDATAID_ID)).collect(Collectors.toList());
                lsp = new ListShowParameter();
                lsp.setBillFormId("iba_risk");
                lsp.setFormId("bos_treelistf7");
                lsp.setCaption(ResManager.loadKDString("风险单列表", "RSARiskCheckFormPlugin_3",
                        "macc-iba-formplugin"));
                lsp.setShowTitle(false);
                lsp.setLookUp(true);
                lsp.getOpenStyle().setShowType(ShowType.Modal);
                // When risks were picked before, preselect them, but only those still allowed: tag
                // [1,2,3] with allowed ids [2,3,4] ticks 2 and 3 and drops 1, e.g. a risk of an
                // organisation no longer selected.
                if (StringUtils.isNotEmpty((String) model.getValue(RISKID_TAG))) {
                    QFilter qFilter =
                            new QFilter("dutyorg", "in", orgIds).and("billstatus", "=", 'C');
                    // Same filter as the list below, so every preselected id is one the list can
                    // show.
                    List<Object> rsaRiskIds = QueryServiceHelper.queryPrimaryKeys("iba_risk",
                            new QFilter[] {qFilter}, null, -1);
                    Set<Object> riskIds = parseRiskIds(model.getValue(RISKID_TAG).toString());
                    // parseRiskIds returns a mutable HashSet, which retainAll needs.
                    riskIds.retainAll(rsaRiskIds);
                    lsp.setSelectedRows(riskIds.toArray(new Object[] {}));
                }
                ListFilterParameter lfp = lsp.getListFilterParameter();
                lfp.setFilter(new QFilter("dutyorg", "in", orgIds).and("billstatus", "=", 'C'));
                StyleCss styleCss = new StyleCss();
                styleCss.setHeight("580px");
                styleCss.setWidth("960px");
                lsp.getOpenStyle().setInlineStyleCss(styleCss);
                // The close callback id RISK sends the picked rows to closedCallBack.
                lsp.setCloseCallBack(new CloseCallBack(this, RISK));
                this.getView().showForm(lsp);
                break;
            default:
                break;
        }
    }

    /**
     * 风险弹窗回调
     * @param closedCallBackEvent 回调返回参数
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        IDataModel model = this.getModel();
        // Only the close of the RISK list is handled; a null return (the list was closed without
        // picking) keeps the previous selection unchanged.
        if (RISK.equals(closedCallBackEvent.getActionId())) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData == null) {
                super.closedCallBack(closedCallBackEvent);
            } else {
                // Picked rows become a set of primary keys stored as JSON in RISKID_TAG; later
                // steps parse that tag, never the visible text.
                Set<Object> riskId = ((ListSelectedRowCollection) returnData).stream()
                        .map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
                model.setValue(RISKID_TAG, JSON.toJSONString(riskId));
                List<String> riskNameList = QueryServiceHelper
                        .query("iba_risk", "name", new QFilter[] {new QFilter("id", "in", riskId)}).stream()
                        .map(x -> x.getString("name")).collect(Collectors.toList());
                String riskName = String.join(",", riskNameList);
                // The visible text is the comma-joined names cut to at most 50 characters, e.g. a
                // 70-character list shows only its first 50; the full selection stays in
                // RISKID_TAG.
                model.setValue(RISK, String.join(",", riskName.substring(0, Math.min(riskName.length(), 50))));
            }
        }
    }

    /**
     * 解析风险单id集合
     *
     * @param riskIdTag 风险单id的JSON字符串
     * @return 风险单id集合
     */
    private static Set<Object> parseRiskIds(String riskIdTag) {
        // A null parse result becomes an empty set, and the copy into a HashSet<Object> gives
        // callers a mutable set they can narrow with retainAll or removeAll.
        Set<Long> ids = JSON.parseObject(riskIdTag, new TypeReference<Set<Long>>() {
        }, new Feature[0]);
        return ids == null ? new HashSet<>() : new HashSet<>(ids);
    }

    /**
     * 切换执行中与条件选择界面的元素可见性
     *
     * @param checkItem 是否为执行中状态
     */
    private void setVisible(boolean checkItem) {
        // true gives the running layout, false the idle one; the error text and second back button
        // are hidden in both and shown only by the error branch of onProgress.
        if (checkItem) {
            // 展示动态标签-执行图片
            this.changeImage("imageap", gifUrl);
            // 隐藏条件控制区
            this.getView().setVisible(Boolean.FALSE, "parampanelap", BUTTON_BACK1, ERRORMESSAGE);
            // 显示进度区
            this.getView().setVisible(Boolean.TRUE, "checkinfo");
        } else {
            this.changeImage("imageap", staticUrl);
            // 隐藏进度区及异常信息
            this.getView().setVisible(Boolean.FALSE, "checkinfo", BUTTON_BACK1, ERRORMESSAGE);
            // 展示条件控制区
            this.getView().setVisible(Boolean.TRUE, "parampanelap");
            // Resetting the success count keeps the idle layout from showing a count left over
            // from the previous run.
            this.getModel().setValue("successcount", '0');
        }
    }

    /**
     * Guards only the check operation. Both checks always run, so the user sees every problem at
     * once, and either one cancels the operation before afterDoOperation.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        if ("check".equals(key)) {
            // The operation requires at least one code rule for iba_riskevent; with none, an error
            // notification is shown and the operation is cancelled.
            List<CodeRuleInfo> codeRuleInfoList =
                    new CodeRuleServiceHelper().getAllCodeRuleByEntity("iba_riskevent");
            if (codeRuleInfoList.isEmpty()) {
                this.getView().showErrorNotification(ResManager
                        .loadKDString("找不到风险预警的可用的编号规则，请检查编号规则配置情况。", "RSARiskCheckFormPlugin_4", "macc-iba-formplugin"));
                args.setCancel(true);
            }
            if (!paramValidate()) {
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // 风险扫描
        if ("check".equals(args.getOperateKey())) {
            // 扫描前校验所选组织下是否有可用的风险检查项
            if (checkAvailableRiskItem().isEmpty()) {
                this.getModel().setValue(ORG, null);
                return;
            }
            // checkPeriodMatch may store nomatchitem ids that checkOrgFasPermission then removes
            // from the working set, so the two must run in this order; a false result stops the
            // scan with the message already shown.
            if (checkPeriodMatch()) {
                this.checkOrgFasPermission();
            }
        }
    }

    /**
     * 活动校验-校验重复执行
     *
     * @param orgSet 组织集合
     * @param periodId 期间id
     * @param riskItems 风险检查项集合
     * @return 已存在的执行日志，以风险检查项为key
     */
    private Map<Object, DynamicObject> checkActiveFields(Set<Long> orgSet, Object periodId, Set<Object> riskItems) {
        // Existing execution logs for the same organisations, period and items; a non-empty result
        // means this scan repeats one already run.
        QFilter qFilter = new QFilter(ORG, "in", orgSet);
        qFilter.and(new QFilter(PERIOD, "=", periodId));
        qFilter.and(new QFilter("riskitem", "in", riskItems));
        // Only org and riskitem are loaded, and the last argument orders the rows by riskitem, so
        // rows of one item come together for the grouping in checkRepetitiveExecution.
        return BusinessDataServiceHelper.loadFromCache("iba_exelog", "org, riskitem", qFilter.toArray(),
                "riskitem");
    }

    /**
     * 动态标签修改图片
     *
     * @param apMark 动态标签的key
     * @param imageUrl 展示的图片路径
     */
    private void changeImage(String apMark, String imageUrl) {
        // Replaces the image control's picture by patching its imageKey metadata.
        Map<String, Object> data = new HashMap<>();
        data.put("imageKey", imageUrl);
        this.getView().updateControlMetadata(apMark, data);
    }

    /**
     * Settles the final set of check items and caches it as riskItemId. It then either goes on to
     * repetitiveExecution, asks for confirmation through the "activatecheck" callback, or stops
     * with a message. Scan object "0" means risks, taken from RISKID_TAG or, when that is empty,
     * from all available risks. Any other value means the chosen items, or all available items
     * when none are chosen.
     */
    private void checkOrgFasPermission() {
        IDataModel model = this.getModel();
        Set<Long> orgSet = ((MulBasedataDynamicObjectCollection) model.getValue(ORG)).stream()
                .map(dynamicObject -> dynamicObject.getLong(FBASEDATAID_ID)).collect(Collectors.toSet());
        String scanObject = model.getValue(SCANOBJECT).toString();
        Set<Object> riskItems = new HashSet<>(10);
        // 是否为风险
        boolean isRisk = "0".equals(scanObject);
        // 是否有未选择风险检查项
        boolean noChoseRiskItem = false;
        // 是否有未选择风险单
        boolean noChoseRisk = false;
        if (isRisk) {
            // In risk mode this flag is always set, so after the enabled filter the flow takes the
            // early branch and goes straight to repetitiveExecution, without the
            // organisation-permission and indicator checks.
            noChoseRiskItem = true;
            String riskIdTag = (String) model.getValue(RISKID_TAG);
            Set<Object> riskIds;
            // 风险单为空,取所有风险单
            if (StringUtils.isEmpty(riskIdTag)) {
                noChoseRisk = true;
                // With no risk chosen, every risk that checkAvailableRisk finds for the
                // organisations is used.
                riskIds = checkAvailableRisk();
            } else {
                riskIds = parseRiskIds(model.getValue(RISKID_TAG).toString());
            }
            if (riskIds != null && !riskIds.isEmpty()) {
                int riskCount = 0;
                // Risks are reloaded with billstatus "C", so a selected risk not in that status
                // drops out; if none remain, the risk fields are cleared and the scan stops.
                Map<Object, DynamicObject> riskDynMap = BusinessDataServiceHelper.loadFromCache(
                        "iba_risk", "id, dutyorg.id, riskitem",
                        new QFilter[] {new QFilter("id", "in", riskIds).and("billstatus", "=", "C")});
                // 风险为空或者不可用，清空字段显示未选状态
                if (riskDynMap == null || riskDynMap.isEmpty()) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("所选风险不可用，请重新选择。", "RSARiskCheckFormPlugin_5",
                                    "macc-iba-formplugin"));
                    model.setValue(RISK, null);
                    model.setValue(RISKID_TAG, null);
                    return;
                }
                // Maps each risk id to its check item ids; a risk without items maps to an empty
                // list. The flattened union of these lists becomes the working item set, so two
                // risks sharing an item scan it once.
                Map<Long, List<Long>> riskMap = riskDynMap.values().stream().collect(
                        Collectors.toMap(risk -> risk.getLong("id"),
                                risk -> ((MulBasedataDynamicObjectCollection) risk.get("riskitem")).stream()
                                        .map(item -> item.getLong(FBASEDATAID_ID)).collect(Collectors.toList())));
                // Risk id to duty organisation id, for risks that have no check items; showEndView
                // turns each into a result row of its own.
                Map<Long, Long> noItemRiskMap = new HashMap<>(10);
                // riskCount counts only risks that have items. With three risks of which one has
                // none, riskcount stores 3 when they were picked explicitly (riskIds.size()) and 2
                // when they were found by fallback.
                for (Map.Entry<Long, List<Long>> riskItemEntry : riskMap.entrySet()) {
                    if (!riskItemEntry.getValue().isEmpty()) {
                        riskCount = riskCount + 1;
                        continue;
                    }
                    noItemRiskMap.put(riskItemEntry.getKey(), riskDynMap.get(riskItemEntry.getKey()).getLong("dutyorg.id"));
                }
                // 存储风险个数-展示在异常界面
                this.getPageCache().put("riskcount", noChoseRisk ? String.valueOf(riskCount) : String.valueOf(riskIds.size()));
                // 取风险单-风险集合
                riskItems = riskMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
                // 存储风险单-风险map
                this.getPageCache().put("riskMap", SerializationUtils.serializeToBase64(riskMap));
                // 存储风险单-组织map，用于操作抬头“风险”更新风险个数
                if (!noItemRiskMap.isEmpty() && !noChoseRisk) {
                    // Stored only for explicit picks, so rows for risks without items appear only
                    // in that case; showEndView reads and removes the key. riskMap is read back by
                    // activateRiskCheck.
                    this.getPageCache().put("noItemRiskMap", SerializationUtils.serializeToBase64(noItemRiskMap));
                }
            }
        } else {
            this.getPageCache().remove("riskcount");
            // Item mode: ids of the picked check items.
            riskItems = ((MulBasedataDynamicObjectCollection) model.getValue(RISKCHECKITEM)).stream()
                    .map(dynamicObject -> dynamicObject.get(FBASEDATAID_ID)).collect(Collectors.toSet());
            if (riskItems.isEmpty()) {
                noChoseRiskItem = true;
                // No items picked: every item available to the organisations; the flag makes the
                // run skip the permission checks below.
                riskItems = checkAvailableRiskItem();
            }
        }
        // Drops items that checkPeriodMatch found incompatible with the single chosen time type;
        // without that key the set is empty and nothing is removed.
        Set<Object> noMatchItemIdSet = StringUtils.isEmpty(this.getPageCache().get("nomatchitem")) ? Collections.emptySet()
                : (Set<Object>) SerializationUtils.fromJsonString(this.getPageCache().get("nomatchitem"), Set.class);
        riskItems.removeAll(noMatchItemIdSet);
        if (!riskItems.isEmpty()) {
            // 1、校验风险检查项是否可用 - 未启用
            QFilter qFilter = new QFilter("enable", "=", '1');
            qFilter.and(new QFilter("id", "in", riskItems));
            // 加载风险检查项
            Map<Object, DynamicObject> riskItemsMap =
                    BusinessDataServiceHelper.loadFromCache("iba_riskitem", new QFilter[] {qFilter});
            // Without an explicit choice, whatever is enabled is scanned without further checks;
            // with nothing enabled the scan stops with a tip.
            if (noChoseRiskItem) {
                if (riskItemsMap.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("没有可执行的风险检查项。", "RSARiskCheckFormPlugin_6",
                            "macc-iba-formplugin"));
                    return;
                } else {
                    // The loaded keys become the working set and are cached as riskItemId, which
                    // repetitiveExecution and activateRiskCheck read back in later requests.
                    riskItems = riskItemsMap.keySet();
                    this.getPageCache().put("riskItemId", SerializationUtils.toJsonString(riskItems));
                }
                repetitiveExecution();
                return;
            }
            // Explicitly chosen items that are all disabled: the field is cleared so the user has
            // to pick again.
            if (riskItemsMap.isEmpty()) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("所选风险检查项不可用，请重新选择。", "RSARiskCheckFormPlugin_7",
                                "macc-iba-formplugin"));
                model.setValue(RISKCHECKITEM, null);
                return;
            } else {
                riskItems = riskItemsMap.keySet();
                this.getPageCache().put("riskItemId", SerializationUtils.toJsonString(riskItems));
            }
            // 风险所属组织是否有风险检查项使用权
            Set<Object> riskItemSet = RiskCheckHelper.validateRiskItem(riskItems, orgSet.toArray());
            Set<Object> riskItemIds = new HashSet<>(riskItems);
            riskItemIds.removeAll(riskItemSet);
            Map<Object, DynamicObject> riskItemMap =
                    BusinessDataServiceHelper.loadFromCache(riskItemIds.toArray(), "iba_riskitem");
            // Equal sizes mean none is usable: their numbers are listed and the scan stops, with
            // no option to continue.
            if (riskItemIds.size() == riskItems.size()) {
                List<String> riskItemNumbers =
                        riskItemMap.values().stream().map(s -> s.getString("number")).collect(Collectors.toList());
                this.getView().showMessage(ResManager
                                .loadKDString("该组织无法使用下列风险检查项，请前往风险检查项列表维护风险检查项数据。", "RSARiskCheckFormPlugin_8",
                                        "macc-iba-formplugin"),
                        String.join("、", riskItemNumbers), MessageTypes.Default);
                return;
            }
            // Some are usable: the user is asked to continue, and Yes in confirmCallBack goes to
            // repetitiveExecution, which reads the cached riskItemId.
            if (!riskItemIds.isEmpty()) {
                List<String> riskItemNumbers =
                        riskItemMap.values().stream().map(s -> s.getString("number")).collect(Collectors.toList());
                if (isRisk) {
                    this.getView().showConfirm(
                            String.format(
                                    ResManager.loadKDString(
                                            "因该组织无法使用所选风险关联的风险检查项（%s），系统将不会执行扫描这些检查项，请确认是否继续扫描。",
                                            "RSARiskCheckFormPlugin_9", "macc-iba-formplugin"),
                                    String.join("，", riskItemNumbers)),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("activatecheck", this));
                    return;
                }
                this.getView()
                        .showConfirm(
                                String.format(
                                        ResManager.loadKDString(
                                                "因该组织无法使用所选风险检查项（%s），系统将不会执行扫描这些检查项，请确认是否继续扫描。",
                                                "RSARiskCheckFormPlugin_10", "macc-iba-formplugin"),
                                        String.join("，", riskItemNumbers)),
                                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("activatecheck", this));
                return;
            }
            // Every item passed the permission check here; they are reloaded in full for the
            // indicator check.
            riskItemMap = BusinessDataServiceHelper.loadFromCache(riskItems.toArray(), "iba_riskitem");
            // The keys of this map are the items whose indicators the organisations can use; an
            // empty map means no item can run, and only a message is shown.
            Map<Object, Map<Object, List<Object>>> riskItemOrgMap =
                    RiskCheckHelper.getRiskItemFasOrgMap(riskItemMap, orgSet.toArray());
            if (riskItemOrgMap.isEmpty()) {
                List<String> riskItemNumbers =
                        riskItemMap.values().stream().map(s -> s.getString("number")).collect(Collectors.toList());
                this.getView().showMessage(ResManager
                                .loadKDString("该组织无法使用下列风险检查项关联的指标，请前往指标列表维护指标数据。", "RSARiskCheckFormPlugin_11",
                                        "macc-iba-formplugin"),
                        String.join("、", riskItemNumbers), MessageTypes.Default);
            } else {
                // What remains after removing those keys are the items blocked by indicator
                // access; they are listed in the confirmation, whose wording depends on risk or
                // item mode.
                riskItems.removeAll(riskItemOrgMap.keySet());
                // 存在风险不能执行的风险检查项
                if (!riskItems.isEmpty()) {
                    // Copied to an effectively final variable so the filter lambda can capture it.
                    Set<Object> finalRiskItems = riskItems;
                    List<String> riskItemNumbers = riskItemMap.values().stream()
                            .filter(s -> finalRiskItems.contains(s.get("id"))).map(s -> s.getString("number"))
                            .collect(Collectors.toList());
                    if (isRisk) {
                        this.getView().showConfirm(
                                String.format(
                                        ResManager.loadKDString(
                                                "因该组织无法使用所选风险关联的风险检查项（%s）关联的指标，系统将不会执行扫描这些检查项，请确认是否继续扫描。",
                                                "RSARiskCheckFormPlugin_12", "macc-iba-formplugin"),
                                        String.join("，", riskItemNumbers)),
                                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("activatecheck", this));
                    } else {
                        this.getView().showConfirm(
                                String.format(
                                        ResManager.loadKDString(
                                                "因该组织无法使用所选风险检查项（%s）关联的指标，系统将不会执行扫描这些检查项，请确认是否继续扫描。",
                                                "RSARiskCheckFormPlugin_13", "macc-iba-formplugin"),
                                        String.join("，", riskItemNumbers)),
                                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("activatecheck", this));
                    }
                } else {
                    // Every item passed both checks, so the run continues without asking.
                    repetitiveExecution();
                }
            }
        } else {
            // Nothing left after removing the nomatchitem ids, or nothing was resolved at all: the
            // item field is cleared and no scan starts.
            this.getView().showTipNotification(
                    ResManager.loadKDString("没有可执行的风险检查项。", "RSARiskCheckFormPlugin_6", "macc-iba-formplugin"));
            model.setValue(RISKCHECKITEM, null);
        }
    }

    /**
     * Warns before scanning items that already have execution logs for the same organisations and
     * periods. Either no repeat is found or the user confirms through "activate_riskCheck", and
     * both lead to activateRiskCheck. It needs riskItemId to have been cached by
     * checkOrgFasPermission; without it the scan stops with a tip.
     */
    private void repetitiveExecution() {
        IDataModel model = this.getModel();
        Set<Long> orgSet = ((MulBasedataDynamicObjectCollection) model.getValue(ORG)).stream()
                .map(dynamicObject -> dynamicObject.getLong(FBASEDATAID_ID)).collect(Collectors.toSet());
        // 获取分析期间
        Object analysisPeriodId =
                model.getValue(ANALYSISPERIOD) == null ? null : ((DynamicObject) model.getValue(ANALYSISPERIOD)).getPkValue();
        // 获取会计期间
        Object periodId = model.getValue(PERIOD) == null ? null : ((DynamicObject) model.getValue(PERIOD)).getPkValue();
        // 获取风险检查项id
        Set<Object> riskItems =
                getPageCache().get("riskItemId") == null ? null : (Set<Object>) SerializationUtils.fromJsonString(getPageCache().get("riskItemId"), Set.class);
        boolean isRisk = "0".equals(model.getValue(SCANOBJECT).toString());
        if (riskItems == null || riskItems.isEmpty()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("没有可执行的风险检查项。", "RSARiskCheckFormPlugin_6", "macc-iba-formplugin"));
            return;
        }
        String timeType = model.getValue(TIMETYPE).toString();
        // Stays null while no repeat is found; checkRepetitiveExecution creates it on the first
        // hit, and both time types append to the same text.
        StringBuilder confirmMessageSb = null;
        // Each selected time type checks logs against its own period: the accounting period for
        // bd_period and the analysis period for iba_analysisperiod; with both selected, both
        // checks run.
        if (timeType.contains("bd_period")) {
            confirmMessageSb = checkRepetitiveExecution(orgSet, periodId, riskItems, confirmMessageSb, isRisk);
        }
        if (timeType.contains("iba_analysisperiod")) {
            confirmMessageSb =
                    checkRepetitiveExecution(orgSet, analysisPeriodId, riskItems, confirmMessageSb, isRisk);
        }
        // 存在重复执行的风险检查项，进行提示
        if (confirmMessageSb != null) {
            // A non-null builder means at least one repeat, so the user decides; otherwise the run
            // starts at once.
            this.getView().showConfirm(confirmMessageSb.toString(), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("activate_riskCheck", this));
        } else {
            activateRiskCheck();
        }
    }

    /**
     * 拼接已执行过风险检查的组织提示
     *
     * @param orgSet 组织集合
     * @param periodId 期间ID
     * @param riskItemsOrRiskIds 风险检查项集合或风险ID集合
     * @param tips 提示消息
     * @param isRisk 是否为风险
     * @return 提示消息
     */
    private StringBuilder checkRepetitiveExecution(Set<Long> orgSet, Object periodId,
            Set<Object> riskItemsOrRiskIds, StringBuilder tips, boolean isRisk) {
        // Appends one line per check item, naming the organisations that already have a log. A
        // builder passed in is extended; a null one is created with the heading only when there is
        // something to report, so null still means no repeats.
        Map<Object, DynamicObject> exeLogDyn = checkActiveFields(orgSet, periodId, riskItemsOrRiskIds);
        if (!exeLogDyn.isEmpty()) {
            if (tips == null) {
                tips = new StringBuilder();
                tips.append(ResManager.loadKDString("以下组织在所选择的期间下已执行过风险检查,请确认是否继续执行: ", "RSARiskCheckFormPlugin_14",
                        "macc-iba-formplugin")).append("\r\n");
            }
            // 写入风险组织
            Set<String> orgMessageSet = new HashSet<>(10);
            // Grouping state: riskItem is the name of the item being collected and orgMessageSet
            // holds its organisation names; the order of names within a set is not fixed.
            String riskItem = null;
            for (DynamicObject value : exeLogDyn.values()) {
                String riskItemName = value.getString("riskitem.name");
                // A name change flushes the previous group and starts a new one. Rows (A,org1),
                // (A,org2), (B,org1) give "检查项(A)：组织(org1、org2)；" in the loop and B's line after
                // it.
                if (!riskItemName.equals(riskItem)) {
                    // The set is empty only on the first row, so no line is written before any
                    // group has content.
                    if (!orgMessageSet.isEmpty()) {
                        tips.append(String.format(
                                ResManager.loadKDString("检查项(%1$s)：组织(%2$s)；", "RSARiskCheckFormPlugin_15",
                                        "macc-iba-formplugin"),
                                riskItem, StringUtils.join(orgMessageSet, '、'))).append("\r\n");
                    }
                    riskItem = riskItemName;
                    orgMessageSet = new HashSet<>(10);
                }
                orgMessageSet.add(value.getString("org.name"));
            }
            // Writes the last group, which the loop never flushes.
            tips.append(String.format(
                    ResManager.loadKDString("检查项(%1$s)：组织(%2$s)；", "RSARiskCheckFormPlugin_15",
                            "macc-iba-formplugin"),
                    riskItem, StringUtils.join(orgMessageSet, '、'))).append("\r\n");
        }
        return tips;
    }

    /**
     * Builds calculation DTOs from the cached items, the organisations, both periods and, in risk
     * mode, the cached riskMap. It then starts the background task and the progress bar; from then
     * on, results arrive only through onProgress.
     */
    private void activateRiskCheck() {
        IDataModel model = this.getModel();
        Set<Long> orgSet = ((MulBasedataDynamicObjectCollection) model.getValue(ORG)).stream()
                .map(dynamicObject -> dynamicObject.getLong(FBASEDATAID_ID)).collect(Collectors.toSet());
        // 获取分析期间
        Object analysisPeriodId =
                model.getValue(ANALYSISPERIOD) == null ? null : ((DynamicObject) model.getValue(ANALYSISPERIOD)).getPkValue();
        // 获取会计期间
        Object periodId = model.getValue(PERIOD) == null ? null : ((DynamicObject) model.getValue(PERIOD)).getPkValue();
        // 加载风险检查项id
        Set<Object> riskItems =
                getPageCache().get("riskItemId") == null ? null : (Set<Object>) SerializationUtils.fromJsonString(getPageCache().get("riskItemId"), Set.class);
        boolean isRisk = "0".equals(model.getValue(SCANOBJECT).toString());
        // Stays null in item mode, so buildCalculateDTOs gets no risk grouping.
        Map<Long, List<Long>> riskMap = null;
        if (isRisk) {
            riskMap = getPageCache().get("riskMap") == null ? null :
                    (Map<Long, List<Long>>) SerializationUtils.deSerializeFromBase64(getPageCache().get("riskMap"));
        }
        if (riskItems == null || riskItems.isEmpty()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("没有可执行的风险检查项。", "RSARiskCheckFormPlugin_6", "macc-iba-formplugin"));
            return;
        }
        List<RiskCalculateDTO> riskCalculateDTOS = RiskCheckHelper.buildCalculateDTOs(riskItems.toArray(), orgSet.toArray(), periodId,
                analysisPeriodId, riskMap);
        // No DTO was built: the tip lists the item numbers joined by commas, and substring cuts
        // the final comma, e.g. "A1,B2," becomes "A1,B2".
        if (riskCalculateDTOS.isEmpty()) {
            StringBuilder tipSb = new StringBuilder();
            QFilter qFilter = new QFilter("id", "in", riskItems);
            Map<Object, DynamicObject> riskItemsMap = BusinessDataServiceHelper.loadFromCache("iba_riskitem",
                    new QFilter[] {qFilter});
            for (DynamicObject value : riskItemsMap.values()) {
                tipSb.append(value.getString("number")).append(",");
            }
            this.getView()
                    .showTipNotification(
                            String.format(ResManager.loadKDString(
                                            "该组织无法使用所选检查项（%s）关联的指标，请前往指标列表维护指标数据。", "RSARiskCheckFormPlugin_16",
                                            "macc-iba-formplugin"), tipSb.substring(0, tipSb.length() - 1)));
            return;
        }
        // 生成任务key，用于后续获取执行异常，执行风险数
        String taskKey = String.valueOf(DBServiceHelper.genGlobalLongId());
        this.getPageCache().put(CACHE_TASKKEY, taskKey);
        // 设置成功风险条数为0
        model.setValue("successcount", 0);
        // 设置风险检查总数量
        model.setValue("riskitemcount", riskCalculateDTOS.size());
        // The task receives the key and the DTO list; executeOnce runs it on a pool thread, so
        // this method returns before any calculation is done.
        RSALazyCalculateTask task = new RSALazyCalculateTask(taskKey, riskCalculateDTOS, 1);
        ThreadPools.executeOnce("RSARiskCheckFormPlugin", task);
        // The bar starts at 0 before the layout switches; setVisible(true) then shows the progress
        // area and the animated image.
        startProgressBar();
        setVisible(true);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();
        // Only a Yes result continues, and the two ids chain the prompts: "activatecheck"
        // re-enters at repetitiveExecution, which may prompt again, and "activate_riskCheck"
        // starts the run.
        if ("activate_riskCheck".equals(callBackId) && MessageBoxResult.Yes.equals(mbce.getResult())) {
            activateRiskCheck();
        } else if ("activatecheck".equals(callBackId) && MessageBoxResult.Yes.equals(mbce.getResult())) {
            repetitiveExecution();
        }
    }

    /**
     * 开始动态进度条
     */
    private void startProgressBar() {
        ProgressBar progressBar = (ProgressBar) this.getControl(PROGRESSBARAP);
        // Resets the bar to 0 before starting, so a second run does not begin from the last run's
        // percentage.
        progressBar.setPercent(0);
        progressBar.start();
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent event) {
        Object source = event.getSource();
        if (source instanceof MulBasedataEdit) {
            if (ORG.equals(((MulBasedataEdit) source).getKey())) {
                // The result is used only for its tip: choosing organisations that have no usable
                // check item warns at once.
                checkAvailableRiskItem();
            }
        } else if (source instanceof BasedataEdit) {
            if (PERIODTYPE.equals(((BasedataEdit) source).getKey())) {
                // A new period type invalidates the period, whose F7 is filtered by period type in
                // beforeF7Select.
                this.getModel().setValue(PERIOD, null);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        switch (key) {
            // Risk and item choices depend on the organisations, so any organisation change clears
            // them, including the hidden RISKID_TAG.
            case ORG:
                model.setValue(RISKCHECKITEM, null);
                model.setValue(RISK, null);
                model.setValue(RISKID_TAG, null);
                break;
            case TIMETYPE:
                Map<String, Object> mustMap = new HashMap<>();
                Map<String, Object> notMustMap = new HashMap<>();
                Map<String, Object> mustInput = new HashMap<>();
                Map<String, Object> noMustInput = new HashMap<>();
                mustInput.put("mi", true);
                noMustInput.put("mi", false);
                mustMap.put("item", mustInput);
                notMustMap.put("item", noMustInput);
                // A null time type leaves every required flag as it was.
                if (this.getModel().getValue(TIMETYPE) != null) {
                    String timeType = this.getModel().getValue(TIMETYPE).toString();
                    // 同时选择了会计期间和分析期间
                    if (timeType.contains(BD_PERIOD) && timeType.contains(PA_ANALYSISPERIOD)) {
                        // contains() tests the comma-wrapped constants, e.g. ",bd_period," inside
                        // ",bd_period,iba_analysisperiod,", so with both types all three period
                        // fields become required.
                        view.updateControlMetadata(PERIODTYPE, mustMap);
                        view.updateControlMetadata(PERIOD, mustMap);
                        view.updateControlMetadata(ANALYSISPERIOD, mustMap);
                    } else if (timeType.contains(BD_PERIOD)) {
                        // Accounting only: period type and period become required, and the
                        // analysis period loses the flag and is cleared.
                        view.updateControlMetadata(PERIODTYPE, mustMap);
                        view.updateControlMetadata(PERIOD, mustMap);
                        view.updateControlMetadata(ANALYSISPERIOD, notMustMap);
                        // 清空分析期间
                        model.setValue(ANALYSISPERIOD, null);
                        // 只选择了分析期间
                    } else if (timeType.contains(PA_ANALYSISPERIOD)) {
                        // Analysis only: the accounting fields lose the flag and the period is
                        // cleared, while the analysis period becomes required.
                        view.updateControlMetadata(PERIODTYPE, notMustMap);
                        view.updateControlMetadata(PERIOD, notMustMap);
                        view.updateControlMetadata(ANALYSISPERIOD, mustMap);
                        model.setValue(PERIOD, null);
                    }
                }
                break;
            case SCANOBJECT:
                // "1" selects items, so the risk text and tag are cleared; any other value selects
                // risks and clears the items.
                String scanObject = this.getModel().getValue(SCANOBJECT).toString();
                // 执行对象为风险检查项时清空风险，否则清空风险检查项
                if ("1".equals(scanObject)) {
                    model.setValue(RISK, null);
                    model.setValue(RISKID_TAG, null);
                } else {
                    model.setValue(RISKCHECKITEM, null);
                }
                break;
            case RISK:
                // Clearing the risk text also clears the id tag, so later steps fall back to all
                // available risks rather than use an old selection.
                ChangeData changeData = e.getChangeSet()[0];
                if (changeData.getNewValue() == null || StringUtils.isEmpty(changeData.getNewValue().toString())) {
                    model.setValue(RISKID_TAG, "");
                    model.setValue("riskid", "");
                }
                break;
            default:
                break;
        }
    }

    /**
     * 返回所选组织下可用的-检查项
     *
     * @return 风险检查项的ID列表
     */
    private Set<Object> checkAvailableRiskItem() {
        IDataModel model = this.getModel();
        Object org = model.getValue(ORG);
        // Returns the ids RiskCheckHelper reports as usable by the selected organisations, with a
        // tip when there are none; with no organisation it returns an empty set and shows no tip.
        if (org != null && !((MulBasedataDynamicObjectCollection) org).isEmpty()) {
            Set<Long> orgList = ((MulBasedataDynamicObjectCollection) org).stream()
                    .map(dynamicObject -> dynamicObject.getLong(FBASEDATAID_ID)).collect(Collectors.toSet());
            Set<Object> entityIdRetainSet = null;
            entityIdRetainSet = RiskCheckHelper.checkAvailableRiskItem(orgList);
            if (entityIdRetainSet.isEmpty()) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("所选择组织下没有可用的风险检查项，请重新选择。", "RSARiskCheckFormPlugin_17",
                                "macc-iba-formplugin"));
            }
            return entityIdRetainSet;
        }
        return Collections.emptySet();
    }

    private Set<Object> checkAvailableRisk() {
        IDataModel model = this.getModel();
        Object org = model.getValue(ORG);
        if (org != null && !((MulBasedataDynamicObjectCollection) org).isEmpty()) {
            Set<Long> orgList = ((MulBasedataDynamicObjectCollection) org).stream()
                    .map(dynamicObject -> dynamicObject.getLong(FBASEDATAID_ID)).collect(Collectors.toSet());
            // Same contract for risks; the list is copied into a HashSet, so duplicate ids
            // collapse and callers can modify the result.
            List<Object> riskIdRetainList = RiskCheckHelper.checkAvailableRisk(orgList);
            if (riskIdRetainList.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("所选择组织下没有可用的风险，请重新选择。",
                        "RSARiskCheckFormPlugin_18", "macc-iba-formplugin"));
            }
            return new HashSet<>(riskIdRetainList);
        }
        return Collections.emptySet();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        IDataModel model = this.getModel();
        String key = ((BasedataEdit) event.getSource()).getKey();
        switch (key) {
            // Item picker: needs organisations and offers only usable items; an empty result
            // cancels the picker, the tip coming from checkAvailableRiskItem.
            case RISKCHECKITEM:
                Object org = model.getValue(ORG);
                if (org == null || ((MulBasedataDynamicObjectCollection) org).isEmpty()) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请按要求填写“组织”。", "RSARiskCheckFormPlugin_2",
                                    "macc-iba-formplugin"));
                    model.setValue(ORG, null);
                    event.setCancel(Boolean.TRUE);
                    return;
                }
                Set<Object> riskItemIds = checkAvailableRiskItem();
                if (CollectionUtils.isEmpty(riskItemIds)) {
                    event.setCancel(true);
                    return;
                }
                QFilter riskQFilter = new QFilter("id", "in", riskItemIds);
                event.addCustomQFilter(riskQFilter);
                break;
            // The period list is filtered by period type only when the accounting type is
            // selected; without a period type the picker is cancelled with a tip.
            case PERIOD:
                // 如果选择了会计期间类型
                if (model.getValue(TIMETYPE) != null
                        && model.getValue(TIMETYPE).toString().contains(BD_PERIOD)) {
                    Object value = model.getValue(PERIODTYPE);
                    if (value == null) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("请按要求填写“会计期间类型”。", "RSARiskCheckFormPlugin_19",
                                        "macc-iba-formplugin"));
                        model.setValue(PERIODTYPE, null);
                        event.setCancel(true);
                        break;
                    }
                    QFilter qFilter = new QFilter("periodtype", "=", ((DynamicObject) value).getLong("id"));
                    event.addCustomQFilter(qFilter);
                }
                break;
            case ORG:
                // The organisation picker is limited to the ids OrgHelper returns for
                // iba_riskcheck.
                List<Long> permOrgSet = OrgHelper.getPermOrgList("iba_riskcheck", "56C/W8U2V9AC");
                event.addCustomQFilter(new QFilter("id", "in", permOrgSet));
                break;
            default:
                break;
        }
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        // Runs on every tick and reads the counters from the IBA app cache under keys built from
        // the cached task key; before activateRiskCheck has run, that key is absent.
        String taskKey = this.getPageCache().get(CACHE_TASKKEY);
        ProgressBar progressBar = (ProgressBar) this.getControl(PROGRESSBARAP);
        IDataModel model = this.getModel();
        String errorMessage = cache.get("prefix_iba_cache_error" + taskKey, String.class);
        Integer riskCount = cache.get("prefix_iba_cache" + taskKey, Integer.class);
        Integer failRiskCount = cache.get("prefix_iba_cache_fail" + taskKey, Integer.class);
        // Missing counters count as 0, e.g. before the first item has finished.
        if (riskCount == null) {
            riskCount = 0;
        }
        if (failRiskCount == null) {
            failRiskCount = 0;
        }
        // Any error text ends the run: the bar stops, the partial success count is shown, the back
        // button and error line appear, and no result entry is built.
        if (StringUtils.isNotEmpty(errorMessage)) {
            this.getView().showTipNotification(errorMessage);
            this.changeImage("imageap", staticUrl);
            // 停止进度条
            progressBar.stop();
            model.setValue("successcount", riskCount);
            // 显示返回按钮
            this.getView().setVisible(Boolean.TRUE, BUTTON_BACK1, ERRORMESSAGE);
            model.setValue(ERRORMESSAGE, ResManager
                    .loadKDString("风险检查项执行异常。", "RSARiskCheckFormPlugin_20", "macc-iba-formplugin"));
            this.getView().updateView("progresstext");
            return;
        }
        int totalRiskCount = 0;
        // A missing total stays 0.
        if (cache.get("prefix_iba_riskitem_count" + taskKey, Integer.class) != null) {
            totalRiskCount = cache.get("prefix_iba_riskitem_count" + taskKey, Integer.class);
        }
        // 把总共执行风险检查项的个数保存到模型中备用
        model.setValue("riskitemcount", totalRiskCount);
        model.setValue("totalriskitemtext", totalRiskCount);
        // 将执行成功的风险检查项数量保存至模型中备用
        model.setValue("successcount", riskCount);
        // Percentage is finished items, successes plus failures, over the total: 3 successes and 1
        // failure of 8 give 4/8*100 = 50.
        int percent = (int) ((double) (riskCount + failRiskCount) / totalRiskCount * 100);
        // Reaches 100 only when every item is counted; the end view then also needs the statistics
        // JSON.
        if (percent == 100) {
            String statisticDtoString = cache.get("prefix_iba_statistics_cache" + taskKey, String.class);
            // 统计数据还没推送到缓存中时，进度条保留99%，取不到统计缓存则会一直保留
            if (StringUtils.isEmpty(statisticDtoString)) {
                // Without statistics yet, one item fewer is reported, e.g. 100 of 100 gives
                // (100-1)/100*100 = 99, and the next tick checks again.
                progressEvent.setProgress((int) ((double) (riskCount + failRiskCount - 1) / totalRiskCount * 100));
                return;
            }
            // Statistics are present: restore the static image, stop the bar and switch to the
            // result page.
            this.changeImage("imageap", staticUrl);
            // 停止进度条
            progressBar.stop();
            // 展示成功或失败界面
            this.showEndView(riskCount, statisticDtoString);
            // 展示详细信息分录
            this.getView().setVisible(Boolean.TRUE, "detailinfo");
            // 隐藏核心工作分页签
            this.getView().setVisible(Boolean.FALSE, "corecontentap");
        }
        // Also reached at 100 after the end view is built, so the bar ends at 100.
        progressEvent.setProgress(percent);
    }

    /**
     * 任务执行完毕，弹出执行成功还是失败结果
     *
     * @param riskItemCount 成功或失败风险检查项的数量
     * @param statisticDtoString 统计DTO的JSON字符串
     */
    public void showEndView(Integer riskItemCount, String statisticDtoString) {
        // Fills the summary fields and rebuilds the result entry from the statistics DTO, writing
        // a success row and a failure row for each organisation and time type that has data. It
        // caches the DTO maps as JSON for cellClick and the execution-log link. A null or empty
        // statistics string leaves the counts null and adds no per-type rows.
        RiskCheckStatisticsDTO dto = null;
        if (StringUtils.isNotEmpty(statisticDtoString)) {
            try {
                dto = JSONUtils.cast(statisticDtoString, RiskCheckStatisticsDTO.class);
            } catch (IOException e) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("反序列化统计类错误，请联系管理员。", "RSARiskCheckFormPlugin_1",
                                "macc-iba-formplugin"));
                return;
            }
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        Set<Long> orgSet = ((MulBasedataDynamicObjectCollection) model.getValue(ORG)).stream()
                .map(dynamicObject -> dynamicObject.getLong(FBASEDATAID_ID)).collect(Collectors.toSet());
        Object periodId =
                model.getValue(PERIOD) == null ? null : ((DynamicObject) model.getValue(PERIOD)).getPkValue();
        Object analysisPeriod =
                model.getValue(ANALYSISPERIOD) == null ? null : ((DynamicObject) model.getValue(ANALYSISPERIOD)).getPkValue();
        // Split the same way as in click: ",bd_period," yields ["bd_period"].
        String timeType = model.getValue(TIMETYPE).toString();
        // 执行时间类型
        String[] timeTypeSplit = timeType.substring(1, timeType.length() - 1).split(",");
        // 修改布局
        model.beginInit();
        // 展示期间列表
        StringBuilder periodTextSb = new StringBuilder();
        // The period text lists the analysis period, then the accounting period, e.g. "A1、P1";
        // with only an analysis period it ends in "、", and with only an accounting period it is
        // just "P1".
        if (model.getValue(ANALYSISPERIOD) != null) {
            periodTextSb.append(((DynamicObject) model.getValue(ANALYSISPERIOD)).getString("name")).append("、");
        }
        if (model.getValue(PERIOD) != null) {
            periodTextSb.append(((DynamicObject) model.getValue(PERIOD)).getString("name"));
        }
        // riskcount exists only after a risk-mode scan; otherwise 0 is used.
        int riskCountTotal =
                StringUtils.isEmpty(this.getPageCache().get("riskcount")) ? 0 : Integer.parseInt(this.getPageCache().get("riskcount"));
        Map<Long, Long> noItemRiskMap = null;
        try {
            // Read once and then removed, so rows for risks without items appear only in the
            // result of the run that stored them.
            noItemRiskMap = this.getPageCache().get("noItemRiskMap") == null ? null :
                    (Map<Long, Long>) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("noItemRiskMap"));
            this.getPageCache().remove("noItemRiskMap");
        } catch (Exception e) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("序列化统计类错误，请联系管理员。", "RSARiskCheckFormPlugin_21",
                            "macc-iba-formplugin"));
            model.endInit();
            return;
        }
        model.setValue("periodtext", periodTextSb.toString());
        model.setValue("riskitemtext", riskItemCount);
        model.setValue("failriskitemtext", dto == null ? null : dto.getFailRiskItemCount());
        // Totals come from the page cache and errors from the DTO, so successes are the
        // difference: 5 risks with 2 errors show 3.
        model.setValue("totalriskcount", dto == null ? null : riskCountTotal);
        model.setValue("risksuccess", dto == null ? null : riskCountTotal - dto.getErrorRiskCount());
        model.setValue("riskerror", dto == null ? null : dto.getErrorRiskCount());
        // 删除分页签分录，重新构建分页签集合
        model.deleteEntryData("entryentity");
        // The field order declared here must match the argument order of every addRow below.
        TableValueSetter vs = new TableValueSetter();
        vs.addField(ORGENTRY);
        vs.addField(PERIODENTRY);
        vs.addField(ANALPERIODENTRY);
        vs.addField("status");
        vs.addField("riskentry");
        vs.addField("riskitementry");
        vs.addField("riskevent");
        vs.addField("timetypeentry");
        for (Long orgId : orgSet) {
            // 不为空，说明有风险检查项执行成功或失败
            if (dto != null) {
                for (String type : timeTypeSplit) {
                    // Statistics maps are keyed "orgId-timeType", e.g. "1001-bd_period" for
                    // organisation 1001 and the accounting type; a missing key counts as 0 events.
                    int riskEventCount =
                            dto.getRiskEventCountMap().get(orgId + "-" + type) == null ? 0
                                    : dto.getRiskEventCountMap().get(orgId + "-" + type).size();
                    // A success row (status "0") is written only when items or risks succeeded
                    // under that key. The period column gets the accounting period only on
                    // bd_period rows, the analysis column only on analysis rows, and 0 otherwise.
                    if (dto.getRiskItemCountMap().get(orgId + "-" + type) != null
                            || dto.getRiskCountMap().get(orgId + "-" + type) != null) {
                        // 成功的风险检查项个数
                        int riskItemEntryCount =
                                dto.getRiskItemCountMap().get(orgId + "-" + type) == null ? 0
                                        : dto.getRiskItemCountMap().get(orgId + "-" + type).size();
                        // 成功的风险个数
                        int riskCount =
                                dto.getRiskCountMap().get(orgId + "-" + type) == null ? 0
                                        : dto.getRiskCountMap().get(orgId + "-" + type).size();
                        vs.addRow(orgId, type.equals(TimeTypeEnum.BD_PERIOD.getCode()) ? periodId :
                                        0L, type.equals(TimeTypeEnum.PA_ANALYSISPERIOD.getCode()) ? analysisPeriod : 0L,
                                "0", riskCount, riskItemEntryCount, riskEventCount, type);
                    }
                    // A failure row (status "1") is decided independently, so one organisation and
                    // type can have both rows; its event count is always 0.
                    if (dto.getErrorRiskItemMap().get(orgId + "-" + type) != null
                            || dto.getErrorRiskMap().get(orgId + "-" + type) != null) {
                        // 失败的风险检查项个数
                        int riskItemEntryCount =
                                dto.getErrorRiskItemMap().get(orgId + "-" + type) == null ? 0
                                        : dto.getErrorRiskItemMap().get(orgId + "-" + type).size();
                        // 失败的风险个数
                        int riskCount =
                                dto.getErrorRiskMap().get(orgId + "-" + type) == null ? 0
                                        : dto.getErrorRiskMap().get(orgId + "-" + type).size();
                        vs.addRow(orgId, type.equals(TimeTypeEnum.BD_PERIOD.getCode()) ? periodId :
                                        0L, type.equals(TimeTypeEnum.PA_ANALYSISPERIOD.getCode()) ? analysisPeriod : 0L,
                                "1", riskCount, riskItemEntryCount, 0, type);
                    }
                }
            }
        }
        // 从风险执行成功条目中添加无检查项的风险
        // 存储风险条目对应的风险id，key为组织id-执行时间类型
        Map<String, Set<Long>> riskEntryMap = dto == null ? new HashMap<>(10) : dto.getRiskCountMap();
        // Each risk without items gets a success row with an empty time type, and its id is put
        // under "orgId-", e.g. "1001-". cellClick joins the row's empty time type the same way and
        // finds it. When a DTO exists, riskEntryMap is its own risk map, so these entries go into
        // it.
        if (noItemRiskMap != null && !noItemRiskMap.isEmpty()) {
            for (Map.Entry<Long, Long> entry : noItemRiskMap.entrySet()) {
                vs.addRow(entry.getValue(), 0L, 0L, "0", 1, 0, 0, "");
                // 写入风险和组织，key为orgId-，与执行时间类型无关
                riskEntryMap.computeIfAbsent(entry.getValue() + "-", k -> new HashSet<>()).add(entry.getKey());
            }
        }
        if (dto != null) {
            // The maps are cached as JSON strings because cellClick runs in later requests and
            // parses them again on each click.
            try {
                // 保存风险检查项到缓存中
                this.getPageCache().put("riskItem", JSONUtils.toString(dto.getRiskItemCountMap()));
                // 保存风险预警到缓存中
                this.getPageCache().put("riskEvent", JSONUtils.toString(dto.getRiskEventCountMap()));
                // 保存执行日志单据主键到缓存中
                this.getPageCache().put("riskExeLog", JSONUtils.toString(dto.getExeLogIds()));
                // 保存风险条目的风险id到缓存中
                this.getPageCache().put("riskEntryId", JSONUtils.toString(riskEntryMap));
                // 保存失败风险检查项到缓存中
                this.getPageCache().put("errorRiskItem", JSONUtils.toString(dto.getErrorRiskItemMap()));
                // 保存失败风险到缓存中
                this.getPageCache().put("errorRisk", JSONUtils.toString(dto.getErrorRiskMap()));
            } catch (IOException e) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("序列化统计类错误，请联系管理员。", "RSARiskCheckFormPlugin_21",
                                "macc-iba-formplugin"));
                model.endInit();
                return;
            }
        }
        // Rows are created in one batch; endInit closes the init bracket opened by beginInit
        // before the detail panel is refreshed.
        model.batchCreateNewEntryRow("entryentity", vs);
        model.endInit();
        this.getView().updateView("detailinfo");
    }

    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        int row = cellClickEvent.getRow();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // Clicks on the header give a negative row, and rows without a time type are ignored.
        if (row < 0 || model.getValue("timetypeentry", row) == null) {
            return;
        }
        String timeType = model.getValue("timetypeentry", row).toString();
        String status = model.getValue("status", row).toString();
        switch (cellClickEvent.getFieldKey()) {
            // Status "0" reads the success item map and any other status the failure map; nothing
            // opens when that cache entry is empty.
            case "riskitementry":
                // 存储风险单写入风险成功风险检查项个数，格式为HashMap<组织id-执行时间类型,风险检查项形集合>,
                // 用以后续查询执行成功风险检查项的风险检查项列表
                String riskItem = "0".equals(status) ? this.getPageCache().get("riskItem") :
                        this.getPageCache().get("errorRiskItem");
                if (StringUtils.isNotEmpty(riskItem)) {
                    ListShowParameter lsp = new ListShowParameter();
                    // 取组织列，拼接在组织-执行时间类型中查询
                    String orgId = ((DynamicObject) model.getValue(ORGENTRY, row)).getString("id");
                    try {
                        Map<String, Set<Long>> riskItemMap =
                                JSON.parseObject(riskItem, new TypeReference<Map<String, Set<Long>>>() {
                                }, new Feature[0]);
                        // The key joins the row's organisation id and time type, in the same form
                        // showEndView wrote it.
                        Set<Long> riskItemIds = riskItemMap.get(orgId + "-" + timeType);
                        if (riskItemIds == null || riskItemIds.isEmpty()) {
                            view.showTipNotification(
                                    ResManager.loadKDString("没有关联数据。", "RSARiskCheckFormPlugin_0",
                                            "macc-iba-formplugin"));
                            return;
                        }
                        LinkQueryPkIdCollection linkQueryPkIdCollection = new LinkQueryPkIdCollection();
                        riskItemIds.forEach(linkQueryPkIdCollection::addLinkQueryPkId);
                        lsp.setLinkQueryPkIdCollection(linkQueryPkIdCollection);
                    } catch (Exception e) {
                        view.showTipNotification(
                                ResManager.loadKDString("反序列化统计类错误，请联系管理员。", "RSARiskCheckFormPlugin_1",
                                        "macc-iba-formplugin"));
                        return;
                    }
                    // The organisation id and form marker are passed to the opened list along with
                    // the linked ids.
                    lsp.setCustomParam("orgId", orgId);
                    // 风险检查项单据标识
                    lsp.setBillFormId("iba_riskitem");
                    // 风险检查项列表模板标识
                    lsp.setFormId("bos_templatetreelist");
                    // 视图方案标识
                    lsp.setFilterSchemeId("0");
                    lsp.setCustomParam(RISKCHECKFORM, RISKCHECKFORM);
                    lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    view.showForm(lsp);
                }
                break;
            // Events exist only for successful work, so this always reads the riskEvent map
            // whatever the row's status.
            case "riskevent":
                // 存储风险单写入风险预警信息，格式为HashMap<组织id-执行时间类型,风险预警形集合>,用以后续查询成功风险检查项的风险预警列表
                String riskEventJson = this.getPageCache().get("riskEvent");
                if (StringUtils.isNotEmpty(riskEventJson)) {
                    ListShowParameter lsp = new ListShowParameter();
                    // 取组织列，拼接在组织-执行时间类型中查询
                    String orgId = ((DynamicObject) model.getValue(ORGENTRY, row)).getString("id");
                    try {
                        Map<String, Set<Long>> riskEventMap =
                                JSON.parseObject(riskEventJson, new TypeReference<Map<String, Set<Long>>>() {
                                }, new Feature[0]);
                        Set<Long> riskEventIds = riskEventMap.get(orgId + "-" + timeType);
                        if (riskEventIds == null || riskEventIds.isEmpty()) {
                            view.showTipNotification(
                                    ResManager.loadKDString("没有关联数据。", "RSARiskCheckFormPlugin_0",
                                            "macc-iba-formplugin"));
                            return;
                        }
                        LinkQueryPkIdCollection linkQueryPkIdCollection = new LinkQueryPkIdCollection();
                        riskEventIds.forEach(linkQueryPkIdCollection::addLinkQueryPkId);
                        lsp.setLinkQueryPkIdCollection(linkQueryPkIdCollection);
                    } catch (Exception e) {
                        view.showTipNotification(
                                ResManager.loadKDString("反序列化统计类错误，请联系管理员。", "RSARiskCheckFormPlugin_1",
                                        "macc-iba-formplugin"));
                        return;
                    }
                    lsp.setCustomParam("orgId", orgId);
                    // 风险预警单据标识
                    lsp.setBillFormId("iba_riskevent");
                    // The event list also gets the row's time type, which is empty for rows of
                    // risks without items.
                    lsp.setCustomParam(TIMETYPE, timeType);
                    lsp.setFilterSchemeId("0");
                    lsp.setFormId("bos_list");
                    lsp.setCustomParam(RISKCHECKFORM, RISKCHECKFORM);
                    lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    view.showForm(lsp);
                }
                break;
            // Success rows read riskEntryId, which also holds risks without items under "orgId-";
            // failure rows read errorRisk.
            case "riskentry":
                // 获取存储的风险id
                String riskJson = "0".equals(status) ? this.getPageCache().get("riskEntryId") :
                        this.getPageCache().get("errorRisk");
                if (StringUtils.isNotEmpty(riskJson)) {
                    ListShowParameter lsp = new ListShowParameter();
                    // The Long id gives the same "orgId-timeType" key text as the String id used
                    // in the other cases.
                    Long orgId = ((DynamicObject) model.getValue(ORGENTRY, row)).getLong("id");
                    try {
                        Map<String, List<Long>> riskMap = JSON.parseObject(riskJson,
                                new TypeReference<Map<String, List<Long>>>() {
                        }, new Feature[0]);
                        List<Long> riskIds = riskMap.get(orgId + "-" + timeType);
                        if (riskIds == null || riskIds.isEmpty()) {
                            view.showTipNotification(
                                    ResManager.loadKDString("没有关联数据。", "RSARiskCheckFormPlugin_0",
                                            "macc-iba-formplugin"));
                            return;
                        }
                        LinkQueryPkIdCollection linkQueryPkIdCollection = new LinkQueryPkIdCollection();
                        riskIds.forEach(linkQueryPkIdCollection::addLinkQueryPkId);
                        lsp.setLinkQueryPkIdCollection(linkQueryPkIdCollection);
                    } catch (Exception e) {
                        view.showTipNotification(
                                ResManager.loadKDString("反序列化统计类错误，请联系管理员。", "RSARiskCheckFormPlugin_1",
                                        "macc-iba-formplugin"));
                        return;
                    }
                    // 风险单
                    lsp.setBillFormId("iba_risk");
                    // 视图方案编号
                    lsp.setFilterSchemeId("0");
                    // 风险列表模板
                    lsp.setFormId("bos_templatetreelist");
                    lsp.setCustomParam(RISKCHECKFORM, RISKCHECKFORM);
                    lsp.setCustomParam("orgid", orgId.toString());
                    lsp.setShowFilter(false);
                    lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    // 页面标题
                    lsp.setCaption(ResManager.loadKDString("风险列表", "RSARiskCheckFormPlugin_22",
                            "macc-iba-formplugin"));
                    view.showForm(lsp);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Double clicks do nothing; the listener interface requires the method.
     */
    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }

    /**
     * 校验参数
     *
     * @return false未通过
     */
    private boolean paramValidate() {
        // Collects every missing value into a single tip instead of stopping at the first, and
        // sets each offending field to null.
        boolean result = true;
        IDataModel model = this.getModel();
        Object org = model.getValue(ORG);
        StringBuilder tipSb = new StringBuilder();
        // 校验组织
        if (org == null || ((MulBasedataDynamicObjectCollection) org).isEmpty()) {
            tipSb.append(ResManager.loadKDString("所选组织不可用，请重新选择。", "RSARiskCheckFormPlugin_23",
                    "macc-iba-formplugin"));
            result = false;
            model.setValue(ORG, null);
        }
        // A null time type becomes a blank, so both contains tests below are false and no period
        // is required.
        String timeType = model.getValue(TIMETYPE) == null ? " " : model.getValue(TIMETYPE).toString();
        // 选择会计期间
        if (timeType.contains(BD_PERIOD)) {
            // 校验会计期间类型
            Object periodType = model.getValue(PERIODTYPE);
            if (periodType == null) {
                // The separator goes only between messages, never before the first.
                if (tipSb.length() > 0) {
                    tipSb.append("\n\r");
                }
                tipSb.append(ResManager.loadKDString("所选期间类型不可用，请重新选择。", "RSARiskCheckFormPlugin_24",
                        "macc-iba-formplugin"));
                result = false;
                model.setValue(PERIODTYPE, null);
            }
            Object period = model.getValue(PERIOD);
            if (period == null) {
                if (tipSb.length() > 0) {
                    tipSb.append("\n\r");
                }
                tipSb.append(ResManager.loadKDString("所选会计期间不可用，请重新选择。", "RSARiskCheckFormPlugin_25",
                        "macc-iba-formplugin"));
                result = false;
                model.setValue(PERIOD, null);
            }
        }
        // 选择分析期间
        if (timeType.contains(PA_ANALYSISPERIOD)) {
            Object period = model.getValue(ANALYSISPERIOD);
            // 校验分析期间
            if (period == null) {
                if (tipSb.length() > 0) {
                    tipSb.append("\n\r");
                }
                tipSb.append(ResManager.loadKDString("所选期间不可用，请重新选择。", "RSARiskCheckFormPlugin_26",
                        "macc-iba-formplugin"));
                result = false;
                model.setValue(ANALYSISPERIOD, null);
            }
        }
        if (!result) {
            this.getView().showTipNotification(tipSb.toString());
        }
        return result;
    }

    /**
     * 校验期间是否符合要求
     * @return 返回是否通过
     */
    private boolean checkPeriodMatch() {
        // Checks only when exactly one time type is chosen: each item's default dimensions must
        // include one that matches that type. A failing item either drops out quietly, when
        // nothing was chosen explicitly, or refuses the scan with a message naming the other type.
        IDataModel model = this.getModel();
        this.getPageCache().remove("nomatchitem");
        // 执行对象
        Object scanObject = model.getValue(SCANOBJECT);
        // 拿出选择的执行时间类型
        String timeTypeString = model.getValue(TIMETYPE).toString();
        // e.g. ",bd_period," gives one element, and both types give two.
        String[] timeTypes = timeTypeString.substring(1, timeTypeString.length() - 1).split(",");
        // With two types selected there is nothing to match, so the check passes.
        if (timeTypes.length == 2) {
            return true;
        }
        // 是否是无选择模式
        boolean noChoseCheckTag = false;
        // 时间类型
        String timeType = timeTypes[0];
        // 风险检查项-默认维度缓存
        Map<Long, List<Long>> riskItemMap = null;
        if ("1".equals(scanObject)) {
            Object riskCheckItem = model.getValue(RISKCHECKITEM);
            // Explicit item picks: item id to its default dimension ids, or null when the item has
            // none.
            if (riskCheckItem != null && !((MulBasedataDynamicObjectCollection) riskCheckItem).isEmpty()) {
                Set<Long> riskItemIds = ((MulBasedataDynamicObjectCollection) riskCheckItem).stream()
                        .map(x -> x.getLong(FBASEDATAID_ID)).collect(Collectors.toSet());
                Map<Object, DynamicObject> riskItemMaps =
                        BusinessDataServiceHelper.loadFromCache(riskItemIds.toArray(),
                                "iba_riskitem");
                riskItemMap = riskItemMaps.values().stream()
                        .collect(Collectors.toMap(x -> x.getLong("id"),
                                x -> x.get("defaultdimension") == null ? null :
                                        ((MulBasedataDynamicObjectCollection) x.get("defaultdimension")).stream()
                                                .map(y -> y.getLong(FBASEDATAID_ID)).collect(Collectors.toList())));
            } else {
                // 没有选择风险检查项或者风险
                noChoseCheckTag = true;
                // No items picked: the same map for every available item; the flag lets mismatches
                // be skipped rather than refused.
                Set<Object> riskItemIds = checkAvailableRiskItem();
                if (!riskItemIds.isEmpty()) {
                    Map<Object, DynamicObject> riskItemMaps =
                            BusinessDataServiceHelper.loadFromCache(riskItemIds.toArray(),
                                    "iba_riskitem");
                    riskItemMap = riskItemMaps.values().stream()
                            .collect(Collectors.toMap(x -> x.getLong("id"),
                                    x -> x.get("defaultdimension") == null ? null :
                                            ((MulBasedataDynamicObjectCollection) x.get("defaultdimension")).stream()
                                                    .map(y -> y.getLong(FBASEDATAID_ID)).collect(Collectors.toList())));
                }
            }
        } else if ("0".equals(scanObject)) {
            String riskIds = (String) model.getValue(RISKID_TAG);
            Set<Object> riskIdSet;
            // Explicit risk picks come from the tag; otherwise all available risks are used and
            // the flag is set.
            if (StringUtils.isNotEmpty(riskIds)) {
                riskIdSet = parseRiskIds(riskIds);
            } else {
                noChoseCheckTag = true;
                riskIdSet = checkAvailableRisk();
            }
            if (!riskIdSet.isEmpty()) {
                Map<Object, DynamicObject> riskDynMap = BusinessDataServiceHelper.loadFromCache("iba_risk",
                        "riskitem", new QFilter[] {new QFilter("id", "in", riskIdSet)});
                // Several risks may share an item, so the flattened rows can repeat an id; the
                // merge function below keeps the first entry.
                Set<DynamicObject> riskItems = riskDynMap.values().stream().flatMap(x -> {
                    MulBasedataDynamicObjectCollection collection =
                            (MulBasedataDynamicObjectCollection) x.get("riskitem");
                    return collection.stream();
                }).collect(Collectors.toSet());
                if (!riskItems.isEmpty()) {
                    Set<Long> riskItemIds =
                            riskItems.stream().map(x -> x.getLong(FBASEDATAID_ID)).collect(Collectors.toSet());
                    Map<Object, DynamicObject> riskItemMaps =
                            BusinessDataServiceHelper.loadFromCache(riskItemIds.toArray(),
                                    "iba_riskitem");
                    riskItemMap = riskItemMaps.values().stream()
                            .collect(Collectors.toMap(x -> x.getLong("id"),
                                    x -> x.get("defaultdimension") == null ? null :
                                            ((MulBasedataDynamicObjectCollection) x.get("defaultdimension")).stream()
                                                    .map(y -> y.getLong(FBASEDATAID_ID)).collect(Collectors.toList()),
                                    (o1, o2) -> o1));
                }
            }
        }
        Set<Long> dimensionIds = new HashSet<>();
        // Still null when no item or risk was resolved in either mode, so the scan stops with a
        // tip.
        if (riskItemMap == null) {
            this.getView().showTipNotification(ResManager.loadKDString("没有可执行的风险检查项。",
                    "RSARiskCheckFormPlugin_6", "macc-iba-formplugin"));
            return false;
        }
        for (List<Long> value : riskItemMap.values()) {
            dimensionIds.addAll(value);
        }
        // Dimensions among the collected ones whose dimensionsource equals the chosen type or
        // whose dimensiontype is "5"; an item matches when at least one of its default dimensions
        // is in this list.
        List<Object> timeTypeIds = QueryServiceHelper.queryPrimaryKeys("iba_dimension",
                new QFilter[] {new QFilter("id", "in", dimensionIds),
                        new QFilter("dimensionsource", "=", timeType).or("dimensiontype", "=", "5")},
                null, -1);
        Set<Long> notMatchItemIds = new HashSet<>(10);
        for (Map.Entry<Long, List<Long>> entry : riskItemMap.entrySet()) {
            List<Long> values = entry.getValue();
            // Item 7 with dimensions [10,11] against matching ids [11] passes; item 8 with [12]
            // does not and is collected.
            boolean noneMatch = timeTypeIds.stream().noneMatch(values::contains);
            if (noneMatch) {
                notMatchItemIds.add(entry.getKey());
            }
        }
        // 存在不匹配的风险检查项
        if (!notMatchItemIds.isEmpty()) {
            // Without an explicit choice and with some items still matching, the mismatches are
            // cached as nomatchitem and skipped later, e.g. 5 available with 2 mismatched
            // continues with 3. An explicit choice, or all items mismatched, refuses the scan.
            if (noChoseCheckTag && riskItemMap.size() > notMatchItemIds.size()) {
                // 把不匹配的风险检查项写入缓存，禁止执行
                this.getPageCache().put("nomatchitem", SerializationUtils.toJsonString(notMatchItemIds));
                return true;
            }
            List<String> riskItemNames = QueryServiceHelper.query("iba_riskitem",
                        "name", new QFilter[] {new QFilter("id", "in", notMatchItemIds)}).stream()
                    .map(x -> x.getString("name")).collect(Collectors.toList());
            // When the chosen type is bd_period the message asks for the analysis period;
            // otherwise it asks for the accounting period.
            getView().showMessage(String.format(ResManager.loadKDString("风险检查项：%1$s 需要选择 %2$s 进行扫描，请重新选择执行的期间类型。",
                            "RSARiskCheckFormPlugin_27", "macc-iba-formplugin"), String.join("、", riskItemNames),
                    timeType.equals("bd_period") ?
                            ResManager.loadKDString("分析期间", "RSARiskCheckFormPlugin_28", "macc-iba-formplugin") :
                            ResManager.loadKDString("会计期间", "RSARiskCheckFormPlugin_29", "macc-iba-formplugin")));
            return false;
        }
        return true;
    }
}
