/*
 * List plugin for analysis systems. Clicking the number link on the plain list opens that row's
 * iba_anasystemconfig page in a new tab. "new" and "newbymodel" open the iba_anasystemsetting form
 * modally instead of running the default operation, and the latter adds the "bytemplate" flag.
 * When that modal returns data, closedCallBack opens the config page for the saved system, passing
 * a Map result on as "returnData" so the page can report a table-creation failure, then refreshes
 * the list. Delete goes ahead only when deleteValidate finds no related records; dimensions and
 * measures are then removed in a transaction before the standard delete continues.
 */
package kd.macc.iba.system;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.macc.iba.faf.helper.FAFAnalysisModelHelper;
import kd.macc.iba.faf.helper.FAFDimensionHelper;
import kd.macc.iba.faf.helper.FAFMappingRelationShipDataHelper;
import kd.macc.iba.faf.helper.FAFMeasureHelper;

public class IBAAnalysisSystemList extends AbstractListPlugin {

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // Only the "number" column of the standard bos_list form is intercepted; cancelling stops
        // the default link action.
        if ("number".equals(args.getFieldName()) && "bos_list".equals(getView().getFormShowParameter().getFormId())) {
            // The row's primary key is cast directly to Long.
            Long anaSystemId = (Long) ((BillListHyperLinkClickEvent) args.getHyperLinkClickEvent()).getCurrentRow().getPrimaryKeyValue();
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("iba_anasystemconfig");
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.setCustomParam("anaSystemId", anaSystemId);
            getView().showForm(formShowParameter);
            args.setCancel(true);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if ("new".equals(operateKey)) {
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setFormId("iba_anasystemsetting");
            billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            billShowParameter.setCloseCallBack(new CloseCallBack(this, "anaSystemEdit"));
            getView().showForm(billShowParameter);
            args.setCancel(true);
        } else if ("newbymodel".equals(operateKey)) {
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setFormId("iba_anasystemsetting");
            billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            // "bytemplate" set to "true" marks template-based creation; it shares the callback id
            // of the plain "new".
            billShowParameter.setCustomParam("bytemplate", "true");
            billShowParameter.setCloseCallBack(new CloseCallBack(this, "anaSystemEdit"));
            getView().showForm(billShowParameter);
            args.setCancel(true);
        } else if ("delete".equals(operateKey)) {
            Object[] primaryKeyValues = args.getListSelectedData().getPrimaryKeyValues();
            boolean isValidated = deleteValidate(primaryKeyValues);
            if(isValidated){
                // TX.required gives this work a transaction. Any exception marks it for rollback,
                // and close in finally ends it in every case.
                TXHandle h = TX.required();
                try {
                    // Runs before the standard delete, which goes ahead unless this work fails.
                    FAFDimensionHelper.deleteDimensionByAnaSystemIds(primaryKeyValues);
                    FAFMeasureHelper.deleteMeasureByAnaSystemIds(primaryKeyValues);
                }catch (Exception e) {
                    h.markRollback();
                    getView().showErrorNotification(e.getMessage());
                    args.setCancel(true);
                }finally {
                    h.close();
                }
            } else {
                getView().showTipNotification(ResManager.loadKDString("仅允许删除只存在默认度量,维度的分析体系。", "IBAAnalysisSystemList_0", "macc-iba-formplugin"));
                args.setCancel(true);
            }

        }
    }

    /**
     * Groups each related query by its system reference field ("system", "system",
     * "analysis_system", "anasystem") and checks every selected id. It returns false at the first
     * system with any dimension, measure, model or mapping, and true otherwise, including for an
     * empty selection. For example, selecting ids 1 and 2 where only 2 has a model returns false,
     * which cancels the delete for both.
     */
    private boolean deleteValidate(Object[] primaryKeyValues){
        DynamicObjectCollection dimensionByAnaSystem = FAFDimensionHelper.queryDimensionByAnaSystem(primaryKeyValues);
        DynamicObjectCollection measureByAnaSystem = FAFMeasureHelper.queryMeasureByAnaSystem(primaryKeyValues);
        DynamicObjectCollection modelByAnaSystem = FAFAnalysisModelHelper.queryModelByAnaSystem(primaryKeyValues);
        DynamicObjectCollection mappingByAnaSystem = FAFMappingRelationShipDataHelper.queryMappingByAnaSystem(primaryKeyValues);
        Map<Long, List<DynamicObject>> dimensionGroupedByAnaSystem = dimensionByAnaSystem.stream().collect(Collectors.groupingBy(dimension -> dimension.getLong("system")));
        Map<Long, List<DynamicObject>> measureGroupedByAnaSystem = measureByAnaSystem.stream().collect(Collectors.groupingBy(measure -> measure.getLong("system")));
        Map<Long, List<DynamicObject>> modelGroupedByAnaSystem = modelByAnaSystem.stream().collect(Collectors.groupingBy(model -> model.getLong("analysis_system")));
        Map<Long, List<DynamicObject>> mappingGroupedByAnaSystem = mappingByAnaSystem.stream().collect(Collectors.groupingBy(mapping -> mapping.getLong("anasystem")));
        for (Object primaryKeyValue : primaryKeyValues) {
            // The key is converted through toString so it matches the Long group keys whatever
            // type the primary key value has.
            Long pk = Long.valueOf(primaryKeyValue.toString());
            List<DynamicObject> dimensions = dimensionGroupedByAnaSystem.get(pk);
            List<DynamicObject> measures = measureGroupedByAnaSystem.get(pk);
            List<DynamicObject> models = modelGroupedByAnaSystem.get(pk);
            List<DynamicObject> mappings = mappingGroupedByAnaSystem.get(pk);
            if(!CollectionUtils.isEmpty(dimensions) || !CollectionUtils.isEmpty(measures)
                || !CollectionUtils.isEmpty(models) || !CollectionUtils.isEmpty(mappings)){
                return false;
            }
        }
        return true;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object returnData = closedCallBackEvent.getReturnData();
        String actionId = closedCallBackEvent.getActionId();
        // Any non-null return data opens the config page; null return data opens nothing.
        if ("anaSystemEdit".equals(actionId) && returnData != null) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("iba_anasystemconfig");
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // For a Map, the system id is read from "systemId" and the whole map is passed on as
            // "returnData" for the config page's createTabelFlag and modelId handling. Any other
            // value is itself taken as the system id.
            if(returnData instanceof Map){
                formShowParameter.setCustomParam("anaSystemId", ((Map<String, Object>) returnData).get("systemId"));
                formShowParameter.setCustomParam("returnData", returnData);
            }else {
                formShowParameter.setCustomParam("anaSystemId", returnData);
            }
            getView().showForm(formShowParameter);
            // Refreshes the list so it shows the new or edited system.
            getView().invokeOperation("refresh");
        }
    }

}
