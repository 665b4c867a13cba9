/*
 * Handles two list toolbar operations on agent index records: pushing the selected records into a
 * vector store, and removing their vectors. beforeDoOperation dispatches on the operation key.
 * Sync goes through synSchemaVector, which creates the schema first when the app parameters lack
 * one, requires every record to be enabled, calls AgentIndexVectorProcessor.synData and writes
 * back the sync status and times. Delete either removes the vectors of the selected records, or,
 * with nothing selected, asks for confirmation; confirmCallBack then calls
 * deleteSchemaVector(null), which drops the whole schema and blanks the schema fields in the app
 * parameters.
 */
package kd.macc.iba.fas;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.param.ParamOperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.JSONUtils;
import kd.macc.iba.faf.vector.VectorSchemaHelper;
import kd.macc.iba.faf.vector.dto.CreateSchemaResult;
import kd.macc.iba.faf.vector.processor.AgentIndexVectorProcessor;
import kd.macc.iba.formplugin.helper.PluginExceptionHelper;

/**
 * 列表插件
 */
public class AgentIndexListPlugin extends AbstractListPlugin {
    private static final Log log = LogFactory.getLog(AgentIndexListPlugin.class);
    /**
     * Callback id that ties the delete-all confirmation dialog to confirmCallBack; both places
     * must use this same value.
     */
    private static final String DELETE_VECTOR_CALLBACK_ID = "delete_vector_callback_id";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        IFormView view = this.getView();
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // The delete branch reads keys from the billlistap control's selected rows, while the sync
        // branch below reads them from the event args.
        ListSelectedRowCollection listSelectedData = ((BillList) this.getControl("billlistap")).getSelectedRows();
        try {
            // 同步向量库
            if ("synvector".equals(operateKey)) {
                // A false result from synSchemaVector cancels the operation so the framework goes
                // no further; a true result only shows a start notification.
                Object[] pkValues = args.getListSelectedData().getPrimaryKeyValues();
                boolean synSuccess = this.synSchemaVector(pkValues);
                if (!synSuccess) {
                    args.setCancel(true);
                    return;
                }
                view.showSuccessNotification(ResManager.loadKDString("指标信息开始同步。",
                        "AgentIndexListPlugin_0", "macc-faf-formplugin", new Object[0]));
                return;
            }
            // 删除向量库
            if (!"delete_vector".equals(operateKey)) {
                return;
            }
            List<Object> pkValueList = listSelectedData.stream()
                    .map(data -> data.getPrimaryKeyValue())
                    .collect(Collectors.toList());
            // 如果没有选中任何单据数据，则确认后删除全部数据
            if (pkValueList == null || pkValueList.size() == 0) {
                // The confirm dialog does not block: this method returns at once, and the
                // delete-all runs later in confirmCallBack only if the user answers Yes.
                ConfirmCallBackListener callBackListener = new ConfirmCallBackListener(DELETE_VECTOR_CALLBACK_ID, this);
                String confirmTip = ResManager.loadKDString("是否确认从向量库中删除所有AI语义指标？", "AgentIndexListPlugin_1",
                        "macc-iba-formplugin", new Object[0]);
                this.getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Default, callBackListener);
                return;
            }
            // For selected rows, the delete result decides between a start notification and
            // cancelling the operation.
            boolean deleteResult = this.deleteSchemaVector(pkValueList.toArray());
            if (deleteResult) {
                view.showSuccessNotification(ResManager.loadKDString("指标信息开始删除。",
                        "AgentIndexListPlugin_2", "macc-faf-formplugin", new Object[0]));
                return;
            }
            args.setCancel(true);
            return;

        } catch (Exception e) {
            // Any exception from the branches above is turned into a business exception through
            // PluginExceptionHelper rather than being swallowed.
            PluginExceptionHelper.throwKDBizException(e);
        }
    }

    /**
     * 删除向量数据
     *
     * @param pkValues 选中指标的主键，为null时删除全部
     * @return true/false, true：删除向量成功；false：删除向量失败
     */
    private boolean deleteSchemaVector(Object[] pkValues) {
        // 删除结果，true：删除向量成功；false：删除向量失败
        boolean result = false;
        try {
            final String field = "id,"
                    + "name,"
                    + "enable,"
                    + "synstatus,"
                    + "syndatetime,"
                    + "modifytime,"
                    + "entryentity.deriveindexname";
            // A null key array means every record, so the filter 1=1 loads all agent indexes;
            // otherwise an id-in filter limits the load to the given keys.
            QFilter qFilter = Objects.isNull(pkValues) ? QFilter.of("1=1") : new QFilter("id", "in", pkValues);
            DynamicObject[] agentIndexes = BusinessDataServiceHelper.load("iba_agentindex", field, qFilter.toArray());
            // 可以被删除向量的数据
            List<DynamicObject> canDeleteVectorList = Arrays.stream(agentIndexes)
                    .filter(Objects::nonNull)
                    .filter(dynamicObject -> "C".equals(dynamicObject.getString("synstatus")))
                    .collect(Collectors.toList());
            // The branch runs when at least one status-C record exists, or when the call is a
            // delete-all (null or empty keys), so a delete-all goes ahead even with no status-C
            // records. Example: keys {1,2} where neither record has status C fall to the else
            // branch, show a tip and return false.
            if (!CollectionUtils.isEmpty(canDeleteVectorList) || pkValues == null || pkValues.length <= 0) {
                if (Objects.isNull(pkValues) || pkValues.length == 0) {
                    // Delete-all drops the whole schema named by indexvectornumber in the agent
                    // parameters, and skips the call when that number is empty.
                    Map<String, String> agentParam = AgentIndexVectorProcessor.getAgentParam();
                    String schemanumber = agentParam.get("indexvectornumber");
                    if (!StringUtils.isEmpty(schemanumber)) {
                        VectorSchemaHelper.delSchema(schemanumber);
                    }
                } else {
                    // 删除指标信息数据，不需要存储库，不需要生成scheme
                    AgentIndexVectorProcessor vectorProcessor = new AgentIndexVectorProcessor();
                    // For selected records, synData gets both existRepo and deleteVector set to
                    // true, so it works against the existing store and removes only these records'
                    // vectors without creating a schema.
                    Map<String, Object> paramMap = new HashMap<>(8);
                    paramMap.put("existRepo", true);
                    paramMap.put("deleteVector", true);
                    result = vectorProcessor.synData(canDeleteVectorList.toArray(new DynamicObject[0]), paramMap);
                    if (!result) {
                        getView().showTipNotification(ResManager.loadKDString("指标信息删除向量失败。",
                                "AgentIndexListPlugin_4",
                                "macc-faf-formplugin", new Object[0]));
                        return false;
                    }
                }
                // Every affected record is reset to A (not synced), with its sync time cleared and
                // its modify time set to now, and all are saved in one batch update.
                Date date = new Date();
                String synstatus = "A";// 未同步
                for (DynamicObject indexDy : canDeleteVectorList) {
                    indexDy.set("synstatus", synstatus);
                    indexDy.set("syndatetime", null);
                    indexDy.set("modifytime", date);
                }
                SaveServiceHelper.update(canDeleteVectorList.toArray(new DynamicObject[0]));
                // 删除全部时，清空参数中的向量库信息
                if (Objects.isNull(pkValues)) {
                    AppParam appParams = new AppParam(AppMetadataCache.getAppInfo("iba").getId(),
                            "15", OrgUnitServiceHelper.getRootOrgId(), 0L);
                    Map<String, Object> cacheParam = SystemParamServiceHelper.loadAppParameterFromCache(appParams);
                    // Logs the parameters as they were before clearing, which keeps the removed
                    // schema identifiers visible in the log.
                    log.info("AgentIndexListPlugin.deleteSchemaVector-cacheParam:{}", JSONUtils.toString(cacheParam));
                    cacheParam.put("indexvectornumber", "");
                    cacheParam.put("indexvector", "");
                    ParamOperationResult operationResult = SystemParamServiceHelper.saveAppParameter(appParams, cacheParam);
                    if (operationResult.isSuccess()) {
                        result = true;
                    }
                } else {
                    result = true;
                }
            } else {
                // Selected records exist, but none has status C; result stays false, so
                // beforeDoOperation cancels the operation.
                getView().showTipNotification(ResManager.loadKDString("不存在已经同步向量的指标数据。",
                        "AgentIndexListPlugin_3",
                        "macc-faf-formplugin", new Object[0]));
            }
        } catch (Exception e) {
            // Exceptions are logged and shown as a tip instead of propagating, and the method
            // returns whatever result holds at that point.
            log.error("delete syn index data error", e);
            getView().showTipNotification(ResManager.loadKDString("指标信息删除向量失败。",
                    "AgentIndexListPlugin_4",
                    "macc-faf-formplugin", new Object[0]));
        }
        return result;
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Callbacks from other dialogs are ignored. Only a Yes answer triggers the delete-all,
        // whose outcome reaches the user only through the notifications deleteSchemaVector raises.
        if (!StringUtils.equals(event.getCallBackId(), DELETE_VECTOR_CALLBACK_ID)) {
            return;
        }
        if (event.getResult() == MessageBoxResult.Yes) {
            this.deleteSchemaVector(null);
        }
    }

    /**
     * 同步指标到向量库schema，向量库数据
     *
     * @param pkValues 选中指标的主键
     * @return true：同步成功，false：同步失败
     */
    private boolean synSchemaVector(Object[] pkValues) {
        boolean result = false;
        try {
            final String field = "id,"
                    + "name,"
                    + "enable,"
                    + "synstatus,"
                    + "syndatetime,"
                    + "modifytime,"
                    + "entryentity.deriveindexname";
            // Unlike delete, sync always filters by the given keys; there is no load-all case
            // here.
            QFilter qFilter = new QFilter("id", "in", pkValues);
            DynamicObject[] agentIndexes = BusinessDataServiceHelper.load("iba_agentindex", field, qFilter.toArray());
            // Parameters are read for the iba app at the root org; the existing store is reused
            // only when both indexvector and indexvectornumber are non-empty.
            AppParam appParams = new AppParam(AppMetadataCache.getAppInfo("iba").getId(),
                    OrgUnitServiceHelper.getRootOrgId());
            String indexvector = (String) SystemParamServiceHelper.loadAppParameterFromCache(appParams, "indexvector");
            String indexvectornumber = (String) SystemParamServiceHelper.loadAppParameterFromCache(appParams,
                    "indexvectornumber");
            boolean existRepo = true;
            // 判断存储库和schema scheme是否存在
            if (StringUtils.isEmpty(indexvector) || StringUtils.isEmpty(indexvectornumber)) {
                // 存储库和schema不存在，不存在则先创建存储库和schema
                String vectorSchemaNumber = this.createVectorSchema(null);
                // An empty schema number stops the sync with false and leaves the record statuses
                // unchanged; createVectorSchema has already shown a tip. existRepo false tells
                // synData that the store is new.
                if (StringUtils.isEmpty(vectorSchemaNumber)) {
                    return false;
                }
                existRepo = false;
            }
            // 判断没有设置为启用的指标，阻止同步向量库。
            for (DynamicObject dynamicObject : agentIndexes) {
                // A single record with enable "0" aborts the whole batch before any vector call,
                // leaving every record's status unchanged.
                String enable = dynamicObject.getString("enable");
                if ("0".equals(enable)) {
                    getView().showTipNotification(ResManager.loadKDString("请选择状态为可用的指标。",
                            "AgentIndexListPlugin_5",
                            "macc-faf-formplugin", new Object[0]));
                    return false;
                }
            }
            // 上面的是类似初始化操作，这里是创建，更新表数据
            AgentIndexVectorProcessor vectorProcessor = new AgentIndexVectorProcessor();
            Map<String, Object> paramMap = new HashMap<>(8);
            paramMap.put("existRepo", existRepo);
            result = vectorProcessor.synData(agentIndexes, paramMap);
            // All loaded records get the same status, B on success or D on failure, with sync and
            // modify time set to now; they are saved even when the sync failed.
            Date date = new Date();
            String synstatus = "D";// 同步失败
            if (result) {
                synstatus = "B";// 同步成功
            } else {
                getView().showTipNotification(ResManager.loadKDString("指标信息同步向量失败。",
                        "AgentIndexListPlugin_6",
                        "macc-faf-formplugin", new Object[0]));
            }
            for (DynamicObject indexDy : agentIndexes) {
                indexDy.set("synstatus", synstatus);
                indexDy.set("syndatetime", date);
                indexDy.set("modifytime", date);
            }
            SaveServiceHelper.update(agentIndexes);
            return result;
        } catch (Exception e) {
            // On exception no status is written, and false is returned so the caller cancels the
            // operation.
            log.error("syn index data error", e);
            getView().showTipNotification(ResManager.loadKDString("指标信息同步向量失败。",
                    "AgentIndexListPlugin_6",
                    "macc-faf-formplugin", new Object[0]));
        }
        return result;
    }

    /**
     * 创建向量schema
     *
     * @param agentParamDy 智能体参数
     * @return 向量schema编号，创建失败时返回空串
     */
    private String createVectorSchema(DynamicObject agentParamDy) {
        AgentIndexVectorProcessor vectorProcessor = new AgentIndexVectorProcessor();
        // agentParamDy is passed through unchanged (synSchemaVector passes null). A null or empty
        // schema number is returned as "" after the tip, which the caller tests with isEmpty.
        CreateSchemaResult createSchemaResult = vectorProcessor.createSchema(agentParamDy);
        String schemaNumber = createSchemaResult.getSchemaNumber();
        if (StringUtils.isEmpty(schemaNumber)) {
            getView().showTipNotification(ResManager.loadKDString("指标向量库创建失败。",
                    "AgentIndexListPlugin_7",
                    "macc-faf-formplugin", new Object[0]));
            // 创建向量库失败，发出提示，阻止后续流程
            return "";
        }
        return schemaNumber;
    }
}
