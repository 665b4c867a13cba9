// Stands in for the platform's BeforeFilterF7SelectListener: called before the lookup list of a filter field opens.
package kd.bos.form.field.events;

public interface BeforeFilterF7SelectListener {

    void beforeF7Select(BeforeFilterF7SelectEvent evt);
}
