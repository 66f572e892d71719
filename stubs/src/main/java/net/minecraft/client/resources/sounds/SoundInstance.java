// Stand-in for the Minecraft client: a sound to play.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

public interface SoundInstance {
    SoundEvent getSound();
    SoundSource getSource();
    float getVolume();
    float getPitch();
}
