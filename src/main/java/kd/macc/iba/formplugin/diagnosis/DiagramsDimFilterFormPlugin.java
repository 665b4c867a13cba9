/*
 * The dimension-filter form of the diagrams: hands every custom event of its diagram control to
 * the dimension filter processor, which lists the dimensions and filters, redraws, re-sorts and
 * exports the stored rows by the dimensions the user picked.
 */
package kd.macc.iba.formplugin.diagnosis;

import kd.macc.iba.formplugin.diagnosis.event.graphic.DiagramsDimEventProcessor;

/**
 * 展示库维度筛选图表表单
 */
public class DiagramsDimFilterFormPlugin extends DiagramsDisplayFormPlugin {

    public DiagramsDimFilterFormPlugin() {
        super(new DiagramsDimEventProcessor());
    }
}
