// Stands in for the platform's InteractionContext: what an operation asks the user to confirm, with the custom parameters of the form that shows it.
package kd.bos.entity.operate.result;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class InteractionContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, String> custShowParameter = new LinkedHashMap<>();

    public Map<String, String> getCustShowParameter() {
        return custShowParameter;
    }
}
