// Stand-in for the platform's LocaleString: a multi-language text field value, for running this module
// outside the platform.
package kd.bos.dataentity.entity;

import java.util.Map;

public class LocaleString {

    private final Object value;

    public LocaleString(Object value) {
        this.value = value;
    }

    /** The text; a per-language map ({"zh_CN": ...}) gives its zh_CN text, or its first one. */
    public String getLocaleValue() {
        if (value instanceof Map) {
            Map<?, ?> texts = (Map<?, ?>) value;
            Object text = texts.containsKey("zh_CN") ? texts.get("zh_CN")
                    : texts.values().stream().findFirst().orElse(null);
            return text == null ? null : text.toString();
        }
        return value == null ? null : value.toString();
    }

    @Override
    public String toString() {
        return getLocaleValue();
    }
}
