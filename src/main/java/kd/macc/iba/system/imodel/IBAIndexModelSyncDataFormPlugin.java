/*
 * Runs a data synchronisation for one analysis model and reports its progress. The user picks a
 * system, a model and organisations, plus one of three period inputs chosen by the model's period
 * type. The execute operation builds IndexModelSyncDataExecParams from these values and runs the
 * executor. On success it starts a progress bar whose onProgress polls ExecuteCache, keyed by this
 * page's id. viewstatus tracks the run: "2" while running, "3" after an error, "4" after
 * completion and "1" after going back; entering or leaving "2" swaps the picture in imageap.
 */
package kd.macc.iba.system.imodel;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.ErrorCode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.ReportShowParameter;
import kd.macc.iba.faf.bservice.ExcuteCacheInfo;
import kd.macc.iba.faf.bservice.ExecuteCache;
import kd.macc.iba.faf.bservice.index.IndexModelSyncDataExecParams;
import kd.macc.iba.faf.bservice.index.exec.IndexModelSyncDataExecutor;
import kd.macc.iba.faf.designer.model.IndexModelBusinessDynamic;
import kd.macc.iba.faf.dto.ChangeDataDTO;
import kd.macc.iba.faf.fas.enums.IndexModelPeriodType;

public class IBAIndexModelSyncDataFormPlugin extends AbstractFormPlugin implements ProgresssListener, BeforeF7SelectListener {
    private static final String VIEWSTATUS = "viewstatus";
    private static final String F_SYSTEM = "system";
    private static final String F_MODEL = "indexmodel";


    /**
     * Static factory for callers opening this form in a new main tab; it sets only the show type
     * and form id.
     */
    public static FormShowParameter createShowParameter() {
        FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        fsp.setFormId("iba_indexmodelsyncdata");
        return fsp;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // click reacts to these two buttons only.
        this.addClickListeners("btnbackexec","btnviewdata");

        ProgressBar progressBar = this.getControl("progressbarap");
        // Once start() runs the bar, each progress tick calls onProgress on this plugin.
        progressBar.addProgressListener(this);

        BasedataEdit orgF7 = this.getControl("org");
        // Both the org and period lookups route to beforeF7Select, which acts only on period, so
        // the org lookup stays unfiltered.
        orgF7.addBeforeF7SelectListener(this);


        BasedataEdit periodF7 = this.getControl("period");
        periodF7.addBeforeF7SelectListener(this);

    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {

        String propertyName = event.getProperty().getName();
        Object modelVal = this.getModel().getValue(F_MODEL);

        if (propertyName.equals("period")){
            // Period choices depend on the model, so the lookup is cancelled with a hint until a
            // model is chosen.
            if (!(modelVal instanceof DynamicObject)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择“分析模型”。", "IBAIndexModelSyncDataFormPlugin_0", "macc-iba-formplugin", new Object[0]));
                event.setCancel(true);
                return;
            }
            IndexModelBusinessDynamic dynamic = IndexModelBusinessDynamic.create(((DynamicObject) modelVal).getPkValue());
            // Limits the period list with the filter the chosen model supplies for its period
            // type.
            event.addCustomQFilter(dynamic.getPeriodTypeFilter());
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A new form hides period and the date range; changeIndexModel shows the matching input
        // once a model is chosen.
        this.getView().setVisible(false,"period","daterange");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Only the execute operation starts a run; other operations pass through untouched.
        if("execute".equals(operateKey)) {
            this.execute();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String key = e.getProperty().getName();
        ChangeDataDTO changeDataDTO = new ChangeDataDTO(e);
        switch (key) {
            case VIEWSTATUS:
                this.resetImageap(changeDataDTO);
                break;
            case F_SYSTEM:
                // Clearing the model also feeds into the F_MODEL case below when that change is
                // reported, which resets the period inputs.
                this.getModel().setValue(F_MODEL, null);
                break;
            case F_MODEL:
                // Period values belong to the old model's period type, so all four inputs are
                // cleared on any model change.
                this.getModel().setValue("period", null);
                this.getModel().setValue("period2", null);
                this.getModel().setValue("startdate", null);
                this.getModel().setValue("enddate", null);
                // With no model, the plain period input is shown and the others hidden; with a
                // model, all are hidden and changeIndexModel shows the right one.
                if(changeDataDTO.getNewValue()==null){
                    this.getView().setVisible(false,"period2", "daterange");
                    this.getView().setVisible(true,"period");
                } else {
                    this.getView().setVisible(false,"period", "period2", "daterange");
                    this.changeIndexModel();
                }
                break;
            default:
                break;
        }
    }

    private void changeIndexModel(){
        Object indexmodel = this.getModel().getValue(F_MODEL);
        if(indexmodel instanceof DynamicObject){
            IndexModelBusinessDynamic dynamic = IndexModelBusinessDynamic.create(((DynamicObject) indexmodel).getPkValue());
            // Mapping: BD_PERIOD shows period, PA_PERIOD shows period2, DATE shows daterange, and
            // any other type leaves all hidden; execute reads the inputs with the same mapping, so
            // the two must change together.
            IndexModelPeriodType periodType = dynamic.getPeriodField().getPeriodType();
            if(IndexModelPeriodType.BD_PERIOD.eq(periodType)){
                this.getView().setVisible(true,"period");
            }else if(IndexModelPeriodType.PA_PERIOD.eq(periodType)){
                this.getView().setVisible(true,"period2");
            }else if(IndexModelPeriodType.DATE.eq(periodType)){
                this.getView().setVisible(true,"daterange");
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "btnbackexec":
                // Setting status "1" also restores the static image when the previous status was
                // "2".
                this.getModel().setValue("viewstatus", "1");
                break;
            case "btnviewdata":
                viewdata();
                break;
            default:
                break;
        }
    }

    private void execute() {
        Object indexmodel = this.getModel().getValue(F_MODEL);

        IndexModelSyncDataExecParams params = new IndexModelSyncDataExecParams();
        // The page id is both the request id and the ExecuteCache key that onProgress reads, tying
        // the run to this page.
        params.setRequestId(this.getPageCache().getPageId());
        params.setPkvalue(((DynamicObject) indexmodel).getPkValue());

        // Organisation ids come from the multi-select field, converted by getMultiFieldValue.
        params.setOrgList(getMultiFieldValue("org"));
        IndexModelBusinessDynamic dynamic = IndexModelBusinessDynamic.create(params.getPkvalue());
        IndexModelPeriodType periodType = dynamic.getPeriodField().getPeriodType();
        params.setPeriodType(periodType);
        // The period source follows the same type mapping as changeIndexModel; DATE passes only
        // start and end dates, and other types pass neither a period list nor dates.
        if(IndexModelPeriodType.BD_PERIOD.eq(periodType)){
            params.setPeriodList(getMultiFieldValue("period"));
        }else if(IndexModelPeriodType.PA_PERIOD.eq(periodType)){
            params.setPeriodList(getMultiFieldValue("period2"));
        }else if(IndexModelPeriodType.DATE.eq(periodType)){
            params.setStartDate((Date) this.getModel().getValue("startdate"));
            params.setEndDate((Date) this.getModel().getValue("enddate"));
        }

        IndexModelSyncDataExecutor executor = IndexModelSyncDataExecutor.create(params);
        ErrorCode exec = executor.syncExecute();

        // Only the code "success" starts polling; any other code shows the executor's message and
        // leaves viewstatus as it was.
        if ("success".equals(exec.getCode())) {
            this.start();
        } else {
            this.getView().showTipNotification(exec.getMessage());
        }
    }


    private void start() {
        // Status "2" marks a running job and swaps the image through resetImageap; the text and
        // percent are reset so a previous run's output doesn't show.
        this.getModel().setValue(VIEWSTATUS, "2");
        this.getModel().setValue("executioninfo", "");
        ProgressBar progressBar = this.getControl("progressbarap");
        progressBar.setPercent(0);
        progressBar.start();
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        ProgressBar progressBar = this.getControl("progressbarap");
        // Each tick reads this page's cache and copies its rolling message into executioninfo.
        ExcuteCacheInfo cache = ExecuteCache.getCache(this.getPageCache().getPageId());
        this.getModel().setValue("executioninfo", cache.getRollMessage());
        if (StringUtils.isNotEmpty(cache.getTipMessage())) {
            this.getView().showTipNotification(cache.getTipMessage());
        }
        // Errors are checked before completion: an error message overwrites the rolling message,
        // sets status "3" and stops polling.
        if (StringUtils.isNotEmpty(cache.getErroMessage())) {
            this.getModel().setValue("executioninfo", cache.getErroMessage());

            this.getModel().setValue(VIEWSTATUS, "3");
            progressBar.stop();
        } else if (cache.isComplete()) {
            String message = cache.getMessage();
            // A blank completion message is replaced by a default localized text.
            if (StringUtils.isBlank(message)) {
                message = ResManager.loadKDString("执行完成。", "IBAIndexModelSyncDataFormPlugin_1", "macc-iba-formplugin", new Object[0]);
            }
            this.getModel().setValue("executioninfo", message);
            this.getModel().setValue(VIEWSTATUS, "4");
            progressBar.stop();
        }
        // The cache's progress is passed back on every tick, including the one that stops the bar.
        progressEvent.setProgress(cache.getProgress());
    }

    /**
     * 根据页面状态切换数据表单图片
     */
    private void resetImageap(ChangeDataDTO changeDataDTO) {
        // Leaving "2" (for example "2" to "4") sets the static image, and entering "2" (for
        // example "1" to "2") sets the running image; changes that don't touch "2", such as "3" to
        // "1", keep the current image.
        if (!"2".equals(changeDataDTO.getNewValue()) && "2".equals(changeDataDTO.getOldValue())) {
            Map<String, Object> data = new HashMap<>();
            data.put("imageKey", "/images/pc/other/zncw_cwgx_200_200.png");
            this.getView().updateControlMetadata("imageap", data);
        }

        if ("2".equals(changeDataDTO.getNewValue()) && !"2".equals(changeDataDTO.getOldValue())) {
            Map<String, Object> data = new HashMap<>();
            data.put("imageKey", "/icons/pc/other/zncw_sjtb_214_214.gif");
            this.getView().updateControlMetadata("imageap", data);
        }


    }

    /**
     * 获得多字段的值
     */
    private List<Long> getMultiFieldValue(String propName){
        // A multi-select basedata value is a collection of link rows whose fbasedataid_id holds
        // the chosen id; orgs 101 and 102 give [101, 102], and an empty selection gives an empty
        // list.
        DynamicObjectCollection collection = (DynamicObjectCollection) this.getModel().getValue(propName);
        return collection.stream().map(dynamicObject -> dynamicObject.getLong("fbasedataid_id")).collect(Collectors.toList());
    }

    private void viewdata() {
        ReportShowParameter rsp = new ReportShowParameter();
        rsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        rsp.setFormId("iba_indexmodelrpt");
        ReportQueryParam param = new ReportQueryParam();
        // All current inputs are passed as report filters, including those hidden for the model's
        // period type, which hold null after a model change.
        param.getFilter().addFilterItem("system", this.getModel().getValue("system"));
        param.getFilter().addFilterItem(F_MODEL, this.getModel().getValue(F_MODEL));
        param.getFilter().addFilterItem("period", this.getModel().getValue("period"));
        param.getFilter().addFilterItem("period2", this.getModel().getValue("period2"));
        param.getFilter().addFilterItem("startdate", this.getModel().getValue("startdate"));
        param.getFilter().addFilterItem("enddate", this.getModel().getValue("enddate"));
        param.getFilter().addFilterItem("org", this.getModel().getValue("org"));
        rsp.setQueryParam(param);
        this.getView().showForm(rsp);
    }


}
