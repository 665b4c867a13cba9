/*
 * List plugin for the dimension records of one analysis system, whose id arrives as the
 * "anaSystemId" custom parameter of the list's show parameter. Opening is cancelled without
 * permission on iba_anasystemsetting, the list is filtered by that id, and new bills receive it as
 * "system". Toolbar items open selection pages with close callbacks whose action ids match the
 * item keys. closedCallBack dispatches on that id to import routines. These build iba_dimension
 * records through a FAF template builder, save them, then refresh this list and, when embedded,
 * the iba_anasystemconfig parent view.
 */
package kd.macc.iba.system.dimension;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.iba.bservice.helper.ViewHelper;
import kd.macc.iba.faf.dto.ResultDTO;
import kd.macc.iba.faf.enums.FAFDimensionTypeEnum;
import kd.macc.iba.faf.enums.ImportDimensionTypeEnum;
import kd.macc.iba.faf.helper.OrgHelper;
import kd.macc.iba.faf.template.FAFDynamicObjectTemplate;
import kd.macc.iba.faf.template.FAFFrameworkTemplate;
import kd.macc.iba.faf.template.FAFTemplate;
import kd.macc.iba.param.FAFDimensionSelect;
import kd.macc.iba.util.BaseDataUtil;

/**
 * 分析系统维度单据列表插件
 */

public class IBADimensionList extends AbstractListPlugin {

    /**
     * 权限校验 分析系统设置管理
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        Object source = e.getSource();
        if (source instanceof FormShowParameter) {
            FormShowParameter showParameter = (FormShowParameter) source;
            //系统设置
            if (!OrgHelper.checkPermission(showParameter, "iba_anasystemsetting")) {
                e.setCancel(true);
                e.setCancelMessage(OrgHelper.getCancelFormMessage(showParameter, "iba_anasystemsetting"));
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration itemClick is never called for the toolbar buttons.
        this.addItemClickListeners("_toolbar_");
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        Long anaSystemId = (Long) getView().getFormShowParameter().getCustomParam("anaSystemId");
        // A missing or zero id adds no filter, so the list then shows dimensions of every system.
        if (anaSystemId != null && anaSystemId != 0) {
            QFilter filter = new QFilter("system", "=", anaSystemId);
            e.addCustomQFilter(filter);
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        Long anaSystemId = (Long) getView().getFormShowParameter().getCustomParam("anaSystemId");
        if (anaSystemId != null && anaSystemId != 0) {
            // Passes the system id on so a bill opened from this list is tied to the same analysis
            // system.
            e.getParameter().setCustomParam("system", anaSystemId);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        final String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "importdatafromasstact":
                showAsstactF7Page();
                break;

            // Both keys take the same path; the item key is handed on, and closedCallBack later
            // expects an action id of "epm" or "bcm" with a ResultDTO as return data.
            case "bcm":
            case "epm":
                showDimensionSelect(itemKey);
                break;
            case "bd_asstacttype": //从成本核算辅助资料分类导入
                showBdAsstacttypeF7Page();
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();

        // Only a successful delete refreshes the parent configuration view; sendFormAction pushes
        // the parent's updated state to the client.
        if ("delete".equals(operateKey) && operationResult.isSuccess()) {
            IFormView parentView = getView().getParentView();
            if (parentView != null && "iba_anasystemconfig".equals(parentView.getEntityId())) {
                parentView.updateView();
                getView().sendFormAction(parentView);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Any exception from an import is caught and shown as a notification instead of escaping
        // the callback.
        try {
            String actionId = closedCallBackEvent.getActionId();
            Object returnData = closedCallBackEvent.getReturnData();
            if ("importdatafromasstact".equals(actionId)) {
                // Return data is null when the selection page was closed without choosing rows, so
                // nothing is imported.
                if (returnData != null) {
                    importDimensionFromAsstact(returnData);
                    getView().updateView();
                }
            } else if ("bd_asstacttype".equals(actionId)) {
                if (returnData != null) {
                    importFromBdAsstacttype(returnData);
                    getView().updateView();
                }
            } else if (returnData != null && ("epm".equals(actionId) || "bcm".equals(actionId))) {
                IFormView parentView = getView().getParentView();
                if (parentView != null && "iba_anasystemconfig".equals(parentView.getEntityId())) {
                    parentView.updateView();
                    getView().sendFormAction(parentView);
                }
                // The epm and bcm selection pages are expected to return a ResultDTO; the parent
                // view is refreshed before the result is shown.
                ResultDTO result = (ResultDTO) returnData;
                if (result.isExceptionInterrupt()) {
                    getView().showMessage(ResManager.loadKDString("导入维度发生异常，请联系相关人员排查。",
                            "IBADimensionList_0", "macc-iba-formplugin", new Object[0]));
                } else {

                    int success = result.getSuccess();
                    int failure = result.getFailure();
                    String message = result.getMessage();
                    // A clean run such as success=5, failure=0, message=null shows only the
                    // success count; any failure or non-null message shows success, failure and
                    // reason together.
                    if (failure == 0 && message == null) {
                        getView().showMessage(String.format(ResManager.loadKDString("维度保存成功。（成功数：%d）", "IBADimensionList_1", "macc-iba-formplugin", new Object[0]), success));
                    } else {
                        getView().showMessage(String.format(ResManager.loadKDString("成功条数：%1$d；失败条数：%2$d；原因：%3$s。",
                                "IBADimensionList_2", "macc-iba-formplugin", new Object[0]), success, failure, message));
                    }
                }
                // Reloads the list so the imported dimensions appear.
                getView().invokeOperation("refresh");
            }
        } catch (Exception ex) {
            ViewHelper.showNotification(getView(), "", ex);
        }

    }

    private void importDimensionFromAsstact(Object returnData) {

        // The multi-select page returns a ListSelectedRowCollection; its primary keys are the
        // chosen ai_asstacttype records.
        Object[] primaryKeyValues = ((ListSelectedRowCollection) returnData).getPrimaryKeyValues();
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(primaryKeyValues, "ai_asstacttype");
        // Numbers of the dimensions already in this system, used to skip selected records whose
        // normalized number already exists.
        List<String> dimensionNumbersOfCurrentSystem = BusinessDataServiceHelper.loadFromCache("iba_dimension", new QFilter("system", "=", getAnaCurrentSystemId()).toArray()).values().stream().map(dy -> dy.getString("number")).collect(Collectors.toList());
        // An empty selection saves nothing and shows no message.
        if (!CollectionUtils.isEmpty(dynamicObjectMap)) {
            buildAndSaveDimensionThroughImport(dynamicObjectMap, dimensionNumbersOfCurrentSystem);
        }
    }

    /**
     * 从核算导入维度
     *
     * @param dimensionNumbersOfCurrentSystem 当前分析系统所有维度的number
     */
    private void buildAndSaveDimensionThroughImport(Map<Object, DynamicObject> dynamicObjectMap, List<String> dimensionNumbersOfCurrentSystem) {
        // Localized captions reused for the two entry rows, number and name, that every imported
        // base-data, assistant-data, text or bool dimension gets.
        String nameLocalStr = FAFFrameworkTemplate.getName();
        String numberLocalStr = FAFFrameworkTemplate.getNumber();
        List<String> existDimensionNumberList = new ArrayList<>();
        // Systemsource "1" marks dimensions imported from ai_asstacttype; importFromBdAsstacttype
        // uses "4".
        FAFTemplate.Builder builder = newDimensionBuilder("1");
        for (DynamicObject dynamicObject : dynamicObjectMap.values()) {
            Object id = dynamicObject.get("id");
            String datatype = dynamicObject.getString("datatype");
            String name = dynamicObject.getString("name");
            // The number is normalized before the duplicate check, so it is compared in the same
            // form it would be saved in.
            String number = getImportDimensionNumber(dynamicObject.getString("number"));
            // A null name becomes an empty string; longer names keep their first 100 characters.
            String nameStr = name == null ? "" : name.substring(0, Math.min(name.length(), 100));
            // Existing dimensions are collected as "name[number]" for the error message and are
            // not saved again.
            if (dimensionNumbersOfCurrentSystem.contains(number)) {
                existDimensionNumberList.add(nameStr + '[' + number + ']');
                continue;
            }
            // Only base data, assistant data, text and bool types add a row; any other type is
            // skipped by the default branch.
            ImportDimensionTypeEnum typeEnum = ImportDimensionTypeEnum.getEnumByCode(datatype);
            switch (typeEnum) {
                case BASE_DATA://基础资料
                    // Positions follow setFields: number, name, dimensiontype, dimensionsource,
                    // assistantsource, asstacttype_id, bd_asstacttype_id, then entry rows of
                    // fieldnumber, fieldname, datatype; here dimensionsource is valuesource_id and
                    // asstacttype_id is the source id.
                    builder.addValues(new Object[]{number, nameStr, String.valueOf(FAFDimensionTypeEnum.DATABASE.getCode()), dynamicObject.get("valuesource_id"), 0, id, 0,
                            new Object[]{new Object[]{"number", numberLocalStr, '5'}, new Object[]{"name", nameLocalStr, '5'}}});
                    break;
                case ASSISTANT_DATA://辅助资料
                    // Assistant data leaves dimensionsource empty and puts assistanttype_id in the
                    // assistantsource slot.
                    builder.addValues(new Object[]{number, nameStr, String.valueOf(FAFDimensionTypeEnum.ASSISTANTDATA.getCode()), "", dynamicObject.get("assistanttype_id"), id, 0,
                            new Object[]{new Object[]{"number", numberLocalStr, '5'}, new Object[]{"name", nameLocalStr, '5'}}});
                    break;
                case TEXT: //文本
                case BOOL: //布尔
                    // Text and bool both map to the OTHER type with no value source.
                    builder.addValues(new Object[]{number, nameStr, String.valueOf(FAFDimensionTypeEnum.OTHER.getCode()), "", 0, id, 0,
                            new Object[]{new Object[]{"number", numberLocalStr, '5'}, new Object[]{"name", nameLocalStr, '5'}}});
                    break;
                default:
                    break;
            }
        }
        FAFDynamicObjectTemplate fafData = builder.finish();
        // Saves the built objects directly through SaveServiceHelper, unlike
        // importFromBdAsstacttype, which runs the "save" operation.
        SaveServiceHelper.save(fafData.getDynamicObjects());

        // Skipped duplicates are reported after the save, joined with full-width commas and named
        // with the current system's name.
        if (!CollectionUtils.isEmpty(existDimensionNumberList)) {
            DynamicObject anaSystem = BusinessDataServiceHelper.loadSingleFromCache("iba_anasystemsetting", "number,name", new QFilter("id", "=", getAnaCurrentSystemId()).toArray());
            getView().showErrorNotification(String.format(
                    ResManager.loadKDString("维度“%1$s”的数据在体系“%2$s”中已存在，不允许重复。", "IBADimensionList_3", "macc-iba-formplugin", new Object[0]),
                    StringUtils.join(existDimensionNumberList.toArray(), "，"), anaSystem.getString("name")));
        }

    }

    private String getImportDimensionNumber(String number) {
        // Example: "Dept01" becomes "pa_dept01"; a 30-character number keeps "pa_" plus its first
        // 22 characters, and Locale.ENGLISH keeps lower-casing independent of the server locale.
        String numberWithPrefix = "pa_" + number;
        //加前缀并截取前25位,全部转换为小写
        return numberWithPrefix.substring(0, Math.min(numberWithPrefix.length(), 25)).toLowerCase(Locale.ENGLISH);
    }

    /**
     * Every built dimension shares isdefault "0", the loaded system object, empty typefield and
     * grouptype, group 0 and the given systemsource; setFields fixes the positional order that
     * addValues arrays must follow.
     */
    private FAFTemplate.Builder newDimensionBuilder(String systemsource) {
        //维度三种获取值的方式：简单字段(值即是字符串)，引用成员（外键），常量
        return FAFDynamicObjectTemplate.create("iba_dimension").propsCommon().put("isdefault", "0")
                .put("system",//所属分析系统
                        BusinessDataServiceHelper.loadSingle(this.getAnaCurrentSystemId(), "iba_anasystemsetting")).put("typefield", "").put("grouptype", "")
                .put("group", 0).put("systemsource", systemsource).template().setFields(new Object[]{"number", "name", "dimensiontype",
                        "dimensionsource", "assistantsource", "asstacttype_id", "bd_asstacttype_id",
                        new Object[]{"fieldnumber", "fieldname", "datatype", "dimensionentryentity"}});
    }


    /**
     * Returns null when the list was opened without the custom parameter.
     */
    private Long getAnaCurrentSystemId() {
        return (Long) this.getView().getFormShowParameter().getCustomParam("anaSystemId");
    }

    /**
     * 从成本核算辅助资料分类导入分析系统维度
     */
    private void importFromBdAsstacttype(Object returnData) {
        // Loads full bd_asstacttype entities for the chosen rows rather than reading them from
        // cache.
        Object[] primaryKeyValues = ((ListSelectedRowCollection) returnData).getPrimaryKeyValues();
        DynamicObject[] bdAsstacttypes = BusinessDataServiceHelper.load(primaryKeyValues, EntityMetadataCache.getDataEntityType("bd_asstacttype"));
        FAFTemplate.Builder builder = newDimensionBuilder("4");

        for (DynamicObject dynamicObject : bdAsstacttypes) {
            Object id = dynamicObject.get("id");
            // Example: number "Proj" becomes "gl_proj", truncated to 25 characters and lower-cased
            // like the "pa_" imports.
            String numberStr = "gl_" + dynamicObject.getString("number");
            String number = numberStr.substring(0, Math.min(numberStr.length(), 25)).toLowerCase(Locale.ENGLISH);
            String nameStr = dynamicObject.getString("name");
            // Unlike the ai_asstacttype import, a null name falls back to the generated number.
            String name = nameStr == null ? number : nameStr.substring(0, Math.min(nameStr.length(), 100));
            String valuetype = dynamicObject.getString("valuetype");

            // Valuetype "1" is base data; the valuesource object itself fills dimensionsource, and
            // the source id goes to bd_asstacttype_id while asstacttype_id is 0.
            if ("1".equals(valuetype)) {//基础资料
                builder.addValues(new Object[]{number, name, FAFDimensionTypeEnum.DATABASE.getCode(), dynamicObject.getDynamicObject("valuesource"),
                        0, 0, id, new Object[]{new Object[]{"number", FAFFrameworkTemplate.getNumber(), '5'}, new Object[]{"name", FAFFrameworkTemplate.getName(), '5'}}});
            } else if ("2".equals(valuetype)) {//辅助资料
                builder.addValues(new Object[]{number, name, FAFDimensionTypeEnum.ASSISTANTDATA.getCode(), "", dynamicObject.getString("assistanttype_id"),
                        0, id, new Object[]{new Object[]{"number", FAFFrameworkTemplate.getNumber(), '5'}, new Object[]{"name", FAFFrameworkTemplate.getName(), '5'}}});

            } else if ("3".equals(valuetype)) {//常量
                // Valuetype "3" is a constant and gets no entry rows; any other valuetype adds
                // nothing.
                builder.addValues(new Object[]{number, name, FAFDimensionTypeEnum.OTHER.getCode(), "", 0, 0, id, new Object[]{}});
            }
        }
        FAFDynamicObjectTemplate template = builder.finish();

        // Running the "save" operation applies its validations; a failed result is shown in full,
        // otherwise a single success notice.
        OperationResult operationResult = OperationServiceHelper.executeOperate("save", "iba_dimension", template.getDynamicObjects(), OperateOption.create());
        if (!operationResult.isSuccess()) {
            getView().showOperationResult(operationResult);
        } else {
            getView().showSuccessNotification(ResManager.loadKDString("导入成功。", "IBADimensionList_4", "macc-iba-formplugin", new Object[0]));
        }
    }


    /**
     * 显示核算引入辅助资料分类
     */
    private void showAsstactF7Page() {
        // Only enabled ai_asstacttype records are offered, and the callback id routes the result
        // to importDimensionFromAsstact.
        ListShowParameter fsp = BaseDataUtil.createF7ShowParameter("ai_asstacttype", true, "");
        fsp.setCustomParam("systemimport", "importdatafromasstact");
        fsp.setCloseCallBack(new CloseCallBack(this, "importdatafromasstact"));
        fsp.setListFilterParameter(new ListFilterParameter(Collections.singletonList(new QFilter("enable", "=", "1")), null));
        getView().showForm(fsp);
    }

    private void showBdAsstacttypeF7Page() {
        ListShowParameter fsp = BaseDataUtil.createF7ShowParameter("bd_asstacttype", true, "");
        fsp.setCloseCallBack(new CloseCallBack(this, "bd_asstacttype"));
        // Finds dimensions of this system that already reference a bd_asstacttype record.
        QFilter qFilter = new QFilter("system", "=", getAnaCurrentSystemId()).and("bd_asstacttype", "is not null", null);
        //排除已经引入的
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("faf.dimension", "iba_dimension", "bd_asstacttype", qFilter.toArray(), null);) {
            Set<Object> importedIds = new HashSet<>();
            for (Row row : dataSet) {
                importedIds.add(row.get("bd_asstacttype"));
            }
            // Excluding those ids keeps an already imported category from being offered again,
            // since this import path does no duplicate check of its own.
            fsp.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", importedIds));
        }
        getView().showForm(fsp);
    }

    private void showDimensionSelect(String importTypeKey) {
        // The item key is passed as both arguments; closedCallBack handles the result under the
        // same "epm" or "bcm" key.
        FAFDimensionSelect.showDimension(this, importTypeKey, importTypeKey);
    }
}
