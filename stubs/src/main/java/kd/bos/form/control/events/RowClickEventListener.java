// Stand-in for the platform's forms: hears row clicks of an entry.
package kd.bos.form.control.events;

public interface RowClickEventListener {

    void entryRowClick(RowClickEvent evt);
}
