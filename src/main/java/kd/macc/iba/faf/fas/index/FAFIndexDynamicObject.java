/*
 * One calculable analysis index (iba_fasindex). create loads it and checks that it can be
 * calculated (a base index needs a source model with a table, a composite index a formula and its
 * indexes, and no formula may refer to itself); getRoot and calculateMix then give the index
 * without or with this run's dimension values and value types.
 */
package kd.macc.iba.faf.fas.index;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.macc.iba.faf.bservice.BusinessDynamicFactory;
import kd.macc.iba.faf.bservice.index.CIndex;
import kd.macc.iba.faf.bservice.index.EIndex;
import kd.macc.iba.faf.bservice.index.Index;
import kd.macc.iba.faf.bservice.index.IndexCalcParam;
import kd.macc.iba.faf.bservice.index.IndexSourceModel;
import kd.macc.iba.faf.fas.index.model.FAFIndex;

/**
 * 一个可计算的分析指标（iba_fasindex）
 * <p>
 * create 加载指标并校验其可计算：基础指标要有已建表的来源模型，复合指标要有公式和引用的指标，
 * 公式不能循环引用；不可计算时抛出 KDBizException。getRoot 给出不带计算参数的指标，
 * calculateMix 给出带本次维度取值和值类型的指标。
 * </p>
 */
public class FAFIndexDynamicObject {

    private final Index index;

    private FAFIndexDynamicObject(Index index) {
        this.index = index;
    }

    public static FAFIndexDynamicObject create(Object pkValue) {
        if (pkValue == null || "0".equals(String.valueOf(pkValue))) {
            throw new KDBizException(ResManager.loadKDString("请先选择“指标”。", "FAFIndexDynamicObject_0",
                    "macc-iba-common"));
        }
        Index index = BusinessDynamicFactory.createIndex(pkValue);
        validate(index);
        return new FAFIndexDynamicObject(index);
    }

    private static void validate(Index index) {
        validate(index, new HashSet<>());
    }

    private static void validate(Index index, Set<Object> path) {
        if (index instanceof EIndex) {
            IndexSourceModel model = ((EIndex) index).getModel();
            if (model == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("指标“%s”未设置来源模型。",
                        "FAFIndexDynamicObject_1", "macc-iba-common"), index.getName()));
            }
            if (StringUtils.isBlank(model.getEntitynumber())) {
                throw new KDBizException(String.format(ResManager.loadKDString("指标“%s”的来源模型未创建数据表。",
                        "FAFIndexDynamicObject_2", "macc-iba-common"), index.getName()));
            }
        } else if (index instanceof CIndex) {
            CIndex cIndex = (CIndex) index;
            Object pk = cIndex.getDynamic().getPkValue();
            if (!path.add(pk)) {
                // 已在当前引用链上，循环引用由外层构建指标树时报出
                return;
            }
            if (StringUtils.isBlank(cIndex.getDynamic().getString("indexformula")) || cIndex.getArgIndexes().isEmpty()) {
                throw new KDBizException(String.format(ResManager.loadKDString("指标“%s”未设置指标公式。",
                        "FAFIndexDynamicObject_3", "macc-iba-common"), index.getName()));
            }
            for (Index arg : cIndex.getArgIndexes()) {
                validate(arg, path);
            }
            path.remove(pk);
        }
        // 构建一次指标树，公式循环引用时抛出异常
        new FAFIndex(index);
    }

    public Index getIndex() {
        return index;
    }

    /**
     * 不带计算参数的指标，用于取维度、必要维度
     */
    public FAFIndex getRoot() {
        return new FAFIndex(index);
    }

    /**
     * 按维度取值和值类型（逗号分隔的编码）准备计算的指标
     */
    public FAFIndex calculateMix(IndexCalcParam param, String comparisonType) {
        FAFIndex fafIndex = new FAFIndex(index);
        if (param != null) {
            fafIndex.setParams(param.getParams());
        }
        fafIndex.setComparisonTypes(comparisonType);
        return fafIndex;
    }
}
