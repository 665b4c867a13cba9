// Stands in for the platform's CustomControl: a control drawn by the client from the data the form sends it.
package kd.bos.ext.form.control;

import com.alibaba.fastjson.JSON;

import kd.bos.form.control.Control;

public class CustomControl extends Control {

    private Object data;

    /** Sends the data to the client control. */
    public void setData(Object data) {
        this.data = data;
        addAction("customControl " + key + " data " + JSON.toJSONString(data));
    }
}
