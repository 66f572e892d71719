// Stand-in for Lattice (small working replacement): the option's widget comes from the named method
// of its category object, called with a Supplier and a Consumer bound to the field.
package com.moulberry.lattice.annotation.widget;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface LatticeWidgetCustom {
    String function();
}
