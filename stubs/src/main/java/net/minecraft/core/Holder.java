// Stand-in for the Minecraft client: a registry entry holding a value.
package net.minecraft.core;

public record Holder<T>(T value) {}
