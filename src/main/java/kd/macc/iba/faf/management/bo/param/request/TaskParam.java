/*
 * Base of the request parameters on task-management records; the operation says what is asked.
 */
package kd.macc.iba.faf.management.bo.param.request;

import java.io.Serializable;

import kd.macc.iba.faf.management.enums.TaskOptTypeEnum;

public class TaskParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private TaskOptTypeEnum optType;

    public TaskOptTypeEnum getOptType() {
        return optType;
    }

    public void setOptType(TaskOptTypeEnum optType) {
        this.optType = optType;
    }
}
