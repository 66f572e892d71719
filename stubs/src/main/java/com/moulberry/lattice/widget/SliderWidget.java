// Stand-in for Lattice (small working replacement): a slider over enum steps or an int range; a
// click sets the value at that point of its width.
package com.moulberry.lattice.widget;

import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class SliderWidget extends ValueWidget {
    private final Consumer<Object> consumer;
    private final Object[] steps;
    private final int min, max;

    public SliderWidget(int width, Component title, Supplier<Object> supplier, Consumer<Object> consumer,
                        Object[] steps, int min, int max) {
        super(width, title, supplier);
        this.consumer = consumer;
        this.steps = steps;
        this.min = min;
        this.max = max;
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        double fraction = Math.max(0, Math.min(1, (event.x() - getX()) / (double) Math.max(1, getWidth() - 1)));
        if (steps != null) consumer.accept(steps[(int) Math.round(fraction * (steps.length - 1))]);
        else consumer.accept(min + (int) Math.round(fraction * (max - min)));
    }
}
