// Stands in for the platform's QingMeta: the columns a Qing data provider offers.
package kd.bos.entity.qing;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class QingMeta implements Serializable {
    private static final long serialVersionUID = 1L;

    private final List<Field> columns = new ArrayList<>();

    public void addColumn(Field field) {
        columns.add(field);
    }

    public List<Field> getColumns() {
        return columns;
    }
}
