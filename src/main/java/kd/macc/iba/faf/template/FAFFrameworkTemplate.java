/*
 * Shown texts the framework's templates fill into the records they build (the captions of the
 * number and name columns).
 */
package kd.macc.iba.faf.template;

import kd.bos.dataentity.resource.ResManager;

public class FAFFrameworkTemplate {

    private FAFFrameworkTemplate() {
    }

    public static String getNumber() {
        return ResManager.loadKDString("编码", "FAFFrameworkTemplate_0", "macc-iba-formplugin");
    }

    public static String getName() {
        return ResManager.loadKDString("名称", "FAFFrameworkTemplate_1", "macc-iba-formplugin");
    }
}
