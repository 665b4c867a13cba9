/*
 * Drives two forms: the modal mapping-type picker and the iba_index_mapping bill it opens. On the
 * picker, OK rejects a missing type or a type that already has a mapping. It then opens a new bill
 * tab, passing mapping_type, status "A" and enable "1" as custom parameters. On the bill,
 * afterCreateNewData copies those parameters into the model. beforeBindData locks the type, fills
 * the source and target dimensions, and hides the indicator column that does not apply. In the
 * entry grid, the industry-indicator F7 hides already chosen indicators. The epeclass F7 is
 * multi-select, and closedCallBack spreads its picks over consecutive rows, adding rows as needed.
 * A successful save refreshes the parent list.
 */
package kd.macc.iba.basesevice.industry;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class IndexMappingFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final String BTN_OK = "btnok";
    private static final String SAVE = "save";
    /**
     * Action id that ties the epeclass F7 opened in beforeF7Select to its handling in
     * closedCallBack.
     */
    private static final String CALLBACK = "epeclass_call";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(BTN_OK);

        // Each control is null-checked because this plugin is bound to both forms, and a control
        // may be missing from one of them.
        BasedataEdit sywgclassIndF7 = this.getControl("sywgclass_ind");
        if (null != sywgclassIndF7) {
            sywgclassIndF7.addBeforeF7SelectListener(this);
        }

        BasedataEdit epeclassF7 = this.getControl("epeclass");
        if (null != epeclassF7) {
            epeclassF7.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (key.equals(BTN_OK)) {
            String mapping_type = (String) getModel().getValue("type");
            if (StringUtils.isEmpty(mapping_type)) {
                throw new KDBizException(
                        ResManager.loadKDString("请选择映射类型。", "IndexMappingFormPlugin_0", "macc-iba-formplugin", new Object[0]));
            }
            // Any existing iba_index_mapping record with the same mapping_type blocks the add, so
            // each type can have at most one mapping.
            DynamicObject mappingType = QueryServiceHelper.queryOne("iba_index_mapping", "id, mapping_type",
                    new QFilter[] {new QFilter("mapping_type", "=", mapping_type)});
            if (null != mappingType) {
                throw new KDBizException(
                        ResManager.loadKDString("新增失败，该映射类型下已经存在映射关系，一个映射类型仅支持维护一个映射关系。",
                                "IndexMappingFormPlugin_1", "macc-iba-formplugin", new Object[0]));
            }
            IFormView parentView = this.getView().getParentView();
            // Opens the bill from the parent view, flushes the parent's actions to the client, and
            // only then closes this modal. Closing first would leave nothing to carry the open
            // request.
            FormShowParameter show = createFormShowParameter("iba_index_mapping", mapping_type);
            parentView.showForm(show);
            this.getView().sendFormAction(parentView);
            this.getView().close();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        MainEntityType dataEntityType = this.getModel().getDataEntityType();
        String name = dataEntityType.getName();
        if ("iba_index_mapping".equals(name)) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            // Absent parameters become "", so the isEmpty checks below skip setValue. The String
            // casts rely on the values set by createFormShowParameter being strings.
            String mapping_type =
                    (String) Optional.ofNullable(formShowParameter.getCustomParam("mapping_type")).orElse("");
            String status =
                (String) Optional.ofNullable(formShowParameter.getCustomParam("status")).orElse("");
            String enable =
                (String) Optional.ofNullable(formShowParameter.getCustomParam("enable")).orElse("");
            // 映射类型不为空时，带出当前映射类型
            if (!mapping_type.isEmpty()) {
                this.getModel().setValue("mapping_type", mapping_type);
            }
            if (!status.isEmpty()) {
                this.getModel().setValue("status", status);
            }
            if (!enable.isEmpty()) {
                this.getModel().setValue("enable", enable);
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IDataModel model = this.getModel();

        // 数据实体类型
        MainEntityType dataEntityType = this.getModel().getDataEntityType();
        String name = dataEntityType.getName();

        // Only the mapping bill has dimensions to fill. On the type picker this whole block is
        // skipped.
        if ("iba_index_mapping".equals(name)) {
            // 根据映射类型设置源维度和目标维度
            String mapping_type = (String) model.getValue("mapping_type");

            // 查询维度
            DynamicObject[] dimension = BusinessDataServiceHelper.load("bos_entitymeta", "number, name",
                new QFilter[] {
                    new QFilter("number", "=", "iba_agentindex")
                    .or(new QFilter("number", "=", "iba_ind_sync_index")
                    .or(new QFilter("number", "=", "iba_company_report")))});
            // The type is locked here because the dimensions and the hidden column below depend on
            // it.
            getView().setEnable(Boolean.FALSE, new String[] {"mapping_type"});

            // Type "1" pairs iba_agentindex with iba_ind_sync_index and hides sywgclass_report.
            // Type "2" pairs it with iba_company_report and hides sywgclass_ind. Any other value
            // leaves both dimensions and both columns untouched.
            if ("1".equals(mapping_type)) {
                for (DynamicObject d : dimension) {
                    String number = d.getString("number");
                    // 指标代理
                    if ("iba_agentindex".equals(number)) {
                        this.getModel().setValue("source_dimension", d);
                    }
                    // 申万行业指标
                    else if ("iba_ind_sync_index".equals(number)) {
                        this.getModel().setValue("target_dimension", d);
                    }
                }
                this.getView().setVisible(Boolean.FALSE, new String[] {"sywgclass_report"});
            }
            else if ("2".equals(mapping_type)) {
                for (DynamicObject d : dimension) {
                    String number = d.getString("number");
                    // 指标代理
                    if ("iba_agentindex".equals(number)) {
                        this.getModel().setValue("source_dimension", d);
                    }
                    // 上市公司对外披露指标
                    else if ("iba_company_report".equals(number)) {
                        this.getModel().setValue("target_dimension", d);
                    }
                }
                this.getView().setVisible(Boolean.FALSE, new String[] {"sywgclass_ind"});
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);

        // 当前操作
        String operateKey = eventArgs.getOperateKey();
        switch (operateKey) {
            // 保存
            case SAVE:
                // 获取执行操作的结果
                OperationResult operationResult = eventArgs.getOperationResult();
                // 操作是否执行成功
                boolean success = operationResult.isSuccess();
                // Only a successful save refreshes the parent list, and the refresh is pushed to
                // it through sendFormAction.
                if (success) {
                    IFormView parentView = this.getView().getParentView();
                    parentView.invokeOperation("refresh");
                    this.getView().sendFormAction(parentView);
                }
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        BasedataEdit basedataEdit = (BasedataEdit) e.getSource();
        // 当前F7输入框的标识
        String key = basedataEdit.getKey();

        // 收集分录所有行已选的申万行业指标
        Set<Long> indIdSet = getFilterIds();
        // 申万行业指标过滤界面已选中的行业
        if ("sywgclass_ind".equals(key)) {
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            // Hides indicators already present in the entry. For example, if rows 0 and 1 hold
            // ids 10 and 20, the picker runs with id not in {10, 20}.
            showParameter.getListFilterParameter().setFilter(new QFilter("id", "not in", indIdSet));
        }

        // 基础档案设置多选
        if ("epeclass".equals(key)) {
            // Multi-select picks come back through the close callback, which writes them into the
            // entry rows.
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            // 多选
            showParameter.setMultiSelect(true);
            // 回调事件
            showParameter.setCloseCallBack(new CloseCallBack(this, CALLBACK));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // 基础档案回调
        if (CALLBACK.equals(actionId)) {
            // 获取选中的集合
            @SuppressWarnings("unchecked")
            List<ListSelectedRow> returnData = (List<ListSelectedRow>) event.getReturnData();
            // The picks fill rows from the current row downward. Any extra rows needed are added
            // right after the current row.
            int row = this.getModel().getEntryCurrentRowIndex("entryentity");
            if (null != returnData) {
                if (returnData.size() > 1) {
                    // One pick reuses the current row, so only size - 1 rows are added. For
                    // example, with current row 2 and three picks, two rows are created and ids go
                    // to rows 2, 3 and 4.
                    this.getModel().appendEntryRow("entryentity", row, returnData.size() - 1);
                }
                int rowIndex = row;
                for (ListSelectedRow entry : returnData) {
                    // Each row receives the picked record's primary key, cast to Long.
                    this.getModel().setValue("epeclass", (Long) entry.getPrimaryKeyValue(), rowIndex);
                    rowIndex++;
                }
            }
        }
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        // Imported data gets the same status "A" and enable "1" defaults that
        // createFormShowParameter passes to a new bill.
        super.afterImportData(e);

        // 状态为暂存
        this.getModel().setValue("status", "A");
        // 启用
        this.getModel().setValue("enable", "1");
    }

    /**
     * 排除重复申万行业指标行
     *
     * @return 已选申万行业指标ID集合
     */
    private Set<Long> getFilterIds() {
        DynamicObject sywgclass;
        // The HashSet removes duplicates when the same indicator appears on several rows. Empty
        // cells are skipped, so an all-empty range yields an empty set.
        Set<Long> indIdSet = new HashSet<>(0);
        for (int index = 0; index < this.getModel().getEntryRowCount("entryentity"); index++) {
            sywgclass = (DynamicObject) this.getModel().getValue("sywgclass_ind", index);
            if (!ObjectUtils.isEmpty(sywgclass)) {
                Long id = (Long) sywgclass.getPkValue();
                indIdSet.add(id);
            }
        }
        return indIdSet;
    }

    /**
     * 新增界面参数设置
     */
    private BillShowParameter createFormShowParameter(String formId, String mapping_type) {
        // Opens the bill in a new main tab in add-new mode. The three custom parameters are read
        // back by afterCreateNewData on that bill.
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(formId);
        // 单据界面的新增界面页签打开
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setCustomParam("mapping_type", mapping_type);
        showParameter.setCustomParam("status", "A");
        showParameter.setCustomParam("enable", "1");
        return showParameter;
    }
}
