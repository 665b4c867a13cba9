/*
 * Handles the "datasearch" operation on the data service list. Before the operation runs, it
 * allows only one selected record, loads it from cache and cancels if model table validation
 * fails. After a successful run, it reloads that record, checks it again and builds a query DTO.
 * It then opens the preview report in a new main tab, passing the DTO as a Base64 string. When the
 * DTO's data source is "1", it first fills dimension settings and adds model, comparison and
 * process parameters.
 */
package kd.macc.iba.dataservice;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FAFDataServiceListPlugin extends AbstractListPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if ("datasearch".equals(operateKey)){
            ListSelectedRowCollection listSelectedData = args.getListSelectedData();
            // Several rows get a tip and a cancel; an empty selection passes through unchecked, so
            // the operation may still run with no row.
            if (listSelectedData.size() > 1 ){
                this.getView().showTipNotification(ResManager.loadKDString("仅支持查询单一数据服务。", "FAFDataServiceListPlugin_0", "macc-faf-formplugin", new Object[0]));
                args.setCancel(true);
            }else if (listSelectedData.size() == 1){
                //验证是否选择模型
                Object pkValue = listSelectedData.get(0).getPrimaryKeyValue();
                // The check needs the full data service record, so the selected primary key is
                // loaded from cache under "iba_dataservice".
                DynamicObject dataService = BusinessDataServiceHelper.loadSingleFromCache(pkValue, "iba_dataservice");
                if(!DataServiceQueryDTO.validateModelTable(dataService, this.getView())){
                    args.setCancel(true);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        super.afterDoOperation(args);
        final String operateKey = args.getOperateKey();
        // Failed runs are ignored, so no preview opens unless the operation itself succeeded.
        if ("datasearch".equals(operateKey) && args.getOperationResult().isSuccess()){
            List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
            // Only the first success key is used; beforeDoOperation already cancels multi-row
            // selections.
            Object pkValue = successPkIds.get(0);
            DynamicObject dataService = BusinessDataServiceHelper.loadSingleFromCache(pkValue, "iba_dataservice");
            //验证是否选择模型对应表
            if(!DataServiceQueryDTO.validateModelTable(dataService, this.getView())){
                return;
            }
            DataServiceQueryDTO queryDTO = DataServiceQueryDTO.buildDataServiceQueryDTO(dataService);
            ReportShowParameter rsp = new ReportShowParameter();
            rsp.setFormId("iba_dataservicepreview");
            rsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);

            if("1".equals(queryDTO.getDataSource())) {
                Map<String, Object> customParams = rsp.getCustomParams();
                // Dimension settings are written straight into the report's custom params; a
                // non-blank return is a message, shown as a tip instead of opening the form.
                String filled = DataServiceQueryHelper.fillDimensionSetting(customParams, dataService, queryDTO.getModelOrIndexId(), true);
                if (StringUtils.isNotBlank(filled)){
                    this.getView().showTipNotification(filled);
                    return;
                }

                String comparisontype = dataService.getString("comparisontypes");
                // A missing comparison type ends silently: no form and no tip.
                if (comparisontype == null){
                    return;
                }
                customParams.put("pkValue",queryDTO.getModelOrIndexId());                             //核算模型ID
                customParams.put("comparisontype", comparisontype);                                    //对比期间
                customParams.put("includeProcess", Boolean.FALSE.toString());                   //过程数据
            }
            // The DTO travels as a serialized string in every case, so the preview can rebuild it
            // whatever the data source.
            rsp.setCustomParam("DataServiceQueryDTO", SerializationUtils.serializeToBase64(queryDTO));              //查询参数对象
            this.getView().showForm(rsp);
        }
    }
}
