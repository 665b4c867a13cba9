// Stands in for the platform's OrgUnitServiceHelper: the org tree of the store's bos_org rows (field "parent").
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

public class OrgUnitServiceHelper {

    /** The org without a parent (the smallest id among them); the current org when the store has none. */
    public static long getRootOrgId() {
        Long root = null;
        for (DynamicObject org : ORM.select("bos_org", null, "id asc", -1)) {
            if (ORM.isEmptyKey(org.get("parent"))) {
                root = org.getLong("id");
                break;
            }
        }
        return root != null ? root : RequestContext.get().getOrgId();
    }

    /** The orgs under the given ones at any depth (the given ones too when includeSelf). */
    public static List<Long> getAllSubordinateOrgs(String viewType, Collection<Long> orgIds, boolean includeSelf) {
        List<DynamicObject> orgs = ORM.select("bos_org", null, null, -1);
        Set<Long> result = new LinkedHashSet<>();
        List<Long> frontier = new ArrayList<>(orgIds);
        if (includeSelf) {
            result.addAll(orgIds);
        }
        while (!frontier.isEmpty()) {
            List<Long> next = new ArrayList<>();
            for (DynamicObject org : orgs) {
                Object parent = org.get("parent");
                long parentId = parent instanceof DynamicObject ? ((DynamicObject) parent).getLong("id")
                        : ORM.isEmptyKey(parent) ? 0L : Long.parseLong(parent.toString());
                long id = org.getLong("id");
                if (frontier.contains(parentId) && !result.contains(id) && !orgIds.contains(id)) {
                    result.add(id);
                    next.add(id);
                }
            }
            frontier = next;
        }
        return new ArrayList<>(result);
    }
}
