/*
 * These tests cover the app update path. Home asks the backend for the version, the example state
 * advertises 1.1, and a RemindDialog offers it. Confirming starts UpgradeActivity with the
 * optional flag and the download address in its intent. UpgradeActivity downloads into the app's
 * files directory, enables its setup button at 100%, and checks the file before any installer is
 * started. state() edits the example JSON to vary the flag or the version. chunked() and
 * download() start UpgradeActivity directly against other servers.
 */
package com.galvonex.qinzaina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galvonex.qinzaina.act.MainActivity;
import com.galvonex.qinzaina.act.UpgradeActivity;
import com.galvonex.qinzaina.dialog.RemindDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** App update (issue 12): home checks the version, offers it, downloads it and hands it to the installer. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

	@Before
	public void setUp() throws Exception {
		// Each test starts from the unedited example; state() may then replace it.
		Backend.start(Backend.EXAMPLE);
		// the phone has 100 MB free in its internal storage
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 25600, 25600, 25600);
	}

	/**
	 * Asserting that the snippet is present makes a change to the example file fail here, instead
	 * of silently loading an unchanged state.
	 */
	static void state(String from, String to) throws Exception {
		String json = Files.readString(Backend.EXAMPLE, StandardCharsets.UTF_8);
		assertTrue(json.contains(from));
		Backend.load(json.replace(from, to), Backend.EXAMPLE.toAbsolutePath().getParent());
	}

	/** Opens home and waits for the update offer. */
	static Dialog offer(MainActivity home) {
		// The offer appears only after home's version request is answered, so the test waits for
		// it.
		assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof RemindDialog));
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals("检测到新版本", ((TextView) d.findViewById(R.id.remind_title)).getText().toString());
		assertEquals("修复了若干问题", ((TextView) d.findViewById(R.id.remind_msg_text)).getText().toString());
		return d;
	}

	/**
	 * optional is the IsOptional string ("0" or "1") that the offer passes on. The address must
	 * point at the backend's served 1.1 file.
	 */
	static UpgradeActivity accept(MainActivity home, Dialog offer, String optional) {
		offer.findViewById(R.id.btn_confirm).performClick();
		UpgradeActivity up = (UpgradeActivity) Host.next(home);
		assertEquals(optional, up.getIntent().getStringExtra("IsOptional"));
		assertEquals("http://127.0.0.1:" + Backend.PORT + "/files/app-1.1.apk", up.getIntent().getStringExtra("AppNewVersionAddress"));
		return up;
	}

	@Test
	public void newerVersionIsDownloadedAndAnUnsignedFileIsRefused() throws Exception {
		MainActivity home = Host.launch(MainActivity.class, new Intent());
		// "0" is expected because the example state holds isoptional "0"; the test at 380 flips
		// it.
		UpgradeActivity up = accept(home, offer(home), "0");
		// The setup button is enabled only once the download has finished.
		assertTrue(Host.waitFor(() -> up.findViewById(R.id.setupBtn).isEnabled()));
		assertEquals("已完成：100%", ((TextView) up.findViewById(R.id.upgrade_sd)).getText().toString());
		ProgressBar bar = up.findViewById(R.id.upgrade_pb);
		assertFalse(bar.isIndeterminate());
		assertEquals(100, bar.getProgress());
		File apk = new File(up.getFilesDir(), up.getString(R.string.app_name) + ".apk");
		// The saved file must match byte for byte what the backend serves at that path, compared
		// here as UTF-8 text.
		assertEquals(Backend.get("/files/app-1.1.apk"), Files.readString(apk.toPath(), StandardCharsets.UTF_8));

		up.findViewById(R.id.setupBtn).performClick();
		// the stand-in's file carries no signature of this app: deleted, not handed to the installer
		assertNull(shadowOf(up).getNextStartedActivity());
		assertFalse(apk.exists());
	}

	@Test
	public void laterOnAnOptionalUpdateGoesOnAndIsNotAskedAgain() throws Exception {
		// The activity is built through a controller rather than Host.launch, so its lifecycle can
		// be driven at 372.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
		MainActivity home = c.get();
		Dialog d = offer(home);
		d.findViewById(R.id.btn_cancel).performClick();
		assertFalse(d.isShowing());
		assertFalse(home.isFinishing());
		// Switching tabs and a full stop/restart are the moments that could re-run the version
		// check.
		home.findViewById(R.id.radio_more).performClick();
		home.findViewById(R.id.radio_home).performClick();
		c.pause().stop().restart().start().resume();
		OldScreensTest.settle();
		// getShownDialogs counts every dialog shown in this test, and 1 is the first offer itself,
		// so none was asked again.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void cancellingAMandatoryDownloadExitsTheApp() throws Exception {
		// Making isoptional "1" makes the update mandatory.
		state("\"isoptional\": \"0\"", "\"isoptional\": \"1\"");
		MainActivity home = Host.launch(MainActivity.class, new Intent());
		UpgradeActivity up = accept(home, offer(home), "1");
		// Back asks for confirmation first. Confirming finishes both screens and kills the
		// process.
		up.findViewById(R.id.btn_update_back).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals("您确定要取消更新吗？", ((TextView) ask.findViewById(R.id.remind_msg_text)).getText().toString());
		ask.findViewById(R.id.btn_confirm).performClick();
		assertTrue(home.isFinishing());
		assertTrue(up.isFinishing());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	/** A server that sends the body chunked, with no length, as servers and proxies may. */
	static HttpServer chunked(byte[] body) throws Exception {
		// Port 0 lets the system pick a free port, which is read back through
		// getAddress().getPort().
		HttpServer srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		srv.createContext("/", ex -> {
			// A length of 0 makes HttpServer send the body chunked, with no Content-Length header.
			ex.sendResponseHeaders(200, 0);
			try (OutputStream o = ex.getResponseBody()) {
				o.write(body);
			}
		});
		srv.start();
		return srv;
	}

	static Intent download(String url) {
		return new Intent().putExtra("IsOptional", "0").putExtra("AppNewVersionAddress", url);
	}

	@Test
	public void aDownloadOfUnknownLengthIsFinished() throws Exception {
		// 30000 zero bytes; only the saved file's length is checked, at 415.
		HttpServer srv = chunked(new byte[30000]);
		UpgradeActivity up = Host.launch(UpgradeActivity.class, download("http://127.0.0.1:" + srv.getAddress().getPort() + "/app.apk"));
		assertTrue(Host.waitFor(() -> up.findViewById(R.id.setupBtn).isEnabled()));
		// Even with no known total, the finished download reads 100%.
		assertEquals("已完成：100%", ((TextView) up.findViewById(R.id.upgrade_sd)).getText().toString());
		assertEquals(30000, new File(up.getFilesDir(), up.getString(R.string.app_name) + ".apk").length());
		srv.stop(0);
	}

	@Test
	public void aFailedDownloadOffersARetryAndNoNetworkIsSaid() throws Exception {
		// The connection to port 1 on loopback is expected to fail, as the retry dialog below
		// confirms.
		UpgradeActivity up = Host.launch(UpgradeActivity.class, download("http://127.0.0.1:1/app.apk"));
		assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
		Dialog failed = ShadowDialog.getLatestDialog();
		assertEquals("软件下载失败，是否重试?", ((TextView) failed.findViewById(R.id.remind_msg_text)).getText().toString());
		// Confirming retries, the retry fails again, and the same dialog shows again; setup stays
		// disabled throughout.
		failed.findViewById(R.id.btn_confirm).performClick();
		assertTrue(Host.waitFor(failed::isShowing));
		assertFalse(up.findViewById(R.id.setupBtn).isEnabled());

		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		UpgradeActivity off = Host.launch(UpgradeActivity.class, download("http://127.0.0.1:" + Backend.PORT + "/files/app-1.1.apk"));
		// The wait excludes the earlier failure dialog so that it matches only the dialog this
		// second screen shows.
		assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() != failed && ShadowDialog.getLatestDialog().isShowing()));
		assertEquals(off.getString(R.string.warning_no_network),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.remind_msg_text)).getText().toString());
	}

	@Test
	public void sameVersionOffersNothing() throws Exception {
		// Once the advertised version is lowered to 1.0, home must show no dialog and start no
		// screen.
		state("\"version\": \"1.1\"", "\"version\": \"1.0\"");
		Activity home = Host.launch(MainActivity.class, new Intent());
		// An absent dialog cannot be waited for, so pending work is let run before checking.
		OldScreensTest.settle();
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(shadowOf(home).getNextStartedActivity());
	}
}
