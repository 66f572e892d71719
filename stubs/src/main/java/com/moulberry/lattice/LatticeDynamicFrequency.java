// Stand-in for Lattice (small working replacement): how often a dynamic condition is checked.
package com.moulberry.lattice;

public enum LatticeDynamicFrequency { NEVER, ON_CHANGE, EVERY_TICK }
