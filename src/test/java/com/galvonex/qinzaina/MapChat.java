package com.galvonex.qinzaina;

import android.content.Intent;

import com.galvonex.qinzaina.act.MainActivity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Shared steps of the map and chat tests: the stand-in with two watches, logging in, home. */
final class MapChat {
	static final Path STATE = Path.of("src/test/resources/mapchat-state.json");
	/**
	 * Both are fixed, as yyyyMMdd, when the class is first used.
	 */
	static final String TODAY = day(0), YESTERDAY = day(-1);

	/** The stand-in with mapchat-state.json, its tracks dated today and yesterday. */
	static void start() throws Exception {
		Backend.start(Backend.EXAMPLE);
		load("");
	}

	/** Loads the state again, keeping the session token of the user logged in (a live session). */
	static void load(String token, String... replace) throws Exception {
		String json = Files.readString(STATE, StandardCharsets.UTF_8);
		// Find and replace pairs, applied in order before the dates and token are filled in; an
		// odd count throws.
		for (int i = 0; i < replace.length; i += 2) {
			json = json.replace(replace[i], replace[i + 1]);
		}
		json = json.replace("@TODAY@", TODAY)
				.replace("@YESTERDAY@", YESTERDAY).replace("\"id\": \"u1\",", "\"id\": \"u1\", \"token\": \"" + token + "\",");
		Backend.load(json, STATE.toAbsolutePath().getParent());
	}

	static String day(int offset) {
		// 86400000 ms is one day; the long literal keeps offset times it from overflowing int.
		return new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() + offset * 86400000L));
	}

	/** Home as the launcher reaches it once the devices are loaded. */
	static MainActivity home() {
		MainActivity home = Host.launch(MainActivity.class, new Intent());
		Host.pass(java.time.Duration.ofMillis(300));
		return home;
	}
}
