package fenvera.pun.mixin.client.accessor;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.multiplayer.chat.GuiMessageSource;
import net.minecraft.client.multiplayer.chat.GuiMessageTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MessageSignature;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Lets the mod insert chat lines with its own tag and source through ChatComponent's addMessage.
 */
@Mixin(ChatComponent.class)
public interface ChatComponentAccessor {
    /**
     * Mixin supplies the body, calling ChatComponent's addMessage; the parameter types and order
     * must match that method or the mixin fails to apply.
     */
    @Invoker("addMessage")
    void invokeAddMessage(Component message, MessageSignature signature, GuiMessageSource source, GuiMessageTag tag);
}
