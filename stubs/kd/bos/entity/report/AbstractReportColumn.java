// Stands in for the platform's AbstractReportColumn: the base of the columns of a report grid.
package kd.bos.entity.report;

import java.io.Serializable;

public abstract class AbstractReportColumn implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean hide;

    public void setHide(boolean hide) {
        this.hide = hide;
    }
}
