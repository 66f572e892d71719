// Stand-in for Lattice (small working replacement): a text field or text area; a click focuses it
// and typed characters are appended, each change stored through the consumer.
package com.moulberry.lattice.widget;

import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class TextWidget extends ValueWidget {
    private final Supplier<String> supplier;
    private final Consumer<String> consumer;
    private boolean focused;

    public TextWidget(int width, Component title, Supplier<String> supplier, Consumer<String> consumer) {
        super(width, title, supplier);
        this.supplier = supplier;
        this.consumer = consumer;
    }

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
}
