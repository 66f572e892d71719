// Stand-in for the Minecraft client: plays sounds, printed as "[sound] id volume pitch".
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    public void play(SoundInstance sound) {
        System.out.println("[sound] " + sound.getSound().location() + " volume " + sound.getVolume() + " pitch " + sound.getPitch());
    }
}
