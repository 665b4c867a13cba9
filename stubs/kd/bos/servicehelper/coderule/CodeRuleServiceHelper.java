// Stands in for the platform's CodeRuleServiceHelper: the code rules of an entity from the store (bos_coderule).
package kd.bos.servicehelper.coderule;

import java.util.ArrayList;
import java.util.List;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class CodeRuleServiceHelper {

    /** The enabled rules whose "bizobject" is the entity. */
    public List<CodeRuleInfo> getAllCodeRuleByEntity(String entityNumber) {
        List<CodeRuleInfo> rules = new ArrayList<>();
        for (DynamicObject row : ORM.select("bos_coderule", new QFilter("bizobject", "=", entityNumber).toArray(), null, -1)) {
            if (row.containsProperty("enable") && row.get("enable") != null && !row.getBoolean("enable")) {
                continue;
            }
            rules.add(new CodeRuleInfo());
        }
        return rules;
    }
}
