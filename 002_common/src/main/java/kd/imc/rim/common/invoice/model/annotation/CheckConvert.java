package kd.imc.rim.common.invoice.model.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Keys of the check (查验) result whose first present value fills the annotated field.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface CheckConvert {
    /**
     * Needs runtime retention because toItem reads it by reflection; earlier keys win.
     */
    String[] keys();
}
