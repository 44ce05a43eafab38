package dev.velvovio.music;

import dev.velvovio.music.client.audio.VelvovioPlayer;
import dev.velvovio.music.client.config.VelvovioConfig;
import dev.velvovio.music.client.config.VelvovioConfigManager;
import dev.velvovio.music.client.model.PlaylistInfo;
import dev.velvovio.music.client.model.TrackInfo;
import dev.velvovio.music.client.screen.VelvovioScreen;
import dev.velvovio.music.client.service.VelvovioBackend;
import dev.velvovio.music.client.util.DebugLog;

import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;

import org.lwjgl.glfw.GLFW;

/**
 * Client entry point. The static fields stay null until onInitializeClient has run, so the getters
 * return null before then.
 */
@Environment(EnvType.CLIENT)
public class VelvoVioClient implements ClientModInitializer {
	private static VelvovioBackend backend;
	private static VelvovioPlayer player;
	private static class_304 openKeybind;
	private static ScreenState lastScreenState;

	public static VelvovioBackend getBackend() {
		return backend;
	}

	public static VelvovioPlayer getPlayer() {
		return player;
	}

	/**
	 * Holds a single ScreenState; each save replaces the previous one, and no copy is taken.
	 */
	public static void saveScreenState(ScreenState state) {
		lastScreenState = state;
	}

	public static ScreenState getScreenState() {
		return lastScreenState;
	}

	/**
	 * Does nothing for a null client. If field_1755 is already a VelvovioScreen, no second one is
	 * created, so repeated presses while it is open have no effect. Otherwise the current
	 * field_1755 is handed to the new screen as its parent.
	 */
	public static void openVelvovioScreen(class_310 client) {
		if (client == null) {
			return;
		}
		if (client.field_1755 instanceof VelvovioScreen) {
			return;
		}
		client.method_1507(new VelvovioScreen(client.field_1755));
	}

	@Override
	public void onInitializeClient() {
		DebugLog.init();
		DebugLog.info("Client init start");
		VelvovioConfig config = VelvovioConfigManager.get();
		DebugLog.info("Config loaded: volume=" + config.volume + " lastService=" + config.lastService);
		// Order matters: the backend is built from the player's manager, so the player must exist
		// first. The resolver is set afterwards because the backend did not exist when the player
		// was constructed.
		player = new VelvovioPlayer(config);
		backend = new VelvovioBackend(player.getPlayerManager());
		player.setResolver(backend);
		// Registers the open binding with a default of GLFW_KEY_P under the Velvovio category.
		openKeybind = KeyBindingHelper.registerKeyBinding(new class_304(
				"key.velvovio.open",
				class_3675.class_307.field_1668,
				GLFW.GLFW_KEY_P,
				"key.categories.velvovio"
		));

		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			// Loops until method_1436 returns false. Extra iterations are harmless because
			// openVelvovioScreen returns early once the screen is showing.
			while (openKeybind.method_1436()) {
				openVelvovioScreen(client);
			}
		});
		DebugLog.info("Client init complete");
	}

	@Environment(EnvType.CLIENT)
	public static class ScreenState {
		public String query = "";
		public boolean showPlaylists = false;
		public boolean showingPlaylistTracks = false;
		public String statusMessage = "";
		public int searchOffset = 0;
		public int searchLimit = 50;
		public boolean searchHasMore = false;
		public boolean searchForPlaylists = false;
		public double trackScroll = 0.0;
		public double playlistScroll = 0.0;
		public PlaylistInfo currentPlaylist = null;
		public List<TrackInfo> trackResults = List.of();
		public List<PlaylistInfo> playlistResults = List.of();
		public List<TrackInfo> playlistTracks = List.of();
	}
}
