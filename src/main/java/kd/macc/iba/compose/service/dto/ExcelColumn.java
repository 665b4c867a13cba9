/*
 * One column of an exported Excel sheet: the data key (number) and the header text (name).
 */
package kd.macc.iba.compose.service.dto;

import java.io.Serializable;

public class ExcelColumn implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;
    private String name;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
