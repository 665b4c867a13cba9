/*
 * Supplies data to the early-warning framework. buildFilter limits the source to records whose
 * sendstatus is "0". getData loads the matching records of the given entity, keeps only those that
 * PermissionUtil allows for the current user, and wraps them in a collection of that entity's
 * type. No common filter columns are offered, and both message field trees are empty.
 */
package kd.macc.iba.rsa;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.entity.earlywarn.warn.plugin.IEarlyWarnDataSource;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.iba.faf.util.PermissionUtil;

public class RSAMessageDataSourcePlugin implements IEarlyWarnDataSource {

    @Override
    public List<QFilter> buildFilter(String s, FilterCondition filterCondition, EarlyWarnContext earlyWarnContext) {
        List<QFilter> statusFilters = new ArrayList<>();
        // RSAMessageHandlingPlugin sets sendstatus to "1" on an iba_riskevent once its message is
        // built, so that event no longer passes this filter on later runs.
        statusFilters.add(new QFilter("sendstatus", "=", "0"));
        return statusFilters;
    }

    @Override
    public DynamicObjectCollection getData(String dataSource, List<QFilter> filters, EarlyWarnContext earlyWarnContext) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(dataSource);
        Map<Object, DynamicObject> sourceMap =  BusinessDataServiceHelper.loadFromCache(type, filters.toArray(new QFilter[0]));
        // The loaded map is keyed by primary key, and only its values are passed on.
        DynamicObject[] riskEventArray = sourceMap.values().toArray(new DynamicObject[0]);

        List<DynamicObject> riskEventList = PermissionUtil.validatePermission(riskEventArray, RequestContext.get().getCurrUserId());
        return new DynamicObjectCollection(type, null, riskEventList);
    }

    @Override
    public List<Map<String, Object>> getCommonFilterColumns(String s) {
        return null;
    }

    @Override
    public TreeNode getSingleMessageFieldTree(String s) {
        return new TreeNode();
    }

    @Override
    public TreeNode getMergeMessageFieldTree(String s) {
        return new TreeNode();
    }

}
