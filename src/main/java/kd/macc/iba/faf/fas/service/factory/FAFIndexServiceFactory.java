/*
 * Hands out the shared index calculation service to the index test report, the data services and
 * FasIndexHelper.
 */
package kd.macc.iba.faf.fas.service.factory;

import kd.macc.iba.faf.fas.service.FAFIndexCalculateService;

/**
 * 指标服务的入口
 */
public class FAFIndexServiceFactory {

    private static final FAFIndexCalculateService CALCULATE_SERVICE = new FAFIndexCalculateService();

    private FAFIndexServiceFactory() {
    }

    public static FAFIndexCalculateService getCalculateService() {
        return CALCULATE_SERVICE;
    }
}
