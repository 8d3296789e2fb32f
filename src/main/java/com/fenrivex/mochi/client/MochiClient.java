/*
 * Wires the mod's client side. It registers renderers for two entities and two HUD layers, and
 * routes four server payloads to the scare overlay, the speech box, the music director and the
 * virus screen. It also advances the scare overlay, the speech box and the music director once at
 * the end of every client tick. The overlays keep their state in static fields, so the receivers
 * only set state and the tick and draw callbacks act on it later.
 */
package com.fenrivex.mochi.client;

import com.fenrivex.mochi.Mochi;
import com.fenrivex.mochi.client.fx.DialogueOverlay;
import com.fenrivex.mochi.client.fx.MusicDirector;
import com.fenrivex.mochi.client.fx.ScareOverlay;
import com.fenrivex.mochi.client.fx.VirusScreen;
import com.fenrivex.mochi.client.render.MochiRenderer;
import com.fenrivex.mochi.client.render.PeteRenderer;
import com.fenrivex.mochi.net.MochiNetworking;
import com.fenrivex.mochi.registry.MochiRegistry;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;

public class MochiClient implements ClientModInitializer {
	@Override
	public void onInitializeClient() {
		EntityRendererRegistry.register(MochiRegistry.MOCHI, MochiRenderer::new);
		EntityRendererRegistry.register(MochiRegistry.PARCEL_PETE, PeteRenderer::new);

		HudElementRegistry.addLast(Mochi.id("dialogue"), DialogueOverlay::draw);
		// The scare layer is added after the dialogue layer, so it comes later in the HUD order;
		// DialogueOverlay.draw also skips itself while a scare is active.
		HudElementRegistry.addLast(Mochi.id("jumpscare"), ScareOverlay::draw);

		// Each receiver unpacks its payload's record fields and hands them straight to a static
		// entry point; none of them keeps any state of its own.
		ClientPlayNetworking.registerGlobalReceiver(MochiNetworking.JumpscarePayload.TYPE,
				(payload, context) -> ScareOverlay.trigger(payload.kind(), payload.durationTicks(), payload.volume()));
		ClientPlayNetworking.registerGlobalReceiver(MochiNetworking.MochiSayPayload.TYPE,
				(payload, context) -> DialogueOverlay.show(payload.text(), payload.expression(), payload.whisper()));

		ClientPlayNetworking.registerGlobalReceiver(MochiNetworking.MusicPhasePayload.TYPE,
				(payload, context) -> MusicDirector.setPhase(payload.phase()));
		ClientPlayNetworking.registerGlobalReceiver(MochiNetworking.VirusEpiloguePayload.TYPE,
				(payload, context) -> VirusScreen.open(payload.finn(), payload.andrew()));

		// Tick order matters only loosely: the scare state is updated before the dialogue draws,
		// and the dialogue draw checks ScareOverlay.active().
		ClientTickEvents.END_CLIENT_TICK.register(mc -> {
			ScareOverlay.tick();
			DialogueOverlay.tick();
			MusicDirector.tick(mc);
		});

		Mochi.LOGGER.info("Mochi client ready");
	}
}
