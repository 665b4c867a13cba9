// Stands in for the platform's AbstractOperationServicePlugIn: the base of operation services, with the events an operation fires on them as empty methods.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {

    private OperateOption option;
    private OperationResult operationResult;

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public void setOperationResult(OperationResult operationResult) {
        this.operationResult = operationResult;
    }

    /** The data is written, the transaction still open: work here is undone with it. */
    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }

    /** The transaction is committed; the form's plug-ins hear of the operation next. */
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }
}
