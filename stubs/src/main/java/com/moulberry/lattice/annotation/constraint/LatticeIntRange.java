// Stand-in for Lattice (small working replacement): the range of an int option.
package com.moulberry.lattice.annotation.constraint;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface LatticeIntRange {
    int min();
    int max();
}
