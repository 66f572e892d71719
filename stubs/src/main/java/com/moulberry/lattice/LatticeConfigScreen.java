// Stand-in for Lattice (small working replacement): shows the visible options of the active
// category one under another, then a button for each visible subcategory (and Back below the
// root). Popups take clicks first; visibility is checked again after every click. Closing runs the
// save callback, then returns to the parent.
package com.moulberry.lattice;

import com.moulberry.lattice.element.LatticeElements;
import com.moulberry.lattice.widget.WidgetExtraFunctionality;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;

public class LatticeConfigScreen extends Screen {
    private static final int WIDGET_WIDTH = 300;
    private static final int GAP = 4;

    private final LatticeElements rootCategory;
    private LatticeElements activeCategory;
    private final Runnable save;
    private final Screen parent;
    private final Map<LatticeElements.Option, AbstractWidget> widgets = new LinkedHashMap<>();
    private LatticeElements shownCategory;

    LatticeConfigScreen(LatticeElements root, Runnable save, Screen parent) {
        super(root.title);
        this.rootCategory = root;
        this.activeCategory = root;
        this.save = save;
        this.parent = parent;
    }

    @Override
    protected void init() {
        if (shownCategory != activeCategory) {
            widgets.clear();
            for (LatticeElements.Option option : activeCategory.options) {
                widgets.put(option, option.widget().create(font, option.title(), option.description(), WIDGET_WIDTH));
            }
            shownCategory = activeCategory;
        }
        int x = (width - WIDGET_WIDTH) / 2;
        int y = 20;
        for (Map.Entry<LatticeElements.Option, AbstractWidget> entry : widgets.entrySet()) {
            if (!entry.getKey().showIf().getAsBoolean()) continue;
            AbstractWidget widget = entry.getValue();
            widget.setX(x);
            widget.setY(y);
            addRenderableWidget(widget);
            y += widget.getHeight() + GAP;
        }
        for (LatticeElements sub : activeCategory.subcategories) {
            if (!sub.showIf.getAsBoolean()) continue;
            addRenderableWidget(Button.builder(sub.title, b -> open(sub)).bounds(x, y, WIDGET_WIDTH, 20).build());
            y += 20 + GAP;
        }
        if (activeCategory != rootCategory) {
            addRenderableWidget(Button.builder(net.minecraft.network.chat.Component.literal("Back"), b -> open(rootCategory))
                    .bounds(x, y, WIDGET_WIDTH, 20).build());
        }
    }

    private void open(LatticeElements category) {
        activeCategory = category;
        init(minecraft, width, height);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        boolean handled = false;
        for (GuiEventListener child : new ArrayList<>(children())) {
            if (child instanceof WidgetExtraFunctionality extra && extra.getPopup() != null) {
                handled = extra.getPopup().mouseClicked(event, doubleClick);
                break;
            }
        }
        if (!handled) handled = super.mouseClicked(event, doubleClick);
        if (minecraft.gui.screen() == this && shownCategory == activeCategory) init(minecraft, width, height);
        return handled;
    }

    @Override
    public void onClose() {
        save.run();
        minecraft.setScreenAndShow(parent);
    }
}
