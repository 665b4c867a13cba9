/*
 * Opens the URL passed in the custom parameter rtUrl after URL-decoding it as UTF-8, then closes
 * its own form as a one-shot redirect.
 */
package kd.macc.iba.formplugin.indexsubscription;

import java.net.URLDecoder;
import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class OpenNewTabPlugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(OpenNewTabPlugin.class);

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String rtUrl = (String) getView().getFormShowParameter().getCustomParam("rtUrl");
        try {
            String decodedUrl = URLDecoder.decode(rtUrl, "UTF-8");
            getView().openUrl(decodedUrl);
        } catch (Exception ex) {
            log.error("第三方URL 解码失败", ex);
        }
        // Runs whether or not opening succeeded.
        getView().close();
    }


}
