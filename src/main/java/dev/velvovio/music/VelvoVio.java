/*
 * Fabric entry point: defines the mod id and a shared logger named by it, and logs one line on
 * initialization.
 */
package dev.velvovio.music;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VelvoVio implements ModInitializer {
	public static final String MOD_ID = "velvovio";
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	@Override
	public void onInitialize() {
		LOGGER.info("Velvovio mod loaded.");
	}
}
