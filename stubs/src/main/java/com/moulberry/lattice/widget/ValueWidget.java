// Stand-in for Lattice (small working replacement): a plain option widget showing "title: value".
package com.moulberry.lattice.widget;

import java.util.function.Supplier;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

abstract class ValueWidget extends AbstractWidget {
    private final Component title;
    private final Supplier<?> value;

    ValueWidget(int width, Component title, Supplier<?> value) {
        super(0, 0, width, 20, title);
        this.title = title;
        this.value = value;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        context.text(null, Component.literal(title.getString() + ": " + value.get()), getX(), getY(), -1, false);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput builder) {
        defaultButtonNarrationText(builder);
    }
}
