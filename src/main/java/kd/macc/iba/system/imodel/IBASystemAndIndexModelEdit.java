/*
 * Limits the analysis model lookup to models of the chosen analysis system. The F7 is refused with
 * a hint while no system is set. Otherwise it lists only models of that system whose
 * tablenumberview is neither null nor empty.
 */
package kd.macc.iba.system.imodel;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 分析体系分录下分析模型字段过滤
 *
 */
public class IBASystemAndIndexModelEdit extends AbstractFormPlugin {

    protected static final String FIELD_SYSTEM = "system";

    protected static final String FIELD_MODEL = "indexmodel";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit modelF7 = this.getControl(FIELD_MODEL);
        // The listener reads the system at selection time, so it always uses the current value
        // rather than the one present at registration.
        modelF7.addBeforeF7SelectListener( event -> {
            Object analysisSystem = this.getModel().getValue(FIELD_SYSTEM);
            if(analysisSystem==null){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择“分析体系”。", "IBASystemAndIndexModelEdit_0", "macc-iba-formplugin", new Object[0]));
                event.setCancel(true);
                return;
            }
            // 过滤 没有 初始化过的 分析模型
            event.addCustomQFilter(new QFilter("tablenumberview","is not null",""));
            // A null and an empty tablenumberview are both excluded, which takes two separate
            // filters.
            event.addCustomQFilter(new QFilter("tablenumberview","!=",""));
            // The "in" filter is given the single primary key of the selected system.
            event.addCustomQFilter(new QFilter("system","in",((DynamicObject) analysisSystem).getPkValue()));

        });
    }
}
