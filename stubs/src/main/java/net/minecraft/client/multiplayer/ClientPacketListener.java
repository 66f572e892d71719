// Stand-in for the Minecraft client: the connection to the server. A command (given without its
// slash) is printed as "[server] /command", a chat message as "[server chat] text".
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
    public void sendChat(String message) {
        System.out.println("[server chat] " + message);
    }

    public void sendCommand(String command) {
        System.out.println("[server] /" + command);
    }
}
