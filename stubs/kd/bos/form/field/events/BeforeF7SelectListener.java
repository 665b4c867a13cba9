// Stands in for the platform's BeforeF7SelectListener: called before the lookup list of a basedata field opens.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent evt);
}
