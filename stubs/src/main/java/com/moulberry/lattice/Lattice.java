// Stand-in for Lattice (small working replacement): makes the config screen for a category tree.
package com.moulberry.lattice;

import com.moulberry.lattice.element.LatticeElements;
import net.minecraft.client.gui.screens.Screen;

public final class Lattice {
    private Lattice() {}

    public static Screen createConfigScreen(LatticeElements root, Runnable save, Screen parent) {
        return new LatticeConfigScreen(root, save, parent);
    }
}
