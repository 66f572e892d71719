// Stand-in for the Minecraft client: the operating system, here only for opening links, printed as
// "[link] url".
package net.minecraft.util;

import java.net.URI;

public class Util {
    private static final OS PLATFORM = new OS();

    public static OS getPlatform() { return PLATFORM; }

    public static class OS {
        public void openUri(URI uri) {
            System.out.println("[link] " + uri);
        }
    }
}
