// Stands in for the platform's BeforeUploadEvent: an upload that a listener may cancel before it starts.
package kd.bos.form.control.events;

import java.util.EventObject;

public class BeforeUploadEvent extends EventObject {

    private boolean cancel;

    public BeforeUploadEvent(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }
}
