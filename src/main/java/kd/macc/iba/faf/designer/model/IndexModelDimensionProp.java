/*
 * A dimension column of a model table. A base data dimension is stored as a reference to its
 * member record and shown through the member's number and name (its ref props); the other
 * dimensions (date, text, enumeration) have no ref props and are shown as they are.
 */
package kd.macc.iba.faf.designer.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.RefProp;
import kd.macc.iba.faf.designer.meta.ColumnProp;

public class IndexModelDimensionProp extends ColumnProp {

    private final List<RefProp> refProps = new ArrayList<>(2);

    public IndexModelDimensionProp(String key, String caption, DynamicProperty property, String baseEntity) {
        super(key, caption, property);
        if (baseEntity != null) {
            refProps.add(refProp("number", baseEntity, ResManager.loadKDString("编码", "IndexModelDimensionProp_0", "macc-iba-formplugin")));
            refProps.add(refProp("name", baseEntity, ResManager.loadKDString("名称", "IndexModelDimensionProp_1", "macc-iba-formplugin")));
        }
    }

    private RefProp refProp(String name, String baseEntity, String caption) {
        RefProp prop = new RefProp();
        prop.setName(name);
        prop.setBaseEntityId(baseEntity);
        prop.setDisplayName(new LocaleString(caption));
        return prop;
    }

    public List<RefProp> getRefProps() {
        return refProps;
    }
}
