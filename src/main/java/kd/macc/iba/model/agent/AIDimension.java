/*
 * One dimension row of an agent index: the dimension, its necessity (org, period, or none) and
 * the member that stands for the dimension's total (its id as text), which a
 * query pins the dimension to when the user filters nothing on it.
 */
package kd.macc.iba.model.agent;

import kd.macc.iba.faf.enums.DimensionNecessityEnum;
import kd.macc.iba.model.anasystem.Dimension;

public class AIDimension {

    private final Dimension dimension;
    private final DimensionNecessityEnum necessity;
    private final String dimTotalValue;

    public AIDimension(Dimension dimension, DimensionNecessityEnum necessity, String dimTotalValue) {
        this.dimension = dimension;
        this.necessity = necessity;
        this.dimTotalValue = dimTotalValue;
    }

    public Dimension getDimension() {
        return dimension;
    }

    /** 必要性：组织、期间；其他维度为 null */
    public DimensionNecessityEnum getNecessity() {
        return necessity;
    }

    /** 合计成员（主键文本），未设置时为空 */
    public String getDimTotalValue() {
        return dimTotalValue;
    }

}
