// Stand-in for the Minecraft client: a mouse click at a point.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) {
    /** Which button (0 left, 1 right) with which modifier keys. */
    public record MouseButtonInfo(int button, int modifiers) {}
}
