/*
 * Services of the condition editor: the property tree of a model's entity limited to the model's
 * fields (base-data fields with their number and name), and bringing a stored condition JSON of
 * an older shape into the formula shape the editor reads.
 */
package kd.macc.iba.faf.bservice;

import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.tree.TreeNode;

public class FAFBasicBusinessServiceHelper {

    private FAFBasicBusinessServiceHelper() {
    }

    /**
     * Root node of the entity, one child per field in fields (all fields when fields is null);
     * a base-data field gets children for its number and name ("org.number", "org.name").
     */
    public static TreeNode buildDynamicPropertyTree(String entityNumber, Set<String> fields) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        TreeNode root = new TreeNode("", entityNumber, entityNumber);
        for (IDataEntityProperty property : entityType.getProperties()) {
            String name = property.getName();
            if (fields != null && !fields.contains(name)) {
                continue;
            }
            String caption = property.getDisplayName() == null ? name : property.getDisplayName().toString();
            TreeNode node = new TreeNode(entityNumber, name, caption);
            if (property instanceof BasedataProp) {
                node.addChild(new TreeNode(name, name + ".number", caption + "."
                        + ResManager.loadKDString("编码", "FAFBasicBusinessServiceHelper_0", "macc-iba-formplugin")));
                node.addChild(new TreeNode(name, name + ".name", caption + "."
                        + ResManager.loadKDString("名称", "FAFBasicBusinessServiceHelper_1", "macc-iba-formplugin")));
            }
            root.addChild(node);
        }
        return root;
    }

    /**
     * A formula JSON is returned as it is; a bare filter condition (the older shape, with its
     * filterRow at the top) is wrapped as the formula's filterCondition. Blank stays blank.
     */
    public static String compatibilityJsonText(String json) {
        if (StringUtils.isBlank(json)) {
            return json;
        }
        Object parsed = JSON.parse(json);
        if (!(parsed instanceof JSONObject)) {
            return json;
        }
        JSONObject object = (JSONObject) parsed;
        if (object.containsKey("filterRow") && !object.containsKey("filterCondition")) {
            JSONObject formula = new JSONObject();
            formula.put("filterCondition", object);
            formula.put("expression", "");
            return formula.toJSONString();
        }
        return json;
    }
}
