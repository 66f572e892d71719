// Stand-in for the Minecraft client (plain stand-in): the game instance with its client thread.
// What a player would see is printed by the stand-ins, one line each.
package net.minecraft.client;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.sounds.SoundManager;

public class Minecraft {
    private static Minecraft instance;

    public final Gui gui = new Gui();
    public LocalPlayer player;
    public MultiPlayerGameMode gameMode;
    private ServerData currentServer;
    private final User user;
    private final Services services;
    private final SoundManager soundManager = new SoundManager();
    private volatile Thread clientThread;
    private final ExecutorService clientExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Client thread");
        t.setDaemon(true);
        clientThread = t;
        return t;
    });

    public Minecraft(User user, Services services) {
        this.user = user;
        this.services = services;
        instance = this;
    }

    public static Minecraft getInstance() { return instance; }

    public ServerData getCurrentServer() { return currentServer; }

    public void setCurrentServer(ServerData server) { this.currentServer = server; }

    public User getUser() { return user; }

    public Services services() { return services; }

    public SoundManager getSoundManager() { return soundManager; }

    public boolean isSameThread() { return Thread.currentThread() == clientThread; }

    /** Runs the task on the client thread: at once when already on it, else queued. */
    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else clientExecutor.execute(task);
    }

    /** Runs the task on the client thread and waits for it. */
    public void executeBlocking(Runnable task) {
        try {
            clientExecutor.submit(task).get();
        } catch (Exception e) {
            throw new RuntimeException(e.getCause() != null ? e.getCause() : e);
        }
    }

    public void setScreenAndShow(Screen screen) {
        Screen old = gui.screen();
        if (old != null) old.removed();
        gui.setScreen(screen);
        if (screen != null) {
            System.out.println("[screen] opened " + screen.getClass().getSimpleName() + ": " + screen.getTitle().getString());
            screen.init(this, 400, 300);
        } else {
            System.out.println("[screen] closed");
        }
    }
}
