// Stands in for the platform's AfterF7SelectListener: called after a value was picked in the lookup list of a basedata field.
package kd.bos.form.field.events;

public interface AfterF7SelectListener {

    void afterF7Select(AfterF7SelectEvent evt);
}
