/*
 * A model an elementary index takes its data from: an analysis model ("0", entity
 * iba_analysismodel) or a get-value model ("1", entity iba_getvaluemodel). Both keep their
 * dimensions and measures in entries and their data in the physical entity named by
 * tablenumberview, so everything here is worked out from the model record; the wrappers only
 * have to give that record.
 */
package kd.macc.iba.faf.bservice.index;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.macc.iba.faf.bservice.system.Dimension;
import kd.macc.iba.faf.bservice.system.Measure;
import kd.macc.iba.faf.enums.DimensionNecessityEnum;

public interface IndexSourceModel {

    /** Model type of an analysis model. */
    String MODELTYPE_ANALYSIS = "0";
    /** Model type of a get-value model. */
    String MODELTYPE_GETVALUE = "1";

    /**
     * The model record.
     */
    DynamicObject getDynamic();

    Object getPkValue();

    Long getID();

    /**
     * "0" for an analysis model, "1" for a get-value model.
     */
    String getModelType();

    /**
     * The physical entity holding the model's data.
     */
    default String getEntitynumber() {
        DynamicObject dy = getDynamic();
        if (dy.containsProperty("tablenumberview")) {
            String view = dy.getString("tablenumberview");
            if (view != null && !view.trim().isEmpty()) {
                return view.trim();
            }
        }
        return null;
    }

    default String getDimensionEntryKey() {
        return MODELTYPE_ANALYSIS.equals(getModelType()) ? "dimension_entry" : "entryentitydimension";
    }

    default String getNecessityKey() {
        return MODELTYPE_ANALYSIS.equals(getModelType()) ? "necessity_dim" : "necessitydim";
    }

    default String getMeasureEntryKey() {
        return MODELTYPE_ANALYSIS.equals(getModelType()) ? "measure_entry" : "entryentitymeasure";
    }

    default List<Dimension> getDimensions() {
        List<Dimension> list = new ArrayList<>();
        DynamicObjectCollection rows = getDynamic().getDynamicObjectCollection(getDimensionEntryKey());
        if (rows != null) {
            for (DynamicObject row : rows) {
                Object dimension = row.get("dimension");
                if (dimension != null) {
                    list.add(Dimension.create(dimension));
                }
            }
        }
        return list;
    }

    default List<Measure> getMeasures() {
        List<Measure> list = new ArrayList<>();
        DynamicObjectCollection rows = getDynamic().getDynamicObjectCollection(getMeasureEntryKey());
        if (rows != null) {
            for (DynamicObject row : rows) {
                Object measure = row.get("measure");
                if (measure != null) {
                    list.add(Measure.create(measure));
                }
            }
        }
        return list;
    }

    /**
     * The dimension marked with the given necessity (org "0", period "1"), or null.
     */
    default Dimension getNecessityDimension(String necessity) {
        DynamicObjectCollection rows = getDynamic().getDynamicObjectCollection(getDimensionEntryKey());
        if (rows != null) {
            for (DynamicObject row : rows) {
                if (necessity.equals(row.getString(getNecessityKey())) && row.get("dimension") != null) {
                    return Dimension.create(row.get("dimension"));
                }
            }
        }
        return null;
    }

    default Dimension getOrgDimension() {
        return getNecessityDimension(DimensionNecessityEnum.ORG.getCode());
    }

    default Dimension getPeriodDimension() {
        return getNecessityDimension(DimensionNecessityEnum.PERIOD.getCode());
    }

    default Dimension getDimension(String number) {
        for (Dimension dimension : getDimensions()) {
            if (dimension.getNumber().equals(number)) {
                return dimension;
            }
        }
        return null;
    }

    default Set<Object> getDimensionPkIds() {
        Set<Object> set = new LinkedHashSet<>();
        for (Dimension dimension : getDimensions()) {
            set.add(dimension.getPkValue());
        }
        return set;
    }

    default Set<Object> getMeasurePkIds() {
        Set<Object> set = new LinkedHashSet<>();
        for (Measure measure : getMeasures()) {
            set.add(measure.getPkValue());
        }
        return set;
    }

    /**
     * Numbers of the model's fields: every dimension, and every measure or, with onlyCalc true, only
     * the calculated ones.
     */
    default Set<String> getAllFields(boolean onlyCalc) {
        Set<String> set = new LinkedHashSet<>();
        for (Dimension dimension : getDimensions()) {
            set.add(dimension.getNumber());
        }
        for (Measure measure : getMeasures()) {
            if (!onlyCalc || measure.isCalc()) {
                set.add(measure.getNumber());
            }
        }
        return set;
    }

    /**
     * The member limit of the dimension a filter field belongs to ("org.name" -> org), or null
     * when the field is no dimension or the dimension sets no limit.
     */
    default QFilter getDimensionQFilter(String fieldName) {
        if (fieldName == null) {
            return null;
        }
        int dot = fieldName.indexOf('.');
        Dimension dimension = getDimension(dot > -1 ? fieldName.substring(0, dot) : fieldName);
        return dimension == null ? null : dimension.getOriginQFilter(true);
    }
}
