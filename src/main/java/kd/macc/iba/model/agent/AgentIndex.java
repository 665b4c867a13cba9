/*
 * An agent index (entity iba_agentindex) with its dimensions (entry dimentry: dimension,
 * necessity dimnesstype "0" org / "1" period, total member dimtotalvalue), by
 * dimension number in the index's order. The other dimensions are those that are neither org nor
 * period.
 */
package kd.macc.iba.model.agent;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.iba.faf.enums.DimensionNecessityEnum;
import kd.macc.iba.model.anasystem.Dimension;

public class AgentIndex {

    public static final String ENTITY = "iba_agentindex";
    public static final String ENTRY_DIM = "dimentry";

    private final DynamicObject agentIndex;
    /**
     * Keyed by dimension number in entry order. If two rows share a number, the last row's values
     * win but keep the first row's position.
     */
    private final LinkedHashMap<String, AIDimension> aiDims = new LinkedHashMap<>();

    public AgentIndex(Long agentIndexId) {
        // A null id skips the load and passes null to the other constructor, which raises the
        // not-found business error.
        this(agentIndexId == null ? null : BusinessDataServiceHelper.loadSingleFromCache(agentIndexId, ENTITY));
    }

    public AgentIndex(DynamicObject agentIndex) {
        if (agentIndex == null) {
            throw new KDBizException(ResManager.loadKDString("智能指标不存在，可能已被删除。", "AgentIndex_0", "macc-iba-common"));
        }
        this.agentIndex = agentIndex;
        DynamicObjectCollection rows = agentIndex.getDynamicObjectCollection(ENTRY_DIM);
        // With no dimension entry the map stays empty; below, rows without a dimension are
        // skipped.
        if (rows == null) {
            return;
        }
        for (DynamicObject row : rows) {
            DynamicObject dimension = row.getDynamicObject("dimension");
            if (dimension == null) {
                continue;
            }
            Dimension dim = new Dimension(dimension);
            aiDims.put(dim.getNumber(), new AIDimension(dim, DimensionNecessityEnum.getEnum(row.getString("dimnesstype")),
                    row.getString("dimtotalvalue")));
        }
    }

    public DynamicObject getDynamic() {
        return agentIndex;
    }

    public Object getPkValue() {
        return agentIndex.getPkValue();
    }

    /**
     * 组织、期间以外的维度：维度编码 -> 维度
     */
    public Map<String, AIDimension> getOtherAIDims() {
        // A new map is built on each call, so changing it leaves this index's dimensions
        // untouched, though the AIDimension objects are shared.
        Map<String, AIDimension> others = new LinkedHashMap<>();
        for (Map.Entry<String, AIDimension> entry : aiDims.entrySet()) {
            // A null necessity means neither org nor period, which is what makes a dimension an
            // "other" one.
            if (entry.getValue().getNecessity() == null) {
                others.put(entry.getKey(), entry.getValue());
            }
        }
        return others;
    }
}
