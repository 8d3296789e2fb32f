package com.fenrivex.mochi;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import standin.Host;

/** Boots the mod on the stand-in host as the start does, with a config written first. */
public final class Boot {
    private Boot() {}

    /** Writes mochi.json (current version, no waiting for the courier) with the given extra fields, then boots. */
    public static void start(String extraConfig) throws Exception {
        Path dir = Files.createTempDirectory("mochi");
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/mochi.json"),
                "{\"configVersion\": 5, \"courierDelaySeconds\": 0" + extraConfig + "}");
        Host.boot(dir);
    }

    /** Runs the server in real time until the condition holds; false when the seconds run out first. */
    public static boolean until(BooleanSupplier done, double seconds) throws Exception {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            Host.run(0.05);
        }
        return true;
    }

    public static boolean logged(String text) {
        return Host.log().stream().anyMatch(l -> l.contains(text));
    }
}
