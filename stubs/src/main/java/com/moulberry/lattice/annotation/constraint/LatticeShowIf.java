// Stand-in for Lattice (small working replacement): shows the option only while the named method
// of its category object returns true.
package com.moulberry.lattice.annotation.constraint;

import com.moulberry.lattice.LatticeDynamicFrequency;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface LatticeShowIf {
    String function();
    LatticeDynamicFrequency frequency() default LatticeDynamicFrequency.EVERY_TICK;
}
