// Host example (stand-in for the game): creates the game objects, calls the mod's entrypoints, builds
// the client command dispatcher, joins a server (a name only, nothing connects) and reads lines from
// standard input, each handled on the client thread:
//   /command ...     a registered client command runs; any other command goes to the server
//   #widgets         list the widgets of the open screen with their bounds and texts
//   #click X Y [right]   click at a point of the open screen
//   #clickchat LABEL click the newest chat text showing LABEL (runs its command or opens its link)
//   #type [N] TEXT   type text into the focused text widget, or replace the text of widget N
//   #close           close the open screen
//   #modmenu         open the mod's config screen through Mod Menu
//   #styles          the newest chat message with the colour of each coloured run: <#RRGGBB>text
//   #tab NAME [TEXT] the tab-list name of a player (TEXT: the name the server gives)
//   #nametag NAME    the name tag of a player entity
//   #tooltip LINE    the tooltip of an item with that lore line
//   #join [ADDRESS]  join a server again; #disconnect leaves it
//   #wait MS         wait
//   anything else    a chat message from the server (legacy § codes kept in the text; \n starts a
//                    new line of the same message)
package net.minecraft.client.main;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftSessionService;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.moulberry.lattice.widget.TextWidget;
import com.terraformersmc.modmenu.api.ModMenuApi;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Services;
import net.minecraft.client.User;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.chat.GuiMessageSource;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.resources.language.ClientLanguage;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.Util;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;

/**
 * Everything here replaces the game's launcher, which parses its options with jopt-simple and runs
 * the game loop: entrypoints run and a join fires once, then each input line runs on the client
 * thread while the reader waits, so lines apply one at a time and in order.
 */
public final class Main {
    private static final String GAME_VERSION = "1.21.10";

    private final Minecraft minecraft;
    private final CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
    private final JsonObject mod;

    private Main(Map<String, String> options) throws Exception {
        try (InputStreamReader reader = new InputStreamReader(
                Main.class.getClassLoader().getResourceAsStream("fabric.mod.json"), StandardCharsets.UTF_8)) {
            mod = JsonParser.parseReader(reader).getAsJsonObject();
        }
        new FabricLoader(Path.of(options.getOrDefault("config", "run/config")),
                Map.of(mod.get("id").getAsString(), mod.get("version").getAsString(), "minecraft", GAME_VERSION));
        Language.inject(new ClientLanguage(new HashMap<>(Map.of("options.generic_value", "%s: %s"))));

        String name = options.getOrDefault("player", "Steve");
        UUID uuid = options.containsKey("uuid") ? UUID.fromString(options.get("uuid"))
                : UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        minecraft = new Minecraft(new User(name, uuid, "token-" + name), new Services(new MinecraftSessionService()));
        String[] pos = options.getOrDefault("pos", "0,64,0").split(",");
        minecraft.player = new LocalPlayer(new GameProfile(uuid, name), new ClientPacketListener(),
                Double.parseDouble(pos[0]), Double.parseDouble(pos[1]), Double.parseDouble(pos[2]));
        minecraft.gameMode = new MultiPlayerGameMode();
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        // Arguments are taken in pairs with a leading -- dropped, so --player Alex sets player; an
        // odd last argument is ignored.
        for (int i = 0; i + 1 < args.length; i += 2) options.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        Main main = new Main(options);
        main.minecraft.executeBlocking(main::start);
        main.minecraft.executeBlocking(() -> main.join(options.getOrDefault("server", "mc.hypixel.net")));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String input = line;
            if (input.startsWith("#wait ")) {
                Thread.sleep(Long.parseLong(input.substring(6).trim()));
                continue;
            }
            main.minecraft.executeBlocking(() -> main.handle(input));
        }
        // The client executor has one thread, so this empty blocking task returns only after
        // everything queued before it has run, and only then does the process exit.
        main.minecraft.executeBlocking(() -> { });
        System.exit(0);
    }

    private Object entrypoint(String className) throws Exception {
        Class<?> type = Class.forName(className, true, Main.class.getClassLoader());
        try {
            return type.getField("INSTANCE").get(null);
        } catch (NoSuchFieldException e) {
            return type.getConstructor().newInstance();
        }
    }

    private List<String> entrypoints(String kind) {
        JsonObject all = mod.getAsJsonObject("entrypoints");
        return all.has(kind) ? all.getAsJsonArray(kind).asList().stream().map(e -> e.getAsString()).toList() : List.of();
    }

    private void start() {
        try {
            for (String name : entrypoints("main")) ((ModInitializer) entrypoint(name)).onInitialize();
            for (String name : entrypoints("client")) ((ClientModInitializer) entrypoint(name)).onInitializeClient();
        } catch (Exception e) {
            throw new IllegalStateException("Entrypoint failed", e);
        }
        for (ClientCommandRegistrationCallback callback : ClientCommandRegistrationCallback.EVENT.listeners()) {
            // Registry access is null here, where Fabric API passes a command build context.
            callback.register(dispatcher, null);
        }
    }

    private void join(String address) {
        minecraft.setCurrentServer(new ServerData(address, address));
        for (ClientPlayConnectionEvents.Join listener : ClientPlayConnectionEvents.JOIN.listeners()) {
            // The packet sender is null here, where Fabric API passes a PacketSender.
            listener.onPlayReady(minecraft.player.connection, null, minecraft);
        }
    }

    private void handle(String line) {
        try {
            if (line.startsWith("/")) command(line.substring(1));
            else if (line.startsWith("#")) hostLine(line.substring(1));
            else receiveChat(Component.literal(line.replace("\\n", "\n")));
        } catch (RuntimeException e) {
            System.out.println("[error] " + e);
        }
    }

    private void command(String command) {
        String root = command.split(" ", 2)[0];
        if (!dispatcher.hasCommand(root)) {
            minecraft.player.connection.sendCommand(command);
            return;
        }
        try {
            // The command source is a lambda whose only method returns the game, while Fabric
            // API's source also gives the player, the world and feedback methods.
            dispatcher.execute(command, () -> minecraft);
        } catch (CommandSyntaxException e) {
            System.out.println("[chat] " + e.getMessage());
        }
    }

    private void receiveChat(Component message) {
        for (ClientReceiveMessageEvents.AllowGame listener : ClientReceiveMessageEvents.ALLOW_GAME.listeners()) {
            // Overlay is always false, and the first listener that returns false keeps the message
            // from the remaining listeners, the GAME event and the chat box.
            if (!listener.allowReceiveGameMessage(message, false)) return;
        }
        for (ClientReceiveMessageEvents.Game listener : ClientReceiveMessageEvents.GAME.listeners()) {
            listener.onReceiveGameMessage(message, false);
        }
        minecraft.gui.hud.chat.addMessage(message, null, GuiMessageSource.SYSTEM_SERVER, null);
    }

    private void clickChat(String label) {
        List<Component> messages = minecraft.gui.hud.chat.getMessages();
        for (int i = messages.size() - 1; i >= 0; i--) {
            ClickEvent click = findClick(messages.get(i), label, null);
            if (click instanceof ClickEvent.RunCommand run) {
                // The clicked command is expected to start with a slash, which is stripped before
                // the same routing that typed commands take.
                command(run.command().substring(1));
                return;
            }
            if (click instanceof ClickEvent.OpenUrl url) {
                Util.getPlatform().openUri(url.uri());
                return;
            }
        }
        System.out.println("[error] no chat text to click showing " + label);
    }

    /** The click event of the text showing the label, inherited from the parents as the game does. */
    private static ClickEvent findClick(Component component, String label, ClickEvent inherited) {
        // The label has to sit in this component's own text, not split across siblings; for
        // example, a parent with a RunCommand event and a child reading [Accept] yields that
        // command for the label Accept.
        ClickEvent own = component.getStyle().getClickEvent() != null ? component.getStyle().getClickEvent() : inherited;
        if (own != null && component.getContent().text().contains(label)) return own;
        for (Component sibling : component.getSiblings()) {
            ClickEvent click = findClick(sibling, label, own);
            if (click != null) return click;
        }
        return null;
    }

    private static void appendStyled(StringBuilder out, Component component, Style parent) {
        Style style = component.getStyle().applyTo(parent);
        String text = component.getContent().text();
        if (!text.isEmpty()) out.append(style.getColor() != null ? "<" + style.getColor().serialize() + ">" : "").append(text);
        for (Component sibling : component.getSiblings()) appendStyled(out, sibling, style);
    }

    private void hostLine(String line) {
        String[] words = line.split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        Screen screen = minecraft.gui.screen();
        switch (words[0]) {
            case "widgets" -> {
                List<GuiEventListener> children = screen == null ? List.of() : screen.children();
                for (int i = 0; i < children.size(); i++) {
                    if (!(children.get(i) instanceof AbstractWidget widget)) continue;
                    GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
                    widget.extractRenderState(graphics, -1, -1, 0);
                    System.out.println("[widget] " + i + " at " + widget.getX() + "," + widget.getY() + " size "
                            + widget.getWidth() + "x" + widget.getHeight() + ": " + String.join(" | ", graphics.texts));
                }
            }
            case "click" -> {
                String[] xy = rest.split(" ");
                screen.mouseClicked(new MouseButtonEvent(Double.parseDouble(xy[0]), Double.parseDouble(xy[1]),
                        new MouseButtonEvent.MouseButtonInfo(xy.length > 2 && xy[2].equals("right") ? 1 : 0, 0)), false);
            }
            case "clickchat" -> clickChat(rest);
            case "type" -> {
                String[] target = rest.split(" ", 2);
                if (target.length == 2 && target[0].matches("\\d+")
                        && screen.children().get(Integer.parseInt(target[0])) instanceof TextWidget text) {
                    text.setValue(target[1]);
                } else {
                    rest.chars().forEach(c -> screen.charTyped((char) c));
                }
            }
            case "close" -> screen.onClose();
            case "modmenu" -> {
                for (String name : entrypoints("modmenu")) {
                    try {
                        minecraft.setScreenAndShow(((ModMenuApi) entrypoint(name)).getModConfigScreenFactory().create(screen));
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            case "styles" -> {
                List<Component> messages = minecraft.gui.hud.chat.getMessages();
                StringBuilder out = new StringBuilder();
                appendStyled(out, messages.get(messages.size() - 1), Style.EMPTY);
                System.out.println("[styles] " + out);
            }
            case "tab" -> {
                String[] parts = rest.split(" ", 2);
                PlayerInfo info = new PlayerInfo(new GameProfile(UUID.randomUUID(), parts[0]),
                        parts.length > 1 ? Component.literal(parts[1]) : null);
                System.out.println("[tab] " + new PlayerTabOverlay().getNameForDisplay(info).getString());
            }
            case "nametag" -> {
                AbstractClientPlayer other = new AbstractClientPlayer(new GameProfile(UUID.randomUUID(), rest),
                        Component.literal(rest), 0, 64, 0);
                System.out.println("[nametag] " + new EntityRenderer<AbstractClientPlayer>().getNameTag(other).getString());
            }
            case "tooltip" -> {
                ItemStack stack = new ItemStack(Items.byId("minecraft:paper"), 1, Component.literal("Item"),
                        List.of(Component.literal(rest)));
                stack.getTooltipLines(Item.TooltipContext.EMPTY, minecraft.player, TooltipFlag.NORMAL)
                        .forEach(l -> System.out.println("[tooltip] " + l.getString()));
            }
            case "join" -> join(rest.isBlank() ? "mc.hypixel.net" : rest.trim());
            case "disconnect" -> {
                for (ClientPlayConnectionEvents.Disconnect listener : ClientPlayConnectionEvents.DISCONNECT.listeners()) {
                    listener.onPlayDisconnect(minecraft.player.connection, minecraft);
                }
                minecraft.setCurrentServer(null);
            }
            default -> System.out.println("[error] unknown host line #" + words[0]);
        }
    }
}
