// Stand-in for the Minecraft client: the chat box. Each message shown is printed as "[chat] text".
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.multiplayer.chat.GuiMessageSource;
import net.minecraft.client.multiplayer.chat.GuiMessageTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MessageSignature;

public class ChatComponent {
    private final List<Component> messages = new ArrayList<>();

    public void addMessage(Component message, MessageSignature signature, GuiMessageSource source, GuiMessageTag tag) {
        // This keeps every message, while the game's chat caps its history.
        messages.add(message);
        System.out.println("[chat] " + message.getString());
    }

    public List<Component> getMessages() { return messages; }
}
