// Stands in for the platform's SaveAndNew operation: saves, then (after the plug-ins' afterDoOperation) starts new data on the same form.
package kd.bos.entity.operate;

import kd.bos.entity.operate.result.OperationResult;

public class SaveAndNew extends Save {
    @Override
    public void afterExecute(OperationResult result) {
        if (result.isSuccess()) {
            getView().createNewData();
        }
    }
}
