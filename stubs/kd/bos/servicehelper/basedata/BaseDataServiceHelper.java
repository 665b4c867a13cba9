// Stands in for the platform's BaseDataServiceHelper: which basedata rows orgs may use.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * A basedata row belongs to the org in its "createorg" (else "useorg", else "org") field. An org
 * may use the rows of its own and of its parent orgs (bos_org "parent"); rows with no org are
 * shared. An entity without such a field is open to every org.
 */
public class BaseDataServiceHelper {

    public static QFilter getBaseDataFilter(String entityNumber, Long orgId) {
        return getBaseDataFilter(entityNumber, orgId == null ? Collections.<Long>emptyList()
                : Collections.singletonList(orgId), Boolean.TRUE);
    }

    public static QFilter getBaseDataFilter(String entityNumber, List<Long> orgIds, Boolean includeShared) {
        String orgField = orgField(entityNumber);
        if (orgField == null) {
            return QFilter.of("1=1");
        }
        Set<Long> visible = new LinkedHashSet<>();
        for (Long orgId : orgIds) {
            Long current = orgId;
            while (current != null && current != 0L && visible.add(current)) {
                DynamicObject org = ORM.loadOne("bos_org", current);
                Object parent = org == null ? null : org.get("parent");
                current = ORM.isEmptyKey(parent) ? null
                        : parent instanceof DynamicObject ? ((DynamicObject) parent).getLong("id") : Long.valueOf(parent.toString());
            }
        }
        QFilter filter = new QFilter(orgField, "in", new ArrayList<>(visible));
        if (!Boolean.FALSE.equals(includeShared)) {
            filter.or(new QFilter(orgField, "is null", null)).or(new QFilter(orgField, "=", 0L));
        }
        return filter;
    }

    private static String orgField(String entityNumber) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        List<DynamicObject> rows = ORM.select(entityNumber, null, null, 1);
        for (String name : new String[]{"createorg", "useorg", "org"}) {
            if (type.getDeclaredProperty(name) != null || (!rows.isEmpty() && rows.get(0).getValues().containsKey(name))) {
                return name;
            }
        }
        return null;
    }
}
