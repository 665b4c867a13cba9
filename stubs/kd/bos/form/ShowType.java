// Stands in for the platform's ShowType: where a shown form opens.
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage, InContainer
}
