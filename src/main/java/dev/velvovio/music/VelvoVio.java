package dev.velvovio.music;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VelvoVio implements ModInitializer {
	public static final String MOD_ID = "velvovio";
	/**
	 * The logger is named with the same literal as MOD_ID.
	 */
	public static final Logger LOGGER = LoggerFactory.getLogger("velvovio");

	@Override
	public void onInitialize() {
		LOGGER.info("Velvovio mod loaded.");
	}
}
