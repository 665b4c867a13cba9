/*
 * The task-management service under the name the task list dispatches to
 * ("IBATaskManagementService"); its logic is TaskManagementService's.
 */
package kd.macc.iba.bservice;

import kd.macc.iba.faf.management.service.TaskManagementService;

public class IBATaskManagementService extends TaskManagementService {
}
