// Host example (stand-in for the game with its loader): reads the mod's fabric.mod.json, applies its
// mixins with the real Mixin library, then starts the game part (net.minecraft.client.main.Main)
// in a class loader that defines the game and the mod through the Mixin transformer. With
// --data FILE it first starts the stand-in web services on that data.
package host;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

public final class Launcher {
    private Launcher() {}

    public static void main(String[] args) throws Exception {
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--data")) WebServices.start(java.nio.file.Path.of(args[i + 1]));
        }
        JsonObject mod;
        try (InputStreamReader reader = new InputStreamReader(
                Launcher.class.getClassLoader().getResourceAsStream("fabric.mod.json"), StandardCharsets.UTF_8)) {
            mod = JsonParser.parseReader(reader).getAsJsonObject();
        }

        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        // Each entry must be a plain string here; Fabric also accepts an object with config and
        // environment, which getAsString rejects.
        mod.getAsJsonArray("mixins").forEach(config -> Mixins.addConfiguration(config.getAsString()));
        HostMixinService.phaseConsumer.accept(MixinEnvironment.Phase.DEFAULT);
        HostClassLoader game = new HostClassLoader(Launcher.class.getClassLoader(),
                HostMixinService.transformerFactory.createTransformer());

        Thread.currentThread().setContextClassLoader(game);
        Class.forName("net.minecraft.client.main.Main", true, game)
                .getMethod("main", String[].class)
                .invoke(null, (Object) args);
    }
}
