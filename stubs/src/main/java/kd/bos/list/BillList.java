// Stand-in for the platform's forms: the grid of a list page.
package kd.bos.list;

import kd.bos.form.control.Control;

public class BillList extends Control {

    public BillList(String key) {
        super(key);
    }

    public void clearSelection() {
        record("clearSelection", null);
    }

    public void refresh() {
        record("refresh", null);
    }
}
