// Stand-in for the Minecraft client: the connection to the server. What is sent is printed as
// "[server] text".
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
    public void sendChat(String message) {
        System.out.println("[server] " + message);
    }

    public void sendCommand(String command) {
        System.out.println("[server] " + command);
    }
}
