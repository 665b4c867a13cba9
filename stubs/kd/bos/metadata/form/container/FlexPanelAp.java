// Stands in for the platform's FlexPanelAp: the layout of a flex panel.
package kd.bos.metadata.form.container;

public class FlexPanelAp extends ContainerAp {
}
