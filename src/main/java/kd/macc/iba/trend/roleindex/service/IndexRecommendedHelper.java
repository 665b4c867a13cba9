/*
 * Picks the indexes the chat recommends: the first ten enabled AI semantic indexes (iba_agentindex)
 * visible to the current organisation, by number. DialogueFormPlugin sends them to the chat page.
 */
package kd.macc.iba.trend.roleindex.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.macc.iba.entity.IndexRecommendedDto;

/**
 * 对话中推荐的指标：当前组织可用（按基础资料管控可见）且已启用的 AI 语义指标（iba_agentindex），按编号取前 10 个。
 */
public class IndexRecommendedHelper {

    private static final String ENTITY_AGENTINDEX = "iba_agentindex";
    private static final int RECOMMENDED_SIZE = 10;

    private IndexRecommendedHelper() {
    }

    public static List<IndexRecommendedDto> queryRecommendedIndex() {
        QFilter filter = new QFilter("enable", "=", "1");
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(ENTITY_AGENTINDEX, RequestContext.get().getOrgId());
        if (baseDataFilter != null) {
            filter.and(baseDataFilter);
        }
        List<IndexRecommendedDto> recommendedList = new ArrayList<>(RECOMMENDED_SIZE);
        for (DynamicObject index : QueryServiceHelper.query(ENTITY_AGENTINDEX, "id, number, name, group.name",
                new QFilter[]{filter}, "number", RECOMMENDED_SIZE)) {
            recommendedList.add(new IndexRecommendedDto(index.getLong("id"), index.getString("number"),
                    index.getString("name"), index.getString("group.name")));
        }
        return recommendedList;
    }
}
