// Stands in for the platform's ImportDataEventArgs: one record imported: its source data and the basedata ids the import resolved.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.datamodel.BasedataItem;

public class ImportDataEventArgs extends EventObject {

    private final Map<String, Object> sourceData;
    private final Map<BasedataItem, Object> basedataPks = new LinkedHashMap<>();

    public ImportDataEventArgs(Object source, Map<String, Object> sourceData) {
        super(source);
        this.sourceData = sourceData;
    }

    public Map<BasedataItem, Object> getBasedataPks() {
        return basedataPks;
    }
}
