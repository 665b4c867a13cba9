/*
 * The cache regions (modules) of the analysis framework.
 */
package kd.macc.iba.faf.cache;

public interface IDataCacheModule {

    /** Region of the analysis framework's run states (data fetch status by task ...). */
    String FAF = "macc_iba_faf";
}
