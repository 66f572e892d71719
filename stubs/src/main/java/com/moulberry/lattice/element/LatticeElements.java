// Stand-in for Lattice (small working replacement): a category of options read from the
// @LatticeCategory / @LatticeOption fields of an object.
package com.moulberry.lattice.element;

import com.moulberry.lattice.WidgetFunction;
import com.moulberry.lattice.annotation.LatticeCategory;
import com.moulberry.lattice.annotation.LatticeOption;
import com.moulberry.lattice.annotation.constraint.LatticeIntRange;
import com.moulberry.lattice.annotation.constraint.LatticeShowIf;
import com.moulberry.lattice.annotation.widget.LatticeWidgetCustom;
import com.moulberry.lattice.annotation.widget.LatticeWidgetSlider;
import com.moulberry.lattice.widget.SliderWidget;
import com.moulberry.lattice.widget.TextWidget;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;

public class LatticeElements {
    public final Component title;
    public final List<Option> options = new ArrayList<>();
    public final List<LatticeElements> subcategories = new ArrayList<>();
    public BooleanSupplier showIf = () -> true;

    private LatticeElements(Component title) {
        this.title = title;
    }

    /** One option: its title, description, widget maker and visibility. */
    public record Option(Component title, Component description, WidgetFunction widget, BooleanSupplier showIf) {}

    public static LatticeElements fromAnnotations(Component title, Object object) {
        LatticeElements elements = new LatticeElements(title);
        for (Field field : object.getClass().getDeclaredFields()) {
            field.setAccessible(true);
            LatticeCategory category = field.getAnnotation(LatticeCategory.class);
            LatticeOption option = field.getAnnotation(LatticeOption.class);
            BooleanSupplier showIf = showIf(object, field.getAnnotation(LatticeShowIf.class));
            if (category != null) {
                LatticeElements sub = fromAnnotations(text(category.name(), category.translate()), get(field, object));
                sub.showIf = showIf;
                elements.subcategories.add(sub);
            } else if (option != null) {
                Component optionTitle = text(option.title(), option.translate());
                Component description = text(option.description(), option.translate());
                elements.options.add(new Option(optionTitle, description, widget(object, field), showIf));
            }
        }
        return elements;
    }

    private static Component text(String key, boolean translate) {
        return translate ? Component.translatable(key) : Component.literal(key);
    }

    private static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static BooleanSupplier showIf(Object object, LatticeShowIf annotation) {
        if (annotation == null) return () -> true;
        Method method = method(object, annotation.function(), 0);
        return () -> (Boolean) invoke(method, object);
    }

    private static Method method(Object object, String name, int parameters) {
        for (Method method : object.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == parameters) {
                method.setAccessible(true);
                return method;
            }
        }
        throw new IllegalArgumentException("No method " + name + " in " + object.getClass().getName());
    }

    private static Object invoke(Method method, Object object, Object... args) {
        try {
            return method.invoke(object, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static WidgetFunction widget(Object object, Field field) {
        Supplier<Object> supplier = () -> get(field, object);
        Consumer<Object> consumer = value -> {
            try {
                field.set(object, value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        };
        LatticeWidgetCustom custom = field.getAnnotation(LatticeWidgetCustom.class);
        if (custom != null) {
            return (WidgetFunction) invoke(method(object, custom.function(), 2), object, supplier, consumer);
        }
        if (field.getAnnotation(LatticeWidgetSlider.class) != null) {
            LatticeIntRange range = field.getAnnotation(LatticeIntRange.class);
            Object[] steps = field.getType().isEnum() ? field.getType().getEnumConstants() : null;
            return (font, title, description, width) -> new SliderWidget(width, title, supplier, consumer, steps,
                    range == null ? 0 : range.min(), range == null ? 100 : range.max());
        }
        return (font, title, description, width) -> new TextWidget(width, title,
                () -> String.valueOf(supplier.get()), (Consumer) consumer);
    }
}
