// Stands in for the platform's IFrame: an embedded page, its address and the messages posted to it.
package kd.bos.form.control;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.IFrameMessage;

public class IFrame extends Control {

    private String src;

    public void setSrc(String src) {
        this.src = src;
        addAction("iframe " + key + " src " + src);
    }

    public void postMessage(IFrameMessage message) {
        addAction("iframe " + key + " postMessage " + JSON.toJSONString(message));
    }
}
