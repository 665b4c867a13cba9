/*
 * Save operation service of analysis systems. With the option "bytemplate" = "true" it fills the
 * saved system from the preset template (dimensions, measures, analysis model) in the save's
 * transaction, then tries to create the model's data table and answers systemId, modelId and
 * createTabelFlag through the operation result's interaction context.
 */
package kd.macc.iba.system;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.InteractionContext;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.iba.faf.designer.model.ModelBusinessDynamic;
import kd.macc.iba.faf.export.sys.AnalysisSystemImportParser;
import kd.macc.iba.faf.helper.FAFAnalysisModelHelper;

public class IBAAnalysisSystemSaveOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(IBAAnalysisSystemSaveOp.class);

    /** The preset template, in the format AnalysisSystemExportBuilder writes. */
    private static final String TEMPLATE = "/template/iba_anasystemsetting.json";

    private Object systemId;
    private Object modelId;

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        if (!"true".equals(getOption().getVariableValue("bytemplate", "false"))) {
            return;
        }
        // The form saves one system.
        DynamicObject system = e.getDataEntities()[0];
        OperationResult filled = AnalysisSystemImportParser.parse(readTemplate()).executeSave(system);
        if (!filled.isSuccess()) {
            throw new KDBizException(filled.getMessage());
        }
        systemId = system.getPkValue();
        DynamicObjectCollection models = FAFAnalysisModelHelper.queryModelByAnaSystem(new Object[]{systemId});
        modelId = models.isEmpty() ? null : models.get(0).get("id");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        if (systemId == null) {
            return;
        }
        // A table that can't be created (e.g. its number is used) leaves the system saved; the
        // configuration page then offers to go to the model.
        boolean created = false;
        try {
            ModelBusinessDynamic model = ModelBusinessDynamic.create(modelId);
            model.createTable();
            model.saveChange();
            created = true;
        } catch (RuntimeException ex) {
            logger.error("[faf]save by template,createtable", ex);
        }
        InteractionContext context = new InteractionContext();
        context.getCustShowParameter().put("systemId", String.valueOf(systemId));
        context.getCustShowParameter().put("modelId", String.valueOf(modelId));
        context.getCustShowParameter().put("createTabelFlag", String.valueOf(created));
        getOperationResult().setInteractionContext(context);
    }

    private static String readTemplate() {
        try (InputStream in = IBAAnalysisSystemSaveOp.class.getResourceAsStream(TEMPLATE)) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        } catch (IOException ex) {
            throw new KDBizException(ex.getMessage());
        }
    }
}
