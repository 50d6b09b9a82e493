// Stand-in for the platform's forms: a control of a page. What a control changes goes to the recorder its page gives it.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;

public class Control {

    private final String key;
    private final List<ClickListener> clickListeners = new ArrayList<>();
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();
    private BiConsumer<String, Object> recorder;

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    public List<ClickListener> getClickListeners() {
        return clickListeners;
    }

    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    public List<ItemClickListener> getItemClickListeners() {
        return itemClickListeners;
    }

    public void setRecorder(BiConsumer<String, Object> recorder) {
        this.recorder = recorder;
    }

    /**
     * With no recorder set, a change is dropped. The platform's controls send changes such as a
     * label's text to the client instead.
     */
    protected void record(String what, Object value) {
        if (recorder != null) {
            recorder.accept(what, value);
        }
    }
}
