package com.fenrivex.mochi;

import com.fenrivex.mochi.brain.ClaudeBrain;
import com.fenrivex.mochi.brain.GameEvents;
import com.fenrivex.mochi.command.MochiCommands;
import com.fenrivex.mochi.config.MochiConfig;
import com.fenrivex.mochi.net.MochiNetworking;
import com.fenrivex.mochi.registry.MochiRegistry;
import com.fenrivex.mochi.story.StoryDirector;
import com.fenrivex.mochi.voice.MochiVoicePlugin;

import net.fabricmc.api.ModInitializer;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mochi mod entry point: loads the config, then wires up registries,
 * networking, commands, the story director, the brain, game-event reactions
 * and voice.
 */
public class Mochi implements ModInitializer {

	public static final String MOD_ID = "mochi";
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	/**
	 * Namespaces a path under MOD_ID, so id("x") yields the identifier mochi:x.
	 */
	public static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath(MOD_ID, path);
	}

	@Override
	public void onInitialize() {
		// Runs before every init below, so anything they read from the config is already loaded.
		MochiConfig.load();

		MochiRegistry.init();
		MochiNetworking.init();
		MochiCommands.init();
		StoryDirector.init();
		ClaudeBrain.install();
		GameEvents.init();         // death / mining / danger reactions
		MochiVoicePlugin.init();

		LOGGER.info("Mochi is in the box.");
	}
}
