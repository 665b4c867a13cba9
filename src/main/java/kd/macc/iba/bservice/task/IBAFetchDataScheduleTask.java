/*
 * Runs as a scheduled task that pulls data for sync-parameter records of entity iba_syncdataparam.
 * execute first checks the schedule parameters with validate, then parses the JSON under key
 * syncdataparam and loads enabled records through querySyncDataParam, narrowed by the optional id.
 * Records whose analysis model gets a non-empty message from ValidatorTipsUtil.isModelNewVersion
 * are set to disabled, saved and dropped from the map. executeFetchDataTask then runs a forced
 * SyncDataExecutor for every remaining record.
 */
package kd.macc.iba.bservice.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.macc.iba.faf.datasync.SyncDataExecutor;
import kd.macc.iba.faf.dto.DataExtractingDTO;
import kd.macc.iba.util.ValidatorTipsUtil;

/**
 * IBA取数任务(计划任务)调度类
 */
public class IBAFetchDataScheduleTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(IBAFetchDataScheduleTask.class);
    /**
     * Key in the schedule parameter map whose value must be a JSON object string; both validate
     * and execute read it.
     */
    private static final String PARAM_KEY = "syncdataparam";

    /**
     * 执行计划任务
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> scheduleParamMap) throws KDException {
        logger.info("FetchData ScheduleTask execute start. param is {}", SerializationUtils.toJsonString(scheduleParamMap));
        // Returns quietly without throwing, so a badly configured schedule leaves only a log line.
        if (!validate(scheduleParamMap)) {
            logger.info("FetchData ScheduleTask validate error!");
            return;
        }
        // The same JSON is parsed again after validate checked it; a missing id yields null, which
        // makes the query cover every enabled record with operation "1".
        Map<String, Object> paramMap = JSON.parseObject((String) scheduleParamMap.get(PARAM_KEY), new TypeReference<Map<String, Object>>() {});
        // 获取启用的同步数据参数
        Object idValue = paramMap.get("id");
        Map<Object, DynamicObject> syncDataParamMap = this.querySyncDataParam(idValue == null ? null : ((Number) idValue).longValue(), "1");
        // 收集需要禁用的参数配置
        List<Object> paramIds = new ArrayList<>(syncDataParamMap.size());
        // Each record's model_id is checked, and any record that gets a non-empty message is
        // collected for disabling.
        for (Map.Entry<Object, DynamicObject> entry : syncDataParamMap.entrySet()) {
            Long analysisModelId = entry.getValue().getLong("model_id");
            if (StringUtils.isNotEmpty(ValidatorTipsUtil.isModelNewVersion(analysisModelId))) {
                paramIds.add(entry.getKey());
            }
        }
        // 禁用不可执行的参数
        if (!paramIds.isEmpty()) {
            DynamicObject[] banSyncDataParamDys = BusinessDataServiceHelper.load(paramIds.toArray(), MetadataServiceHelper.getDataEntityType("iba_syncdataparam"));
            for (DynamicObject dy : banSyncDataParamDys) {
                // Removing by the loaded record's id relies on the cached map being keyed by
                // primary key, so executeFetchDataTask below skips the same record.
                syncDataParamMap.remove(dy.get("id"));
                dy.set("enable", "0");
            }
            // Writes all disabled records in one batch; since querySyncDataParam only loads enable
            // = "1", later runs no longer pick them up.
            BusinessDataWriter.save(EntityMetadataCache.getDataEntityType("iba_syncdataparam"), banSyncDataParamDys);
            logger.info("[FI-PA] FetchData ScheduleTask saveEnable success!");
        }
        // 执行任务
        this.executeFetchDataTask(syncDataParamMap);
    }

    /**
     * 执行取数任务
     * @param syncDataParamMap 同步参数「拉取数据」操作
     */
    private Map<Object, ErrorCode> executeFetchDataTask(Map<Object, DynamicObject> syncDataParamMap) {
        Map<Object, ErrorCode> result = new HashMap<>(10);
        for (Map.Entry<Object, DynamicObject> entry : syncDataParamMap.entrySet()) {
            DynamicObject syncParamDynamicObject = entry.getValue();
            // The model primary key selects the executor target, and the rest of the record
            // becomes the extraction DTO.
            long pkValue = syncParamDynamicObject.getLong("model.id");
            DataExtractingDTO dataExtractingDTO = DataExtractingDTO.parseSyncDataParam(syncParamDynamicObject);
            // 因为任务调用，所以是强制的
            dataExtractingDTO.setForce(true);
            // 开始取数
            SyncDataExecutor executor = new SyncDataExecutor(pkValue, dataExtractingDTO);
            // The error code from each run is collected under the record's key, and the whole map
            // is returned.
            ErrorCode sync = executor.sync();
            // 每个提交任务的结果
            result.put(entry.getKey(), sync);
        }
        return result;
    }

    /**
     * 查询同步数据参数
     *
     * @param id        参数ID（可为空）
     * @param operation 操作类型
     * @return key:Id  value:DynamicObject(单据体)
     */
    private Map<Object, DynamicObject> querySyncDataParam(Long id, String operation) {
        // The enabled flag is always part of the filter, and id and operation narrow it only when
        // given; for example, id null with operation "1" loads every enabled record with that
        // operation.
        QFilter basicFilter = new QFilter("enable", QCP.equals, "1");
        if (id != null) {
            basicFilter.and(new QFilter("id", QCP.equals, id));
        }
        if (!StringUtils.isEmpty(operation)) {
            basicFilter.and(new QFilter("operation", QCP.equals, operation));
        }
        return BusinessDataServiceHelper.loadFromCache(
                "iba_syncdataparam",
                new QFilter[]{basicFilter}
        );
    }

    /**
     * 参数校验
     *
     * @param scheduleParamMap 执行任务参数
     */
    private boolean validate(Map<String, Object> scheduleParamMap) {
        if (scheduleParamMap == null || scheduleParamMap.isEmpty()) {
            return false;
        }
        String syncDataParam = (String) scheduleParamMap.get(PARAM_KEY);
        if (StringUtils.isEmpty(syncDataParam)) {
            return false;
        }
        Map<String, Object> resultMap = JSON.parseObject(syncDataParam, new TypeReference<Map<String, Object>>() {});
        String number = (String) resultMap.get("number");
        // Rejects a payload whose number is anything other than iba_syncdataparam; for example,
        // {"number":"iba_syncdataparam","id":1} passes, while a payload without number fails.
        if (StringUtils.isEmpty(number) || !"iba_syncdataparam".equals(number)) {
            return false;
        }

        return true;
    }

}
