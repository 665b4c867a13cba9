/*
 * The job that drops the data tables of an analysis model (its params: "modelId", and "pageId" of
 * the page that started it): the tables' rows are deleted and the model no longer names them.
 */
package kd.macc.iba.faf.system;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.macc.iba.faf.designer.model.ModelBusinessDynamic;

public class AnalysisModelDroptableTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(AnalysisModelDroptableTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        Object modelId = params == null ? null : params.get("modelId");
        if (modelId == null) {
            throw new KDBizException(ResManager.loadKDString("缺少分析模型参数。", "AnalysisModelDroptableTask_0", "macc-iba-formplugin"));
        }
        feedbackProgress(10);
        ModelBusinessDynamic model = ModelBusinessDynamic.create(modelId);
        model.deleteTable();
        logger.info("analysis model {} tables dropped (page {})", model.getNumber(), params.get("pageId"));
        feedbackProgress(100);
    }
}
