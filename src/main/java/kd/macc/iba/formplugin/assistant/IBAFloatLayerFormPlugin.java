/*
 * Handles the "analysis" event of the assistantcc custom control on a floating layer form. It runs
 * scene analysis schemas for the entity and record named in the form's show parameters and sends
 * the result back to that control. customEvent routes the event, and processAssistantEvent builds
 * the payload for the control. execAnalysisSchema runs the executor on what parseCustomParam reads
 * and checks from the show parameters. Any failure while running the schemas is logged and becomes
 * a NOSCHEMA result, so the control always gets a result object; other failures in event handling
 * go to PluginExceptionHelper.
 */
package kd.macc.iba.formplugin.assistant;

import java.util.HashMap;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.iba.assistant.executor.SceneAnalysisSchemaExecutor;
import kd.macc.iba.assistant.model.ResultCode;
import kd.macc.iba.assistant.model.mservice.ExecuteSchemaResult;
import kd.macc.iba.faf.qfilter.EntityTypeWrapper;
import kd.macc.iba.formplugin.assistant.dto.IBAFloatLayerFormCustomParam;
import kd.macc.iba.formplugin.helper.PluginExceptionHelper;

/**
 * 悬浮窗表单
 */
public class IBAFloatLayerFormPlugin extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(IBAFloatLayerFormPlugin.class);

    /**
     * Custom parameter keys read from the form show parameter; the bill id is stored under the key
     * bizDataId.
     */
    private static final String ENTITY_NUMBER = "entityNumber";
    private static final String BILL_ID = "bizDataId";

    private static final String CONTROL_ASSISTANTCC = "assistantcc";
    private static final String EVENT_ANALYSIS = "analysis";


    @Override
    public void customEvent(CustomEventArgs eventArgs) {
        String eventKey = eventArgs.getKey();
        // Any exception raised while handling the event is handed to
        // PluginExceptionHelper.throwKDBizException instead of escaping as is.
        try {
            if (CONTROL_ASSISTANTCC.equals(eventKey)) {
                processAssistantEvent(eventArgs);
            }
        } catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e);
        }
    }

    private void processAssistantEvent(CustomEventArgs eventArgs) {
        // Only the analysis event name is handled; other events from the same control are ignored.
        if (eventArgs.getEventName().equals(EVENT_ANALYSIS)) {
            CustomControl customControl = this.getControl(CONTROL_ASSISTANTCC);
            // If the control is not on the form, no data is sent.
            if (customControl != null) {
                HashMap<String, Object> data = new HashMap<>();
                // The current time gives the payload a version value that differs on each call.
                data.put("version", System.currentTimeMillis());
                data.put("analysisResult", execAnalysisSchema());
                customControl.setData(data);
            }
        }

    }

    private ExecuteSchemaResult execAnalysisSchema() {
        ExecuteSchemaResult result = null;
        try {
            // When the entity number is missing or invalid, the parameters are empty and the
            // executor gets null for both the entity number and the bill id.
            IBAFloatLayerFormCustomParam customParam = parseCustomParam();
            SceneAnalysisSchemaExecutor executor = new SceneAnalysisSchemaExecutor(customParam.getEntityNumber(), customParam.getBillId(), "0");
            result = executor.execSchemas();
        } catch (Exception e) {
            logger.error("execAnalysisSchema error", e);
            result = new ExecuteSchemaResult();
            result.setResult(ResultCode.NOSCHEMA);
        }
        return result;
    }

    private IBAFloatLayerFormCustomParam parseCustomParam() {
        String billId = (String) this.getView().getFormShowParameter().getCustomParam(BILL_ID);
        String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);
        // With no entity number, both fields of the returned parameters stay null.
        if (StringUtils.isEmpty(entityNumber)) {
            return new IBAFloatLayerFormCustomParam();
        }
        // The form number is replaced by the entity type id from its form config; if the lookup
        // fails, the error is logged and the original value is checked below.
        try {
            entityNumber = FormMetadataCache.getFormConfig(entityNumber).getEntityTypeId();
        } catch (Exception e) {
            logger.error("getFormConfig error, entityNumber is " + entityNumber, e);
        }
        EntityTypeWrapper entityTypeWrapper = new EntityTypeWrapper(entityNumber);
        // An entity number that EntityTypeWrapper rejects also gives empty parameters, dropping
        // the bill id as well.
        if (!entityTypeWrapper.isEntityTypeValid()) {
            return new IBAFloatLayerFormCustomParam();
        }
        return new IBAFloatLayerFormCustomParam(entityNumber, billId);
    }
}
