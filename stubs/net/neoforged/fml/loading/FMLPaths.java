// Stand-in for NeoForge's FMLPaths: folders under the game directory, which is the working
// directory, as in the game.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR("config");

    private final String relative;

    FMLPaths(String relative) { this.relative = relative; }

    public Path get() { return Path.of(relative).toAbsolutePath(); }
}
