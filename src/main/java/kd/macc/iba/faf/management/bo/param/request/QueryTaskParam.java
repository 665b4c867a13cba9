/*
 * Asks for task-management records: by id, or else by model and status.
 */
package kd.macc.iba.faf.management.bo.param.request;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.macc.iba.faf.management.enums.TaskOptTypeEnum;

/**
 * Every request built this way starts out as a QUERY; TaskParamFactory sets the operation again
 * after it makes an instance, so a MANUAL_FAIL request also uses this class.
 */
public class QueryTaskParam extends TaskParam {

    private static final long serialVersionUID = 1L;

    /**
     * Starts as an empty list, so a request that never sets ids adds no id condition; the setter
     * may still put null here, and toQFilter treats null like empty.
     */
    private List<Long> taskIds = new ArrayList<>();
    private Long modelId;
    private List<String> execStatus = new ArrayList<>();

    public QueryTaskParam() {
        setOptType(TaskOptTypeEnum.QUERY);
    }

    /**
     * The filter on iba_taskmanagement this request stands for.
     */
    public QFilter toQFilter() {
        // The always-true base lets each set condition be added with and; when nothing is set, the
        // filter selects every task record.
        QFilter filter = QFilter.of("1=1");
        // All set conditions are joined with AND. For example, taskIds [5, 7] with modelId 3 gives
        // id in (5, 7) and analysis_model = 3; an empty execStatus adds nothing.
        if (taskIds != null && !taskIds.isEmpty()) {
            filter.and(new QFilter("id", "in", taskIds));
        }
        if (modelId != null) {
            filter.and(new QFilter("analysis_model", "=", modelId));
        }
        if (execStatus != null && !execStatus.isEmpty()) {
            filter.and(new QFilter("execstatus", "in", execStatus));
        }
        return filter;
    }

    public List<Long> getTaskIds() {
        return taskIds;
    }

    public void setTaskIds(List<Long> taskIds) {
        this.taskIds = taskIds;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public List<String> getExecStatus() {
        return execStatus;
    }

    public void setExecStatus(List<String> execStatus) {
        this.execStatus = execStatus;
    }
}
