// Stand-in for the Minecraft client: a sound by its id.
package net.minecraft.sounds;

public record SoundEvent(String location) {}
