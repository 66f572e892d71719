// Stand-in for the Minecraft client: a screen holding widgets; a click at a point goes to the widget
// under it, typed text to the focused text widget.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font = new Font();
    public int width;
    public int height;
    private final List<GuiEventListener> children = new ArrayList<>();

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() { return title; }

    public List<GuiEventListener> children() { return children; }

    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.width = width;
        this.height = height;
        children.clear();
        init();
    }

    protected void init() {}

    protected <T extends GuiEventListener> T addRenderableWidget(T widget) {
        children.add(widget);
        return widget;
    }

    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // No child gains focus here, while the game focuses the child that takes the click.
        for (GuiEventListener child : new ArrayList<>(children)) {
            if (child.isMouseOver(event.x(), event.y()) && child.mouseClicked(event, doubleClick)) return true;
        }
        return false;
    }

    public boolean charTyped(char c) {
        // Any child may take the character here, while the game sends it only to the focused
        // child.
        for (GuiEventListener child : children) {
            if (child.charTyped(c)) return true;
        }
        return false;
    }

    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        for (GuiEventListener child : children) {
            if (child instanceof AbstractWidget widget) widget.extractRenderState(context, mouseX, mouseY, delta);
        }
    }

    public boolean shouldCloseOnEsc() { return true; }

    public boolean isPauseScreen() { return true; }

    public void removed() {}

    public void onClose() {
        minecraft.setScreenAndShow(null);
    }
}
