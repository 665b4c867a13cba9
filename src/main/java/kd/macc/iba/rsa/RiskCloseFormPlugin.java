/*
 * Closes a batch of risk bills from a dialog. init reads a JSON array of risk ids from the opening
 * form, validates it, and stores the raw string in the riskjson_tag field. On OK, submitCloseRisk
 * parses that string again and requires a close explanation. It then checks that every id still
 * exists in status "C" and writes the explanation, status "D", modifier and time before saving.
 * The parent gets "submit" and the dialog closes only if the whole update succeeds; any exception
 * keeps the dialog open with an error shown.
 */
package kd.macc.iba.rsa;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 风险关闭弹框
 */
public class RiskCloseFormPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(RiskCloseFormPlugin.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // init is called only from afterCreateNewData, so the id list is checked once, when the
        // dialog opens.
        init();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        IFormView view = this.getView();
        String key = ((Control) evt.getSource()).getKey();

        if (StringUtils.equals("btnok", key)) {
            // The order matters: the parent is sent "submit" and the dialog is closed only after
            // submitCloseRisk returns. A thrown exception skips both, so the user can fix the
            // explanation and try again.
            try {
                submitCloseRisk();
                view.returnDataToParent("submit");
                view.close();
            } catch (KDBizException e) {
                view.showErrorNotification(e.getMessage());
                logger.error("[DATA-RSA] SubmitCloseRisk operate error!", e);
            } catch (Exception e) {
                view.showErrorNotification(String.format(ResManager.loadKDString("操作异常。错误信息:%s", "RiskCloseFormPlugin_0", "macc-iba-formplugin", new Object[0]), e.getMessage()));
                logger.error("[DATA-RSA] SubmitCloseRisk operate error!", e);
            }

        }
    }

    private void init() {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        //上一界面选中关闭风险的json串
        String riskJson = (String) view.getFormShowParameter().getCustomParam("riskjson");

        if (StringUtils.isEmpty(riskJson)) {
            view.showErrorNotification(ResManager.loadKDString("初始化失败。", "RiskCloseFormPlugin_1", "macc-iba-formplugin", new Object[0]));
            logger.error("[DATA-RSA] CloseRisk init error!");
            return;
        }

        try {
            // This parse only checks the input and its list is then dropped; submitCloseRisk
            // parses the stored string again. "[101,102]" passes, "[]" is rejected below, and
            // malformed JSON goes to the catch.
            List<Long> riskIdList = JSON.parseObject(riskJson, new TypeReference<List<Long>>() {
            });

            if (riskIdList.isEmpty()) {
                view.showErrorNotification(ResManager.loadKDString("初始化失败。", "RiskCloseFormPlugin_1", "macc-iba-formplugin", new Object[0]));
                logger.error("[DATA-RSA] CloseRisk riskIdList isEmpty!");
                return;
            }

        } catch (Exception e) {
            view.showErrorNotification(ResManager.loadKDString("初始化失败。", "RiskCloseFormPlugin_1", "macc-iba-formplugin", new Object[0]));
            logger.error("[DATA-RSA] CloseRisk Json parse error!", e);
            return;
        }


        // The raw JSON is stored in the model so it is still there when OK is clicked. It is
        // written only after the checks above pass, so an empty field at submit time means init
        // failed.
        model.setValue("riskjson_tag", riskJson);

    }


    private void submitCloseRisk() {

        IDataModel model = this.getModel();
        // One timestamp and one user id are taken before the loop, so every closed bill gets the
        // same modifytime and modifier.
        Date date = new Date();
        long userId = RequestContext.get().getCurrUserId();
        //风险集合json
        String riskJson = (String) model.getValue("riskjson_tag");
        String closeExplain = (String) model.getValue("closeexplain");

        // The explanation is checked before the ids, so a missing explanation is reported first.
        if (StringUtils.isEmpty(closeExplain)) {
            logger.error("[DATA-RSA] SubmitCloseRisk closeExplain isEmpty!");
            throw new KDBizException(ResManager.loadKDString("关闭说明为空，请查看对应数据。", "RiskCloseFormPlugin_2", "macc-iba-formplugin", new Object[0]));
        }

        if (StringUtils.isEmpty(riskJson)) {
            logger.error("[DATA-RSA] SubmitCloseRisk riskJson isEmpty!");
            throw new KDBizException(ResManager.loadKDString("风险数据为空。", "RiskCloseFormPlugin_3", "macc-iba-formplugin", new Object[0]));
        }

        List<Long> riskIdList;
        try {
            riskIdList = JSON.parseObject(riskJson, new TypeReference<List<Long>>() {
            });
        } catch (Exception e) {
            logger.error("[DATA-RSA] SubmitCloseRisk Json parse error!", e);
            throw new KDBizException(ResManager.loadKDString("解析风险编号集合失败，请查看对应json数据。", "RiskCloseFormPlugin_4", "macc-iba-formplugin", new Object[0]));
        }


        // The same two filters feed both the cache check and the load below, so only bills still
        // in status "C" are counted and updated.
        QFilter idFilter = new QFilter("id", "in", riskIdList);
        QFilter billStatusFilter = new QFilter("billstatus", "=", "C");

        Map<Object, DynamicObject> riskDyMap = BusinessDataServiceHelper.loadFromCache("iba_risk", new QFilter[]{idFilter, billStatusFilter});

        // The close is all or nothing: if any id is missing or not in "C", nothing is saved. For
        // ids [101,102,103] where 103 is already "D", the map holds 2 bills, 2 ≠ 3, and the error
        // is thrown. Duplicate ids in the JSON also fail, because the map holds each bill once.
        if (riskDyMap.isEmpty() || riskDyMap.size() != riskIdList.size()) {
            logger.error("[DATA-RSA] SubmitCloseRisk riskIdList data size is error!");
            throw new KDBizException(ResManager.loadKDString("所选的风险存在数据被删除或单据状态不是已登记状态的情况，请重新选择。", "RiskCloseFormPlugin_5", "macc-iba-formplugin", new Object[0]));
        }

        // The cached map is used only for the count check above. The objects that are changed and
        // saved come from this load, which fetches id plus the four fields written in the loop.
        DynamicObject[] riskDys = BusinessDataServiceHelper.load("iba_risk", "id,billstatus,closedesc,modifytime,modifier", new QFilter[]{idFilter, billStatusFilter});

        for (DynamicObject riskDy : riskDys) {
            riskDy.set("closedesc", closeExplain);
            riskDy.set("billstatus", "D");
            riskDy.set("modifytime", date);
            riskDy.set("modifier", userId);
        }
        // All bills are saved in one update call after the loop.
        SaveServiceHelper.update(riskDys);
    }

}
