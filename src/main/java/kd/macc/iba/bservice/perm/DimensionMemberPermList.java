/*
 * List plugin whose before- and after-operation hooks only call the base versions, so operations
 * on the list run exactly as in AbstractListPlugin.
 */
package kd.macc.iba.bservice.perm;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;

public class DimensionMemberPermList extends AbstractListPlugin {
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
    }
}
