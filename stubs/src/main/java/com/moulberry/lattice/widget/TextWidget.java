// Stand-in for Lattice (small working replacement): a text field or text area; a click focuses it
// and typed characters are appended, each change stored through the consumer.
package com.moulberry.lattice.widget;

import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class TextWidget extends AbstractWidget {
    private final Component title;
    private final Supplier<String> supplier;
    private final Consumer<String> consumer;
    private boolean focused;

    public TextWidget(int width, Component title, Supplier<String> supplier, Consumer<String> consumer) {
        super(0, 0, width, 20, title);
        this.title = title;
        this.supplier = supplier;
        this.consumer = consumer;
    }

    public boolean isFocused() { return focused; }

    public void setFocused(boolean focused) { this.focused = focused; }

    public void setValue(String value) { consumer.accept(value); }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        focused = isMouseOver(event.x(), event.y());
        return focused;
    }

    @Override
    public boolean charTyped(char c) {
        if (!focused) return false;
        consumer.accept(c == '\b' ? supplier.get().replaceAll(".$", "") : supplier.get() + c);
        return true;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        context.text(null, Component.literal(title.getString() + ": " + supplier.get()), getX(), getY(), -1, false);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput builder) {
        defaultButtonNarrationText(builder);
    }
}
