// Stands in for the platform's WarnSchedule: one early-warning schedule (its data source and message settings).
package kd.bos.entity.earlywarn.warnschedule;

import kd.bos.entity.earlywarn.warnschedule.messageconfig.WarnMessageConfig;

/**
 * Plain holder of a schedule's number, data source, plug-in names and message config; the config
 * starts non-null and the setters check nothing.
 */
public class WarnSchedule {

    private String number;
    /** The entity whose rows the data-source plug-in reads. */
    private String dataSource;
    private String dataSourcePlugin;
    private String messageHandlerPlugin;
    private WarnMessageConfig messageConfig = new WarnMessageConfig();

    public void setNumber(String number) {
        this.number = number;
    }

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public String getDataSourcePlugin() {
        return dataSourcePlugin;
    }

    public void setDataSourcePlugin(String dataSourcePlugin) {
        this.dataSourcePlugin = dataSourcePlugin;
    }

    public String getMessageHandlerPlugin() {
        return messageHandlerPlugin;
    }

    public void setMessageHandlerPlugin(String messageHandlerPlugin) {
        this.messageHandlerPlugin = messageHandlerPlugin;
    }

    public WarnMessageConfig getMessageConfig() {
        return messageConfig;
    }
}
