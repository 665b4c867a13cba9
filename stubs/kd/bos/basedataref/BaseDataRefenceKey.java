// Stands in for the platform's BaseDataRefenceKey: one reference to a basedata row (referring entity and field).
package kd.bos.basedataref;

import java.io.Serializable;

public class BaseDataRefenceKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String refEntityKey;
    private final String refPropKey;
    private final Object refPkValue;

    public BaseDataRefenceKey(String refEntityKey, String refPropKey, Object refPkValue) {
        this.refEntityKey = refEntityKey;
        this.refPropKey = refPropKey;
        this.refPkValue = refPkValue;
    }

    public String getRefEntityKey() {
        return refEntityKey;
    }

    @Override
    public String toString() {
        return refEntityKey + "." + refPropKey + "#" + refPkValue;
    }
}
