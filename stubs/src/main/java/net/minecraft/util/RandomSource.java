// Stand-in for the Minecraft client: a random number source.
package net.minecraft.util;

public class RandomSource {
    public static RandomSource create() { return new RandomSource(); }
}
