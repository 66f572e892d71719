// Stand-in for Lattice (small working replacement): makes an option's widget.
package com.moulberry.lattice;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

@FunctionalInterface
public interface WidgetFunction {
    AbstractWidget create(Font font, Component title, Component description, int width);
}
