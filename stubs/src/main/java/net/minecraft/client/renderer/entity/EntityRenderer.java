// Stand-in for the Minecraft client: draws an entity; here only its name tag is computed.
package net.minecraft.client.renderer.entity;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

public class EntityRenderer<T extends Entity> {
    public Component getNameTag(T entity) {
        return entity.getDisplayName();
    }
}
