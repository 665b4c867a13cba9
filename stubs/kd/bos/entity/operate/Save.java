// Stands in for the platform's Save operation: writes the form's data entity into the store, with the operation services that its entity's metadata names for the key ("opPlugins") around it.
package kd.bos.entity.operate;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.form.operate.FormOperate;

public class Save extends FormOperate {
    @Override
    public OperationResult execute() {
        List<AbstractOperationServicePlugIn> services = createServices();
        if (services.isEmpty()) {
            return saveData();
        }
        // the save and each service's endOperationTransaction share one transaction; afterExecuteOperationTransaction follows its commit
        OperationResult result;
        DynamicObject[] dataEntities;
        TXHandle tx = TX.required();
        try {
            result = saveData();
            if (!result.isSuccess()) {
                return result;
            }
            dataEntities = new DynamicObject[]{getView().getModel().getDataEntity()};
            for (AbstractOperationServicePlugIn service : services) {
                service.setOption(getOption());
                service.setOperationResult(result);
                service.endOperationTransaction(new EndOperationTransactionArgs(dataEntities));
            }
        } catch (RuntimeException e) {
            tx.markRollback();
            throw e;
        } finally {
            tx.close();
        }
        for (AbstractOperationServicePlugIn service : services) {
            service.afterExecuteOperationTransaction(new AfterOperationArgs(dataEntities));
        }
        return result;
    }

    /** A new instance of each operation service class that the entity's metadata names for this operation key. */
    private List<AbstractOperationServicePlugIn> createServices() {
        List<AbstractOperationServicePlugIn> services = new ArrayList<>();
        JSONObject meta = EntityMetadataCache.readMetadata(getEntityId());
        JSONObject byKey = meta == null ? null : meta.getJSONObject("opPlugins");
        JSONArray names = byKey == null ? null : byKey.getJSONArray(getOperateKey());
        if (names != null) {
            for (int i = 0; i < names.size(); i++) {
                try {
                    services.add((AbstractOperationServicePlugIn) Class.forName(names.getString(i)).getDeclaredConstructor().newInstance());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot create operation service " + names.getString(i), e);
                }
            }
        }
        return services;
    }
}
