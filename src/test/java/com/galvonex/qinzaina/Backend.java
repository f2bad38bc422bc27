package com.galvonex.qinzaina;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.BiConsumer;

/** Runs the backend stand-in (stubs/server/StandInServer.java) in this JVM on base_url's port, and loads a state into it. */
public final class Backend {
	/** The port of base_url (src/main/res/values/strings.xml). */
	public static final int PORT = Integer.parseInt(org.robolectric.RuntimeEnvironment.getApplication()
			.getString(R.string.base_url).replaceAll(".*:(\\d+).*", "$1"));
	public static final Path EXAMPLE = Path.of("stubs/server/state-example.json");
	private static Class<?> server;

	/**
	 * Where the running stand-in's loader is kept for the whole JVM: each Robolectric sandbox (one per
	 * configuration, e.g. GraphicsMode) has its own copy of this class, but they share the system properties.
	 */
	private static final String LOADER = "standin.loader";

	/** Starts the stand-in once, then (re)loads the given state file: every test begins from a known state. */
	public static synchronized void start(Path state) throws Exception {
		if (System.getProperties().get(LOADER) == null) {
			server = Class.forName("StandInServer");
			// The first start loads the state file through main's arguments, so no separate load
			// follows.
			server.getMethod("main", String[].class).invoke(null, (Object) new String[] { String.valueOf(PORT), state.toString() });
			// The loader captures this sandbox's server class. Later loads from any sandbox
			// therefore reach the instance that is listening on the port.
			System.getProperties().put(LOADER, (BiConsumer<String, Path>) (json, dir) -> {
				try {
					loadHere(json, dir);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			return;
		}
		// The state file's folder is passed as stateDir along with its text.
		load(Files.readString(state, StandardCharsets.UTF_8), state.toAbsolutePath().getParent());
	}

	@SuppressWarnings("unchecked")
	public static void load(String json, Path dir) throws Exception {
		((BiConsumer<String, Path>) System.getProperties().get(LOADER)).accept(json, dir);
	}

	private static synchronized void loadHere(String json, Path dir) throws Exception {
		Class<?> jsonClass = Class.forName("StandInServer$Json");
		Method parse = jsonClass.getDeclaredMethod("parse", String.class);
		parse.setAccessible(true);
		set("S", parse.invoke(null, json));
		set("stateDir", dir);
		((Map<?, ?>) getField("BLOBS")).clear();
	}

	/** The server's whole state, as it answers /standin/state. */
	public static String state() throws Exception {
		return get("/standin/state");
	}

	/** A GET on the stand-in, e.g. "/standin/sms". */
	public static String get(String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + path).openConnection();
		// There is no status check: HttpURLConnection.getInputStream throws on an error status, so
		// a failing GET surfaces as an IOException.
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static Object getField(String name) throws Exception {
		Field f = server.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	private static void set(String name, Object value) throws Exception {
		Field f = server.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}
}
