/*
 * Form plugin for a risk-scan parameter form. It limits the scan-organization lookup to
 * organizations the user has permission for. It limits the risk-item lookup to enabled items
 * visible to the chosen organizations. Clicking the risk text opens a modal list of risk records.
 * The selection comes back through closedCallBack, which writes names into risktext, up to five
 * ids into riskids and all ids into riskids_tag. Changing scanorg or scanobject resets all four
 * risk fields, and scanorg must hold at least one organization before either risk lookup will
 * open.
 */
package kd.macc.iba.rsa;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.macc.iba.rsa.helper.OrgHelper;

public class ScanParamEdit extends AbstractFormPlugin implements BeforeF7SelectListener {
	
    private static final Log logger = LogFactory.getLog(ScanParamEdit.class);
    
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        IDataModel model = getModel();
        String name = e.getProperty().getName();
        // Risks and the risk item chosen under the old organizations no longer apply, so all four
        // risk fields are reset. The early return skips the checks below.
        if (StringUtils.equals("scanorg", name)) {
            model.setValue("risktext", null);
            model.setValue("riskids", null);
            model.setValue("riskids_tag", null);
            model.setValue("riskitem", null);
            return;
        }
        
        // [扫描对象]改变时
        if (StringUtils.equals("scanobject", name)) {
            // [扫描对象]改变时清空风险
            model.setValue("risktext", null);
            model.setValue("riskids", null);
            model.setValue("riskids_tag", null);
            model.setValue("riskitem", null);
            return;
        }
        
        // When risktext is emptied, the stored ids are cleared as well. Otherwise openRiskF7 would
        // still preselect risks that the text no longer shows.
        if (StringUtils.equals("risktext", name)) {
            // Only the first change entry is read. A non-empty new value leaves riskids and
            // riskids_tag as they are.
            String newValue = (String) e.getChangeSet()[0].getNewValue();
            if (StringUtils.isEmpty(newValue)) {
                model.setValue("riskids", null);
                model.setValue("riskids_tag", null);
            }
        }
    }
    
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on risktext are routed to click(), which opens the risk list through openRiskF7.
        this.addClickListeners("risktext");
        // 扫描组织
        BasedataEdit scanOrgBaseData = (BasedataEdit) getControl("scanorg");
        // Both lookups register this same plugin, so beforeF7Select tells them apart by control
        // key.
        scanOrgBaseData.addBeforeF7SelectListener(this);
        // 风控事项
        BasedataEdit riskItemBaseData = (BasedataEdit) getControl("riskitem");
        riskItemBaseData.addBeforeF7SelectListener(this);
    }
    
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = ((BasedataEdit) evt.getSource()).getKey();
        if (StringUtils.equals("scanorg", key)) {
            // The organization list is built from the user's permissions on iba_riskcheck, with
            // the permission item string passed as it stands.
            List<Long> permOrgSet = OrgHelper.getPermOrgList("iba_riskcheck", "56C/W8U2V9AC");
            QFilter idFilter = new QFilter("id", "in", permOrgSet);
            
            evt.addCustomQFilter(idFilter);
            return;
        }
        if (StringUtils.equals("riskitem", key)) {
            DynamicObjectCollection orgDyCol = (DynamicObjectCollection) getModel().getValue("scanorg");
            // Risk items are filtered by organization, so the lookup is cancelled with an error
            // while scanorg is null or empty.
            if (orgDyCol == null || orgDyCol.isEmpty()) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("请按要求填写“扫描组织”。", "ScanParamEdit_0", "data-rsa-formplugin"));
                evt.setCancel(true);
                return;
            }
            
            // Each row of the scanorg collection holds the referenced organization id in
            // fbasedataid_id.
            List<Long> orgIdList = orgDyCol.stream().map(dy -> dy.getLong("fbasedataid_id")).collect(Collectors.toList());
            // Base-data visibility filter of iba_riskitem for the chosen organizations, combined
            // below with an enabled-only condition where enable equals "1".
            QFilter riskItemFilter = BaseDataServiceHelper.getBaseDataFilter("iba_riskitem", orgIdList, Boolean.TRUE);
            QFilter enableFilter = new QFilter("enable", "=", "1");
            
            evt.addCustomQFilter(riskItemFilter);
            evt.addCustomQFilter(enableFilter);
        }
    }
    
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        
        String actionId = event.getActionId();
        // "riskF7" is the action id set in openRiskF7. Callbacks with any other action id are
        // ignored.
        if (StringUtils.equals("riskF7", actionId)) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) event.getReturnData();
            // Closing the list without selecting anything keeps the current risk fields unchanged.
            if (returnData == null || returnData.isEmpty()) {
                return;
            }
            
            // 全部选中的风险id
            Set<Long> riskIdSet = returnData.stream().map(row -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toSet());
            
            // Only five ids are kept for display and for riskids, and which five is not fixed
            // because the set has no defined order. For example, picking 8 risks gives 5 names in
            // risktext, 5 ids in riskids and all 8 in riskids_tag.
            Set<Long> limitRiskIdSet = riskIdSet.stream().limit(5L).collect(Collectors.toSet());
            // 查询风险选取的详细数据
            QFilter idFilter = new QFilter("id", "in", limitRiskIdSet);
            DynamicObjectCollection riskDyCol = QueryServiceHelper.query("iba_risk", "name", new QFilter[] {idFilter});
            // Names arrive in query order, which need not match the order of selection.
            List<String> riskNameList = riskDyCol.stream().map(dy -> dy.getString("name")).collect(Collectors.toList());
            getModel().setValue("risktext", String.join(",", riskNameList));
            getModel().setValue("riskids", JSON.toJSONString(limitRiskIdSet));
            
            // The full id set is stored so that reopening the list preselects every chosen risk,
            // not just the five shown.
            getModel().setValue("riskids_tag", JSON.toJSONString(riskIdSet));
        }
    }
    
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (StringUtils.equals("risktext", key)) {
            openRiskF7();
            return;
        }
    }
    
    /**
     * F7弹窗设置风险
     */
    private void openRiskF7() {
        
        DynamicObjectCollection orgDyCol = (DynamicObjectCollection) getModel().getValue("scanorg");
        // Without at least one scan organization the list is not opened, because its filter needs
        // organization ids.
        if (orgDyCol == null || orgDyCol.isEmpty()) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("请按要求填写“扫描组织”。", "ScanParamEdit_0", "data-rsa-formplugin"));
            return;
        }
        
        ListShowParameter lsp = new ListShowParameter();
        lsp.setBillFormId("iba_risk"); // 风险维护
        // iba_risk is shown in the bos_treelistf7 lookup form. setLookUp(true) makes it return the
        // selected rows to closedCallBack.
        lsp.setFormId("bos_treelistf7");
        lsp.setCaption(ResManager.loadKDString("风险单列表", "ScanParamEdit_1", "data-rsa-formplugin"));
        lsp.setShowTitle(false);
        lsp.setLookUp(true);
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("580px");
        styleCss.setWidth("960px");
        lsp.getOpenStyle().setShowType(ShowType.Modal);
        lsp.getOpenStyle().setInlineStyleCss(styleCss);
        
        // 默认勾选逻辑
        String riskIds = (String) getModel().getValue("riskids_tag");
        // riskids_tag holds the JSON array of ids written by closedCallBack, for example
        // "[101,102]", and these ids are preselected. A parse failure is logged and raised as a
        // business exception, so the list is not shown.
        if (StringUtils.isNotEmpty(riskIds)) {
            try {
                List<Long> riskIdList = JSON.parseObject(riskIds, new TypeReference<List<Long>>() {
                });
                lsp.setSelectedRows(riskIdList.toArray(new Long[0]));
            } catch (Exception e) {
                logger.error("[DATA-RSA] ScanParamEdit json parse error!", e);
                throw new KDBizException(
                        ResManager.loadKDString("数据解析异常！", "ScanParamEdit_2", "data-rsa-formplugin"));
            }
        }
        
        List<Long> orgIdList = orgDyCol.stream().map(dy -> dy.getLong("fbasedataid_id")).collect(Collectors.toList());
        // Only risks whose dutyorg is among the chosen organizations and whose billstatus equals
        // "C" are listed.
        QFilter orgFilter = new QFilter("dutyorg", "in", orgIdList);
        QFilter statusFilter = new QFilter("billstatus", "=", "C");
        
        lsp.getListFilterParameter().setFilter(orgFilter.and(statusFilter));
        // This callback id is what closedCallBack checks before reading the selection.
        lsp.setCloseCallBack(new CloseCallBack(this, "riskF7"));
        getView().showForm(lsp);
        
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // periodtype is hidden again after every data bind.
        this.getView().setVisible(Boolean.FALSE, new String[] { "periodtype" });
    }
}
