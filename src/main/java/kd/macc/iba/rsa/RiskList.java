/*
 * Drives the risk register list under a risk group tree. It narrows the filter panel's
 * organisation and risk-level choices, widens the main organisation filter to sub-organisations,
 * and passes the current group and duty organisation into new bills. It also checks permission and
 * bill status before operations run. Closing is a chain: a successful closerisk operation reaches
 * afterDoOperation, and validateFinishCal then either opens the close form directly or asks for
 * confirmation. A Yes in confirmCallBack opens the same form, and closedCallBack refreshes the
 * "billlistap" list when that form returns "submit".
 */
package kd.macc.iba.rsa;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeBaseDataFilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.iba.helper.ComboItemHelper;
import kd.macc.iba.helper.FilterConditionHelper;
import kd.macc.iba.rsa.helper.OrgHelper;
import kd.macc.iba.rsa.helper.RiskHelper;

/**
 * 风险单（风险登记主表） 列表插件
 */
public class RiskList extends RiskGroupTreeListPlugin {

    private static final Log logger = LogFactory.getLog(RiskList.class);

    /**
     * Loads two data sets once and then walks the common and scheme filter columns. The first set
     * is the organisations the user holds the given iba_risk permission on. The second is risk
     * levels whose apprange contains ",0,", whose enable is "1" and whose status is "C". Common
     * columns get these as combo items, while the scheme duty-org column gets an id IN condition
     * instead.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {

        super.filterContainerInit(args);
        // 获取常用过滤列与方案过滤列
        List<FilterColumn> commonFilterColumnList = args.getFilterContainerInitEvent().
                getCommonFilterColumns();
        List<FilterColumn> schemeFilterColumnList = args.getFilterContainerInitEvent().
                getSchemeFilterColumns();

        // 当前事务下 有权限的组织 范围内的 可选择的组织
        List<Long> permOrgList = OrgHelper.getPermOrgList("iba_risk", "47150e89000000ac");
        // id in permOrgList
        QFilter idFilter = new QFilter("id", "in", permOrgList);
        // Keyed by id, but only the values are used below, so an empty permission list leaves the
        // duty-org column with no choices.
        Map<Object, DynamicObject> orgMap = BusinessDataServiceHelper.loadFromCache("bos_org", "id,name", new QFilter[]{idFilter});

        // 可选择的 风险等级
        QFilter rangeFilter = new QFilter("apprange", "like", "%,0,%");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter statusFilter = new QFilter("status", "=", "C");
        Map<Object, DynamicObject> riskLevelMap = BusinessDataServiceHelper.loadFromCache("iba_risklevel", "id,name", new QFilter[]{rangeFilter, enableFilter, statusFilter});

        for (FilterColumn filterColumn : commonFilterColumnList) {
            String fieldName = filterColumn.getFieldName();
            if (StringUtils.equals("dutyorg.name", fieldName)) {
                List<ComboItem> comboItemList = ComboItemHelper.createComboItemList(orgMap.values());
                CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
                commonFilterColumn.setComboItems(comboItemList);
                // 由风险汇总表跳转打开时，带出传入的责任组织
                FormShowParameter fsp = this.getView().getFormShowParameter();
                // The duty organisation is preselected only when the riskCheckForm param equals
                // "riskCheckForm". The orgid param must then be a String for the cast below.
                if ("riskCheckForm".equals(fsp.getCustomParam("riskCheckForm"))) {
                    // 给定初始值为跳转的单据中责任组织字段值（组织id）
                    filterColumn.setDefaultValue((String) fsp.getCustomParam("orgid"));
                }
            }
            // Risk levels are offered only as combo items on the common column and are not
            // filtered on the scheme side.
            if (StringUtils.equals("risklevel.name", fieldName)) {
                List<ComboItem> comboItemList = ComboItemHelper.createComboItemList(riskLevelMap.values());
                CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
                commonFilterColumn.setComboItems(comboItemList);
            }
        }
        for (FilterColumn filterColumn : schemeFilterColumnList) {
            String fieldName = filterColumn.getFieldName();
            if (StringUtils.equals("dutyorg.name", fieldName)) {
                // Ids are read as strings to build the scheme condition row, which allows only the
                // permitted organisations.
                List<String> idStrList = orgMap.values().stream().map(dy -> dy.getString("id")).collect(Collectors.toList());
                // id in (idStrList)
                SimpleFilterRow idSimpleFilterRow = FilterConditionHelper.createBasicSimpleFilterRow("id", CompareTypeEnum.IN, idStrList);
                FilterCondition idFilterCondition = FilterConditionHelper.createBasicFilterCondition(Collections.singletonList(idSimpleFilterRow));
                // Scheme columns of any other type keep their default filter.
                if (filterColumn instanceof SchemeBaseDataFilterColumn) {
                    SchemeBaseDataFilterColumn schemeBaseDataFilterColumn = (SchemeBaseDataFilterColumn) filterColumn;
                    schemeBaseDataFilterColumn.setFilter(idFilterCondition);
                }
            }

        }
    }

    /**
     * 设置主数据视图明细默认过滤的组织数据
     * 默认带出其子组织
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // 组织
        QFilter mainOrgQFilter = e.getMainOrgQFilter();
        if (mainOrgQFilter == null) {
            return;
        }
        // Only a List value is widened. A non-list value or an empty list keeps the original
        // main-organisation filter. For example, a value of [1001] is replaced by dutyorg.id in
        // whatever list OrgHelper.getSubOrgList returns for 1001.
        Object value = mainOrgQFilter.getValue();
        if (value instanceof List) {
            List<Long> orgIdList = (List) value;
            if (!(orgIdList.isEmpty())) {
                List<Long> subOrgList = OrgHelper.getSubOrgList(orgIdList);
                // 添加一个导航条件
                QFilter orgFilter = new QFilter("dutyorg.id", "in", subOrgList);
                // Replaces the original main-org filter rather than adding a second condition.
                e.setMainOrgQFilter(orgFilter);
            }
        }
    }

    /**
     * 新建风险登记-- 带出风险登记组信息以及责任组织信息
     */

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        BillOperationStatus billStatus = e.getParameter().getBillStatus();
        // Defaults are passed only for new bills; opening an existing bill passes nothing.
        if (BillOperationStatus.ADDNEW == billStatus) {
            BillShowParameter billShowParameter = e.getParameter();
            ITreeModel treeModel = this.getTreeModel();
            String currentNodeId = (String) treeModel.getCurrentNodeId();
            String rootId = treeModel.getRoot().getId();
            // Creating from the root node passes no riskGroupId.
            if (!StringUtils.equals(rootId, currentNodeId)) {
                // 从非根节点新建时带出当前风险组
                billShowParameter.setCustomParam("riskGroupId", currentNodeId);
            }
            // 责任组织
            ControlFilters controlFilters = ((IListView) this.getView()).getControlFilters();
            // Only the first duty organisation in the list filter is passed, as a string under
            // orgId.
            List<Object> orgIdList = controlFilters.getFilter("dutyorg.id");
            if (orgIdList != null && !orgIdList.isEmpty()) {
                String dutyOrgId = orgIdList.get(0).toString();
                billShowParameter.setCustomParam("orgId", dutyOrgId);
            }
        }
    }

    /**
     * 校验新增权限及各操作所选风险的状态
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        super.beforeDoOperation(args);

        IFormView view = this.getView();

        // Checks run in the order new, push, evalwith, closerisk. Any failing check cancels the
        // operation through setCancel(true).
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();

        // 新增：校验当前用户在所选责任组织下的新增权限
        if (StringUtils.equals("new", operateKey)) {

            // 责任组织
            ControlFilters controlFilters = ((IListView) this.getView()).getControlFilters();
            // Takes the first non-empty id in the duty-org filter. With none selected, the
            // permission check is skipped and the operation goes ahead.
            String dutyOrgIdStr = (String) controlFilters.getFilter("dutyorg.id")
                    .stream().filter(idStr -> StringUtils.isNotEmpty((String) idStr)).findFirst().orElse(null);
            if (StringUtils.isEmpty(dutyOrgIdStr)) {
                return;
            }
            Long dutyOrgId = Long.valueOf(dutyOrgIdStr);
            Long curUserId = RequestContext.get().getCurrUserId();
            String appId = AppMetadataCache.getAppInfo("rsa").getAppId();
            // 检查风险单的新增权限
            int newRiskResult = PermissionServiceHelper.checkPermission(curUserId, dutyOrgId, appId, "iba_risk", "47156aff000000ac");
            if (newRiskResult == 0) {
                view.showErrorNotification(ResManager.loadKDString("无“风险单”的“新增”权限，请联系管理员。", "RiskList_0", "macc-iba-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        }

        // push passes with zero or one selected row; more than one cancels it.
        if (StringUtils.equals("push", operateKey)) {
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            if (selectedRows.size() > 1) {
                view.showErrorNotification(ResManager.loadKDString("请选择单个风险下推生成风险事件。", "RiskList_1", "macc-iba-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        }

        // 协同评估：校验（勾选状态为已关闭）
        if (StringUtils.equals("evalwith", operateKey)) {
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            // A single row with status "D" gets a short error notice. With several rows, every "D"
            // bill number is listed in a message box. For example, R1 (C), R2 (D) and R3 (D) list
            // R2 and R3 and cancel the whole operation.
            if (selectedRows.size() == 1) {
                ListSelectedRow row = selectedRows.get(0);
                String billStatus = row.getBillStatus();
                if (StringUtils.equals("D", billStatus)) {
                    view.showErrorNotification(ResManager.loadKDString("该风险已关闭。", "RiskList_2", "macc-iba-formplugin", new Object[0]));
                    args.setCancel(true);
                }
            } else if (selectedRows.size() > 1) {
                List<ListSelectedRow> closeRowList = selectedRows.stream().filter(row -> StringUtils.equals("D", row.getBillStatus())).collect(Collectors.toList());
                if (!closeRowList.isEmpty()) {
                    String title = ResManager.loadKDString("以下风险已被关闭，无法进行协同评估。", "RiskList_3", "macc-iba-formplugin", new Object[0]);
                    String message = closeRowList.stream().map(ListSelectedRow::getBillNo).collect(Collectors.joining(";\r\n")) + "。";
                    this.getView().showMessage(title, message, MessageTypes.Default);
                    args.setCancel(true);
                }
            }
            // evalwith returns here whatever the outcome, so it never reaches the closerisk check.
            return;
        }

        if (StringUtils.equals("closerisk", operateKey)) {
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            if (selectedRows.size() == 1) {
                ListSelectedRow row = selectedRows.get(0);
                String billStatus = row.getBillStatus();
                // Only status "C" may be closed. With several rows, every non-"C" bill number is
                // listed, and the whole operation is cancelled, not just those rows.
                if (!StringUtils.equals("C", billStatus)) {
                    view.showErrorNotification(ResManager.loadKDString("只能对已登记状态的风险进行关闭。", "RiskList_4", "macc-iba-formplugin", new Object[0]));
                    args.setCancel(true);
                }
            } else if (selectedRows.size() > 1) {
                List<ListSelectedRow> closeRowList = selectedRows.stream().filter(row -> !StringUtils.equals("C", row.getBillStatus())).collect(Collectors.toList());
                if (!closeRowList.isEmpty()) {
                    String title = ResManager.loadKDString("以下风险不是已登记状态，不允许关闭。", "RiskList_5", "macc-iba-formplugin", new Object[0]);
                    String message = closeRowList.stream().map(ListSelectedRow::getBillNo).collect(Collectors.joining(";\r\n")) + "。";
                    this.getView().showMessage(title, message, MessageTypes.Default);
                    args.setCancel(true);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {

        super.afterDoOperation(args);

        IFormView view = this.getView();

        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();

        // 签收刷新列表
        if (StringUtils.equals("checkin", operateKey) && operationResult.isSuccess()) {
            BillList billList = this.getControl("billlistap");
            billList.refresh();
            return;
        }

        // 重点风险标记刷新列表
        if (StringUtils.equals("markfocusrisk", operateKey) && operationResult.isSuccess()) {
            BillList billList = this.getControl("billlistap");
            billList.refresh();
            return;
        }

        // 取消重点风险标记刷新列表
        if (StringUtils.equals("cmarkfocusrisk", operateKey) && operationResult.isSuccess()) {
            BillList billList = this.getControl("billlistap");
            billList.refresh();
            return;
        }

        // 关闭
        if (StringUtils.equals("closerisk", operateKey) && operationResult.isSuccess()) {
            // Runs only after closerisk succeeds. The close form is opened from here, either
            // directly or after confirmation.
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            if (selectedRows == null || selectedRows.isEmpty()) {
                // 阻断
                return;
            }
            // 关闭前的验证，验证要关闭的风险的应对计划是否已经完成，没有完成给出提示
            List<Long> riskIdList = selectedRows.stream().map(row -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toList());
            // validateFinishCal returns false after it has shown a Yes/No prompt. In that case the
            // form opens only from confirmCallBack.
            boolean finishCalFlag = validateFinishCal(riskIdList);
            if (finishCalFlag) {
                showCloseRisk();
            }
            return;
        }

        // 下查
        if (StringUtils.equals("trackdownevent", operateKey)) {
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            if (selectedRows == null || selectedRows.isEmpty()) {
                // 阻断
                return;
            }
            // Primary keys are cast to Long, so the selected rows must carry Long keys.
            List<Long> riskIdList = selectedRows.stream().map(row -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toList());
            QFilter riskFilter = new QFilter("risk.id", "in", riskIdList);
            // At most 10000 risk event ids are fetched, and the list opened below is restricted to
            // exactly those ids.
            List<Object> idList = QueryServiceHelper.queryPrimaryKeys("iba_riskevent", new QFilter[]{riskFilter}, null, 10000);
            if (idList.isEmpty()) {
                view.showTipNotification(ResManager.loadKDString("没有关联数据。", "RiskList_6", "macc-iba-formplugin", new Object[0]));
            } else {
                LinkQueryPkIdCollection linkQueryPkIdCollection = new LinkQueryPkIdCollection();
                idList.forEach(linkQueryPkIdCollection::addLinkQueryPkId);
                ListShowParameter lsp = new ListShowParameter();
                lsp.setCaption(ResManager.loadKDString("下查-风险预警单", "RiskList_7", "macc-iba-formplugin", new Object[0]));
                lsp.setLinkQueryPkIdCollection(linkQueryPkIdCollection);
                lsp.setBillFormId("iba_riskevent");
                lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // 数据隔离
                lsp.setIsolationOrg(true);
                this.getView().showForm(lsp);
            }
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        MessageBoxResult result = event.getResult();
        // "closerisk" matches the ConfirmCallBackListener id set in validateFinishCal. Answering
        // No closes the prompt without opening the form.
        if (StringUtils.equals("closerisk", callBackId) && MessageBoxResult.Yes.equals(result)) {
            showCloseRisk();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Both evalwithsetting and closerisk expect the child form to return the string "submit".
        // Any other return, including null, leaves the list unrefreshed and shows no message.
        if (StringUtils.equals("evalwithsetting", actionId)) {
            String result = (String) closedCallBackEvent.getReturnData();
            if (StringUtils.equals("submit", result)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "RiskList_8", "macc-iba-formplugin", new Object[0]));
                BillList billList = this.getControl("billlistap");
                billList.refresh();
            }
        } else if (StringUtils.equals("closerisk", actionId)) {
            String result = (String) closedCallBackEvent.getReturnData();
            if (StringUtils.equals("submit", result)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("关闭成功。", "RiskList_9", "macc-iba-formplugin", new Object[0]));
                BillList billList = this.getControl("billlistap");
                billList.refresh();
            }
        }
    }

    // region自定义privateMethods
    // 进入关闭风险的页面
    private void showCloseRisk() {
        // Rereads the selection when called, so after a confirmation it uses the rows selected at
        // that moment.
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        if (selectedRows == null || selectedRows.isEmpty()) {
            // 阻断
            return;
        }
        List<Long> riskIdList = selectedRows.stream().map(row -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toList());
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("iba_closerisk");
        showParameter.setCaption(ResManager.loadKDString("关闭风险", "RiskList_10", "macc-iba-formplugin", new Object[0]));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Risk ids go to the modal form as a JSON array string, for example [11,12], under
        // riskjson. Closing that form is routed back to closedCallBack with action id "closerisk".
        showParameter.setCustomParam("riskjson", JSON.toJSONString(riskIdList));
        showParameter.setCloseCallBack(new CloseCallBack(this, "closerisk"));
        this.getView().showForm(showParameter);
    }

    // 验证要关闭的风险的应对计划是否已经完成，没有完成给出提示
    private boolean validateFinishCal(List<Long> riskIdList) {
        // Each returned map is one risk with an unfinished plan, and only its billno is used. For
        // example, billnos R1 and R2 are joined as "R1、R2" into the %s of the prompt.
        List<Map<String, String>> riskMapList = RiskHelper.checkFinishCal(riskIdList);
        if (!riskMapList.isEmpty()) {
            String billNoListStr = riskMapList.stream().map(v -> v.get("billno")).collect(Collectors.joining("、"));
            String message = String.format(ResManager.loadKDString("所选风险（%s）的应对计划还未完成，一旦关闭后将无法更新计划内容，请确认是否继续关闭。", "RiskList_11", "macc-iba-formplugin", new Object[0]), billNoListStr);
            this.getView().showConfirm(message, MessageBoxOptions.YesNo, new ConfirmCallBackListener("closerisk", this));
            // false means the decision is left to the prompt; it does not mean closing is refused.
            return false;
        }
        return true;
    }
    // endregion自定义privateMethods
}
