/*
 * Edit plugin for the value tree scheme bill: the events of its custom control (the tree's save and
 * submit) go to IndexTreeSchema, as on the value tree analysis form.
 */
package kd.macc.iba.formplugin.valuetree;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.events.CustomEventArgs;
import kd.macc.iba.formplugin.valuetree.helper.IndexTreeSchema;

/**
 * @Description: 价值树方案
 */
public class IBAValueTreeSchemaEdit extends AbstractBillPlugIn {

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        IndexTreeSchema.build(this.getView(), IBAValueTreeAnalysisPlugin.CUSTOM_CONTROL).executeActionEvent(e.getEventArgs());
    }
}
