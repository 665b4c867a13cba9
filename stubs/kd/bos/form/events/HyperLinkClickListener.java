// Stands in for the platform's HyperLinkClickListener: receives the clicks on hyperlink cells.
package kd.bos.form.events;

public interface HyperLinkClickListener {

    void hyperLinkClick(HyperLinkClickEvent evt);
}
