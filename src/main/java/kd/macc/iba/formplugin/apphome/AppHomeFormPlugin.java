/*
 * Runs the group license check in FgptasLicenseUtil with the open event before the app home form
 * opens.
 */
package kd.macc.iba.formplugin.apphome;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.macc.iba.util.FgptasLicenseUtil;

public class AppHomeFormPlugin extends AbstractFormPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        FgptasLicenseUtil.checkGroupLicense(e);
    }
}
