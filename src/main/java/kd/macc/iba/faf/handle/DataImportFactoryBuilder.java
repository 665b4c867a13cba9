/*
 * The records that tie measures and dimensions imported from another system (consolidation or
 * budgeting) to their origin there: iba_importmeasuremapping (measure, fromservice, immodel,
 * immeasure) for measures.
 */
package kd.macc.iba.faf.handle;

import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.macc.iba.faf.enums.OlapFromServiceEnum;

public class DataImportFactoryBuilder {

    public static final String MEASURE_MAPPING_ENTITY = "iba_importmeasuremapping";

    private DataImportFactoryBuilder() {
    }

    /**
     * Deletes the import records of those measures from that system; the number deleted.
     */
    public static int deleteMeasureMapping(OlapFromServiceEnum fromService, Set<Long> measureIds) {
        if (measureIds == null || measureIds.isEmpty()) {
            return 0;
        }
        return DeleteServiceHelper.delete(MEASURE_MAPPING_ENTITY, new QFilter[]{new QFilter("measure", "in", measureIds),
            new QFilter("fromservice", "=", fromService.getCode())});
    }
}
