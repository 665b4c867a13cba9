/*
 * The display form of the diagrams: hands each custom event of its diagram control to the first
 * event processor that supports it (chart switch, dimension composition and lineage, render
 * export and re-sort). The dimension-filter form (DiagramsDimFilterFormPlugin) reuses it with
 * its own processor.
 */
package kd.macc.iba.formplugin.diagnosis;

import java.util.Arrays;
import java.util.List;

import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.macc.iba.formplugin.common.CustomEventProcessor;
import kd.macc.iba.formplugin.diagnosis.event.graphic.ChartSwitchEventProcessor;
import kd.macc.iba.formplugin.diagnosis.event.graphic.ComposeEventProcessor;
import kd.macc.iba.formplugin.diagnosis.event.graphic.DiagramsRenderEventProcessor;

/**
 * 展示库图表表单
 */
public class DiagramsDisplayFormPlugin extends AbstractFormPlugin {

    private final List<CustomEventProcessor> processors;

    public DiagramsDisplayFormPlugin() {
        this(new ChartSwitchEventProcessor(), new ComposeEventProcessor(), new DiagramsRenderEventProcessor());
    }

    protected DiagramsDisplayFormPlugin(CustomEventProcessor... processors) {
        this.processors = Arrays.asList(processors);
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        for (CustomEventProcessor processor : processors) {
            if (processor.isSupport(e)) {
                processor.process(e, this);
                return;
            }
        }
    }
}
