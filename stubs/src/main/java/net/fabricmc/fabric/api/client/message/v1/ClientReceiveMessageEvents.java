// Stand-in for Fabric API: game (server) chat messages arriving at the client.
package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.network.chat.Component;

public final class ClientReceiveMessageEvents {
    public static final Event<AllowGame> ALLOW_GAME = new Event<>();
    public static final Event<Game> GAME = new Event<>();

    private ClientReceiveMessageEvents() {}

    /** False hides the message. */
    public interface AllowGame {
        boolean allowReceiveGameMessage(Component message, boolean overlay);
    }

    public interface Game {
        void onReceiveGameMessage(Component message, boolean overlay);
    }
}
