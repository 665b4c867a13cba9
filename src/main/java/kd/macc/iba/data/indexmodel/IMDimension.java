/*
 * One dimension row of an index model: the dimension and its necessity (org, period, or none for
 * the other dimensions).
 */
package kd.macc.iba.data.indexmodel;

import kd.macc.iba.faf.enums.DimensionNecessityEnum;
import kd.macc.iba.model.anasystem.Dimension;

public class IMDimension {

    private final Dimension dimension;
    private final DimensionNecessityEnum necessity;

    public IMDimension(Dimension dimension, DimensionNecessityEnum necessity) {
        this.dimension = dimension;
        this.necessity = necessity;
    }

    public Dimension getDimension() {
        return dimension;
    }

    /** 必要性：组织、期间；其他维度为 null */
    public DimensionNecessityEnum getNecessity() {
        return necessity;
    }
}
