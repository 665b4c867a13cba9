/*
 * Asks the platform's Qing analysis service for the metadata of an analysis subject (theme): the
 * subject's data tables, each with name, displayName and parentName, as the JSON text
 * {"data": [...]}. The service's answer is handed on as it is; a failure or an empty answer is
 * reported as a business error naming the subject.
 */
package kd.macc.iba.helper;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

public class QingServiceHelper {

    private static final Log logger = LogFactory.getLog(QingServiceHelper.class);

    /** 轻分析服务 */
    public static final String CLOUD_ID = "bos";
    public static final String APP_ID = "qing";
    public static final String SERVICE_SUBJECT = "QingSubjectService";
    public static final String METHOD_LOADSUBJECTMETA = "loadSubjectMeta";

    private QingServiceHelper() {
    }

    /**
     * 加载分析主题的元数据
     *
     * @param params 参数，themeId 为主题ID
     * @return 主题元数据 JSON，data 为数据表数组
     */
    public static String loadSubjectMeta(Map<String, Object> params) {
        String paramJson = SerializationUtils.toJsonString(params);
        Object result;
        try {
            result = DispatchServiceHelper.invokeBizService(CLOUD_ID, APP_ID, SERVICE_SUBJECT, METHOD_LOADSUBJECTMETA, paramJson);
        } catch (Exception ex) {
            logger.error("load subject meta failed: " + paramJson, ex);
            throw new KDBizException(String.format(ResManager.loadKDString("获取分析主题（%1$s）的元数据失败：%2$s",
                    "QingServiceHelper_0", "macc-iba-common"), params.get("themeId"), ex.getMessage()));
        }
        if (result == null || StringUtils.isBlank(result.toString())) {
            throw new KDBizException(String.format(ResManager.loadKDString("分析主题（%s）没有元数据。",
                    "QingServiceHelper_1", "macc-iba-common"), params.get("themeId")));
        }
        return result.toString();
    }
}
