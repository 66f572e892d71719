// Stand-in for Lattice (small working replacement): a widget's popup, which takes clicks first.
package com.moulberry.lattice.widget;

import net.minecraft.client.gui.components.events.GuiEventListener;

public interface WidgetExtraFunctionality {
    default GuiEventListener getPopup() { return null; }
}
