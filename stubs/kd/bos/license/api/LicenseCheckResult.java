// Stands in for the platform's LicenseCheckResult: the answer of a licence check; here every answer is a refusal.
package kd.bos.license.api;

import kd.bos.form.FormShowParameter;

public class LicenseCheckResult {

    private final String msg;
    private FormShowParameter cancelFormShowParameter;

    /** A refusal with its message (no licence server answers yes here). */
    public LicenseCheckResult(String msg) {
        this.msg = msg;
    }

    public boolean getHasLicense() {
        return false;
    }

    public String getMsg() {
        return msg;
    }

    /** The form to show instead of the refused one; null shows only the message. */
    public FormShowParameter getCancelFormShowParameter() {
        return cancelFormShowParameter;
    }
}
