/*
 * Robolectric tests of older screens and views. They check that each older screen is declared and
 * opens with the extras its callers pass, and they exercise the jobs these screens still do:
 * clearing and deleting messages, unsubscribing an order, adding a contact, the push-message
 * switch, logging out and in, downloading an upgrade, checking for updates, the gesture lock, bind
 * polling, the tabbed home, and the watch-task store. Before each test, setUp starts the Backend
 * on the example state. login signs in through the real login screen; to builds intents from key
 * and value pairs; settle gives both background threads and the main looper about a second to run.
 */
package com.galvonex.qinzaina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps2d.MapView;

import com.galvonex.device.BindDeviceActivity;
import com.galvonex.qinzaina.act.AboutUsActivity;
import com.galvonex.qinzaina.act.ContactActivity;
import com.galvonex.qinzaina.act.ContactAddActivity;
import com.galvonex.qinzaina.act.HistoryActivity;
import com.galvonex.qinzaina.act.MessagesActivity;
import com.galvonex.qinzaina.act.MineActivity;
import com.galvonex.qinzaina.act.OrderListActivity;
import com.galvonex.qinzaina.act.SetMessageActivity;
import com.galvonex.qinzaina.act.SettingActivity;
import com.galvonex.qinzaina.act.login.LoginActivity;
import com.galvonex.qinzaina.config.SharedConfig;
import com.galvonex.qinzaina.dialog.NameAndPhoneEditDialog;
import com.galvonex.qinzaina.sql.DeviceTaskDBHelper;
import com.galvonex.qinzaina.tools.DateUtil;
import com.galvonex.qinzaina.tools.DeviceTaskUtil;
import com.galvonex.qinzaina.tools.LoginUtils;
import com.galvonex.qinzaina.update.UpdateUtil;
import com.galvonex.qinzaina.update.UpgradeActivity;
import com.galvonex.qinzaina.view.GifPicView;
import com.galvonex.qinzaina.view.GuidePicView;
import com.galvonex.qinzaina.view.LoadingImage;
import com.galvonex.qinzaina.view.RoundBGLayout;
import com.galvonex.qinzaina.view.TopView;
import com.tencent.android.tpush.XGPushManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The screens of older versions (issues 13, 18): declared, each opens with the extras its callers pass,
 * and the jobs of theirs the program has not: message box, orders, contacts, push settings.
 */
@RunWith(RobolectricTestRunner.class)
public class OldScreensTest {

	@Before
	public void setUp() throws Exception {
		Backend.start(Backend.EXAMPLE);
	}

	/** Logs in as u1 through the program's login screen, as a user does. */
	static void login() {
		// The user types a phone number and password as on a device, and login waits until the
		// screen closes itself.
		LoginActivity a = Host.launch(LoginActivity.class, new Intent());
		((EditText) a.findViewById(R.id.name_txt)).setText("13900000001");
		((EditText) a.findViewById(R.id.pass_txt)).setText("123456");
		a.findViewById(R.id.BtnLogin).performClick();
		assertTrue(Host.waitFor(a::isFinishing));
		// LoginUtils must report the session, which the old settings screen relies on as well.
		assertTrue(LoginUtils.isLogin(a));
	}

	static Intent to(String cls, Object... extras) {
		// ComponentName(Context, String) takes the package from the application. Classes outside
		// this package, such as com.galvonex.device ones, are still looked up under the app's own
		// package.
		Intent i = new Intent().setComponent(new ComponentName(RuntimeEnvironment.getApplication(), cls));
		// Extras come in pairs: a key at an even index, then its value. An odd count throws
		// ArrayIndexOutOfBoundsException. A value that is not a Boolean, Integer or Intent is cast
		// to String, so any other type throws ClassCastException. For example, "QR_TEXT", 12345
		// becomes an int extra.
		for (int k = 0; k < extras.length; k += 2) {
			Object v = extras[k + 1];
			if (v instanceof Boolean) i.putExtra((String) extras[k], (Boolean) v);
			else if (v instanceof Integer) i.putExtra((String) extras[k], (Integer) v);
			else if (v instanceof Intent) i.putExtra((String) extras[k], (Intent) v);
			else i.putExtra((String) extras[k], (String) v);
		}
		return i;
	}

	/** Lets background tasks answer and the main looper run for a second. */
	static void settle() throws InterruptedException {
		// Ten rounds of 100 ms of looper time, each followed by 100 ms of real sleep. Posted tasks
		// and real threads both get about one second to run.
		for (int k = 0; k < 10; k++) {
			Host.pass(java.time.Duration.ofMillis(100));
			Thread.sleep(100);
		}
	}

	@Test
	public void eachOldScreenOpens() throws Exception {
		login();
		String p = "com.galvonex.qinzaina.";
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hi");
		// The upgrade address and the pay address point at the Backend's port, so these screens
		// never reach an outside host.
		Intent[] screens = {
				to("com.galvonex.login.act.LoginActivity", "PACKAGE_NAME", "com.galvonex.qinzaina", "CLASS_NAME", p + "MainActivity"),
				to("com.galvonex.login.act.PasswordEditActivity"),
				to("com.galvonex.login.act.ResetPasswordActivity"),
				to("com.galvonex.device.LoadingActivity"),
				to("com.galvonex.device.BindCodeActivity"),
				to("com.galvonex.device.BindDeviceActivity", "DEVICE_CODE", "QR-D3"),
				to("com.galvonex.gesturelock.LockActivity"),
				to("com.galvonex.gesturelock.LockSetupActivity"),
				to(p + "update.UpgradeActivity", "IsOptional", "0", "AppNewVersionAddress", "http://127.0.0.1:" + Backend.PORT + "/files/app-1.1.apk"),
				to(p + "MainActivity"),
				to(p + "MainTabber"),
				to(p + "TestMainActivity"),
				to("com.galvonex.zxing.CreatQrActivity", "QR_TEXT", 12345),
				to(p + "act.MineActivity"),
				to(p + "act.SettingActivity"),
				to(p + "act.SetPasswordActivity"),
				to(p + "act.SetMessageActivity"),
				to(p + "act.AboutUsActivity"),
				to(p + "act.ClockActivity"),
				to(p + "act.ClockDetailActivity"),
				to(p + "act.FamilyNumActivity"),
				to(p + "act.LocationModeActivity"),
				to(p + "act.ListenActivity"),
				to(p + "act.MessagesActivity"),
				to(p + "act.OrderListActivity"),
				to(p + "act.PayDetailActivity", "PAY_TYPE", 0),
				to(p + "act.AliWebPayActivity", "PAY_URL", "http://127.0.0.1:" + Backend.PORT + "/pay/none"),
				to(p + "act.SafeAreaAddActivity_bk"),
				to(p + "act.GuideActivity"),
				to(p + "act.BindManualActivity"),
				to(p + "act.ContactActivity"),
				to(p + "act.ContactAddActivity", "SETTING_GUARD", true, "SETTING_NODISTURB", true),
				to(p + "act.RoleChooserActivity", "ROLE_INDEX", 1, "ROLE_NAME", "妈妈"),
				to(p + "act.DeviceInfoActivity"),
				to(p + "act.DeviceQrActivity"),
				to(p + "act.DeviceSettingActivity"),
				to(p + "act.DeviceUpgradeActivity"),
				to(p + "act.ShareChooserActivity", Intent.EXTRA_INTENT, send, Intent.EXTRA_TITLE, "分享"),
				to(p + "act.setting.AlarmClockActivity"),
				to(p + "act.setting.FriendActivity"),
				to(p + "act.setting.WeekDayChooserActivity", "selected_days", "1,3,5", "can_selected_null", false),
		};
		List<String> failed = new ArrayList<>();
		// Every screen is tried even after a failure, so one run reports every screen that cannot
		// open, not only the first.
		for (Intent i : screens) {
			String cls = i.getComponent().getClassName();
			try {
				// getActivityInfo throws NameNotFoundException for a class that the manifest does
				// not declare.
				RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(i.getComponent(), 0);
				@SuppressWarnings("unchecked")
				ActivityController<Activity> c = Robolectric.buildActivity((Class<Activity>) Class.forName(cls), i).setup();
				settle();
				// Each screen is taken through pause, stop and destroy, so its teardown code runs
				// too, and any throw there counts as a failure.
				c.pause().stop().destroy();
			} catch (Throwable t) {
				failed.add(cls);
				// The printed cause shows why the screen failed, while the assertion below lists
				// only class names.
				System.out.println("== cannot open " + cls + ": " + t);
			}
		}
		Activity any = Host.launch(AboutUsActivity.class, new Intent());
		// The dialog builder is checked separately, on any open screen, because the dialog is not
		// a screen of its own.
		assertTrue(new NameAndPhoneEditDialog.Builder(any).setTitle("添加").setName("爷爷").setPhone("13900000003").show().isShowing());
		// An empty list means that every screen was declared and opened and closed without
		// throwing.
		assertEquals(List.of(), failed);
	}

	@Test
	public void messageBoxClearsMyMessages() throws Exception {
		login();
		Activity box = Host.launch(MessagesActivity.class, new Intent());
		assertTrue(Host.waitFor(() -> Host.texts(box).contains("我到学校了")));
		box.findViewById(R.id.btn_clear).performClick();
		// The first dialog asks for confirmation before the clear.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
		// The confirmation dialog may still be the latest for a moment. The wait passes only once
		// the newer result dialog shows "清空成功".
		assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.remind_msg_text) != null
				&& "清空成功".equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.remind_msg_text)).getText().toString())));
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
		assertTrue(box.isFinishing());
		// The Backend records which user cleared the messages.
		assertTrue(Backend.state().contains("\"clearedBy\":[\"u1\"]"));
		Activity again = Host.launch(MessagesActivity.class, new Intent());
		// Opened again, the box has nothing to show, so its empty-state view is visible.
		assertTrue(Host.waitFor(() -> again.findViewById(R.id.ViewNull).getVisibility() == View.VISIBLE));
	}

	/** The order screen of u1 with one active phone bill package, once its list has loaded. */
	static Activity orders() throws Exception {
		// The example's empty orders array is replaced with one order for u1 with payStatus "2".
		// This only works while the file contains exactly "\"orders\": []".
		String json = Files.readString(Backend.EXAMPLE, StandardCharsets.UTF_8).replace("\"orders\": []",
				"\"orders\": [{\"id\": \"o1\", \"userId\": \"u1\", \"phone\": \"13800000001\", \"productid\": \"324925\", \"pkgCode\": \"GPS-M\","
						+ " \"pkgName\": \"定位包月\", \"payType\": \"1\", \"payStatus\": \"2\", \"quantity\": \"3\", \"price\": \"5.00\","
						+ " \"amt\": \"15.00\", \"startDate\": \"2015-05-01\", \"endDate\": \"2015-08-01\", \"createTime\": \"2015-05-01 10:00:00\"}]");
		Backend.load(json, Backend.EXAMPLE.toAbsolutePath().getParent());
		login();
		Activity orders = Host.launch(OrderListActivity.class, new Intent());
		ListView list = (ListView) orders.findViewById(R.id.order_list);
		// The list fills once the Backend answers. A count of 1 shows that the added order was
		// read.
		assertTrue(Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1));
		return orders;
	}

	@Test
	public void orderListUnsubscribesThePhoneBillPackage() throws Exception {
		Activity orders = orders();
		ListView list = (ListView) orders.findViewById(R.id.order_list);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("定位包月", ((TextView) row.findViewById(R.id.name)).getText().toString());
		// The order row's cancel button asks for confirmation before it unsubscribes.
		row.findViewById(R.id.cancel).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
		assertTrue(Host.waitFor(() -> {
			try {
				// Backend.state may throw while the Backend is busy. Inside the wait, that counts
				// as not done yet.
				return Backend.state().contains("\"payStatus\":\"3\"");
			} catch (Exception e) {
				return false;
			}
		}));
		// the list reloads: the next test must not see this screen's late answer
		assertTrue(Host.waitFor(() -> "已退订".equals(((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.cancel)).getText().toString())));
	}

	@Test
	public void orderListLeftWhileUnsubscribingLoadsNoMore() throws Exception {
		Activity orders = orders();
		ListView list = (ListView) orders.findViewById(R.id.order_list);
		list.getAdapter().getView(0, null, list).findViewById(R.id.cancel).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
		// After the confirmation, the latest dialog is the progress dialog shown while the
		// unsubscribe runs.
		Dialog unsubscribing = ShadowDialog.getLatestDialog();
		unsubscribing.onBackPressed(); // closes the screen
		assertTrue(Host.waitFor(() -> {
			try {
				return Backend.state().contains("\"payStatus\":\"3\"");
			} catch (Exception e) {
				return false;
			}
		}));
		// Settling gives the late answer time to arrive at the closed screen.
		settle();
		assertTrue(orders.isFinishing());
		// The same latest dialog shows that no new dialog opened after the screen closed.
		assertSame(unsubscribing, ShadowDialog.getLatestDialog());
	}

	@Test
	public void messageBoxDeletesLeaveNoDialogShowing() throws Exception {
		login();
		ActivityController<MessagesActivity> c = Robolectric.buildActivity(MessagesActivity.class, new Intent()).setup();
		MessagesActivity box = c.get();
		assertTrue(Host.waitFor(() -> Host.texts(box).contains("我到学校了")));
		// Two deletes are started one right after the other, so their answers and reloads overlap.
		box.onDelete(0);
		box.onDelete(1);
		Thread.sleep(1000); // both answer before the first reload has ended
		settle();
		assertFalse(Host.texts(box).contains("我到学校了"));
		// Each dialog shown during the overlapping deletes must be closed at the end.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			assertFalse(d.isShowing());
		}
		// leaving while a delete runs
		box.onDelete(0);
		// This dialog belongs to the delete that is still running when the screen is destroyed.
		Dialog deleting = ShadowDialog.getLatestDialog();
		c.pause().stop().destroy();
		settle();
		// No newer dialog appears after the screen is destroyed, and the running delete's own
		// dialog is closed.
		assertSame(deleting, ShadowDialog.getLatestDialog());
		assertFalse(deleting.isShowing());
	}

	/** Older views: the loading and guide pictures stop with clear(), and the loading bar starts again. */
	@Test
	public void olderViewsTimersStopAndStartAgain() throws Exception {
		Activity any = Host.launch(AboutUsActivity.class, new Intent());
		GifPicView first = new GifPicView(any), second = new GifPicView(any);
		GuidePicView guide = new GuidePicView(any);
		int[] pics = { R.drawable.qzn_loading1, R.drawable.qzn_loading2 };
		guide.setPics(pics);
		// setPics is called twice, and second.clear twice, so repeated calls must not leave a
		// timer running or throw.
		guide.setPics(pics);
		first.clear();
		second.clear();
		second.clear();
		guide.clear();
		settle();
		// The backgrounds are taken after clear and checked again after more looper time.
		// Unchanged objects show that no frame switched.
		Drawable gif = first.getBackground(), guided = guide.getBackground();
		settle();
		assertSame(gif, first.getBackground());
		assertSame(guided, guide.getBackground());

		LoadingImage loading = new LoadingImage(any);
		loading.startLoadingImage(R.drawable.qzn_loading1);
		loading.stopLoadingImage();
		loading.startLoadingImage(R.drawable.qzn_loading1);
		// Start and stop run twice, so the loading image must be able to start again after a stop.
		loading.stopLoadingImage();
	}

	/** Older views: a top bar shows the title and date its layout writes; a coloured round background stays a ring. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void olderViewsDrawWhatTheyAreGiven() {
		Activity any = Host.launch(AboutUsActivity.class, new Intent());
		TopView top = new TopView(any, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.title_text, "我的订单").addAttribute(R.attr.date_text, "2015-05-15").build());
		assertEquals("我的订单", ((TextView) top.findViewById(R.id.tvTitle)).getText().toString());
		assertEquals("2015-05-15", ((TextView) top.findViewById(R.id.tvDate)).getText().toString());

		// An empty attribute set builds the layout from defaults, and setColor then gives it its
		// colour.
		RoundBGLayout round = new RoundBGLayout(any, Robolectric.buildAttributeSet().build());
		round.setColor(Color.RED);
		round.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
		round.layout(0, 0, 480, 480);
		Bitmap bmp = Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888);
		round.draw(new Canvas(bmp));
		// The view's centre is at 240, and x 438 lies 198 pixels to the right, just inside the
		// radius of 200 where the ring is drawn.
		assertEquals(Color.RED, bmp.getPixel(438, 240)); // the ring, radius 200
		// The centre pixel is not red, so the shape is a ring and not a filled disc.
		assertNotEquals(Color.RED, bmp.getPixel(240, 240));
	}

	@Test
	public void contactAddedOnTheWatchIsSaved() throws Exception {
		login();
		Activity contacts = Host.launch(ContactActivity.class, new Intent());
		assertTrue(Host.waitFor(() -> ((ListView) contacts.findViewById(R.id.lvContact)).getAdapter() != null));
		contacts.findViewById(R.id.btnAdd).performClick();
		// The contact screen starts the add screen for a result. The test launches that screen
		// itself with the same intent and then returns its result by hand.
		Intent ask = shadowOf(contacts).getNextStartedActivityForResult().intent;
		Activity add = Host.launch(ContactAddActivity.class, ask);
		((EditText) add.findViewById(R.id.etPhone)).setText("13900000005");
		add.findViewById(R.id.btnCommit).performClick();
		assertTrue(add.isFinishing());
		// The add screen's result intent is handed back as RESULT_OK, as the framework would when
		// the add screen finishes.
		shadowOf(contacts).receiveResult(ask, Activity.RESULT_OK, shadowOf(add).getResultIntent());
		// The example's one contact plus the new one make 2 rows.
		assertEquals(2, ((ListView) contacts.findViewById(R.id.lvContact)).getAdapter().getCount());
		contacts.findViewById(R.id.btnCommit).performClick();
		assertTrue(Host.waitFor(contacts::isFinishing));
		// Only committing on the contact screen sends the list to the Backend.
		assertTrue(Backend.state().contains("13900000005"));
	}

	@Test
	public void pushMessagesSwitchedOffAreKept() {
		login();
		ActivityController<SetMessageActivity> c = Robolectric.buildActivity(SetMessageActivity.class, new Intent()).setup();
		CheckBox receive = (CheckBox) c.get().findViewById(R.id.type1);
		assertTrue(receive.isChecked());
		receive.performClick();
		// Switching the messages off hides the layout holding the message types.
		assertEquals(View.GONE, c.get().findViewById(R.id.type_lay).getVisibility());
		// The setting is written as the screen stops, so pause and stop must run before it is
		// read.
		c.pause().stop();
		assertFalse(SharedConfig.receiveMessage(c.get()));
		// With push messages switched off, no push account is set on XGPushManager.
		assertNull(XGPushManager.account);
	}

	/** The old settings and login screens work on the program's login (tools.LoginUtils, MainApplication). */
	@Test
	public void oldSettingsAndLoginShareTheProgramsLogin() {
		login();
		Activity settings = Host.launch(SettingActivity.class, new Intent());
		assertEquals("13900000001", ((TextView) settings.findViewById(R.id.my_account)).getText().toString());
		// Logging out clears the program's login and opens the older login screen.
		settings.findViewById(R.id.logout).performClick();
		assertFalse(LoginUtils.isLogin(settings));
		Activity oldLogin = Host.next(settings);
		((EditText) oldLogin.findViewById(R.id.name_txt)).setText("13900000001");
		((EditText) oldLogin.findViewById(R.id.pass_txt)).setText("123456");
		oldLogin.findViewById(R.id.BtnLogin).performClick();
		assertTrue(Host.waitFor(oldLogin::isFinishing));
		assertTrue(LoginUtils.isLogin(oldLogin));
		// Logging in again loads both of u1's watches into the application.
		assertEquals(2, ((MainApplication) oldLogin.getApplication()).getDeviceList().size());
		// the older home: the current watch on its map, and its buttons open their screens
		MainActivity home = (MainActivity) Host.next(oldLogin);
		assertTrue(Host.waitFor(() -> "小宝".equals(((TextView) home.findViewById(R.id.title)).getText().toString())));
		// The map of the older home shows exactly one marker, for the current watch.
		assertEquals(1, ((MapView) home.findViewById(R.id.bmapView)).getMap().getMapScreenMarkers().size());
		home.findViewById(R.id.history).performClick();
		// getNextStartedActivity removes the intent it returns, so each click below is checked
		// against its own started screen.
		assertEquals(HistoryActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		home.findViewById(R.id.messages).performClick();
		assertEquals(MessagesActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		home.findViewById(R.id.mine).performClick();
		assertEquals(MineActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	/** The older upgrade screen: a download of unknown length is finished, a failed one offers a retry, no network is said. */
	@Test
	public void olderUpgradeFinishesOrSaysWhyNot() throws Exception {
		// Free space is registered for the data directory so that the download is not refused for
		// lack of room.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 25600, 25600, 25600);
		// The server sends 30000 bytes in chunks, with no length header, so the screen must finish
		// a download of unknown size.
		HttpServer srv = UpdateTest.chunked(new byte[30000]);
		Activity up = Host.launch(UpgradeActivity.class, UpdateTest.download("http://127.0.0.1:" + srv.getAddress().getPort() + "/app.apk"));
		assertTrue(Host.waitFor(() -> up.findViewById(R.id.setupBtn).isEnabled()));
		// The whole body is saved as the app name plus ".apk" under the files directory.
		assertEquals(30000, new File(up.getFilesDir(), up.getString(R.string.app_name) + ".apk").length());
		srv.stop(0);

		// Nothing listens on port 1, so the download fails and the retry dialog appears.
		Host.launch(UpgradeActivity.class, UpdateTest.download("http://127.0.0.1:1/app.apk"));
		assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
		Dialog failed = ShadowDialog.getLatestDialog();
		assertEquals("软件下载失败，是否重试?", ((TextView) failed.findViewById(R.id.remind_msg_text)).getText().toString());
		failed.findViewById(R.id.btn_confirm).performClick();
		// Confirming the retry starts the download again. It fails again, and the same dialog
		// shows once more.
		assertTrue(Host.waitFor(failed::isShowing));

		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the screen warns before it downloads anything.
		shadowOf(cm).setActiveNetworkInfo(null);
		Activity off = Host.launch(UpgradeActivity.class, UpdateTest.download("http://127.0.0.1:" + Backend.PORT + "/files/app-1.1.apk"));
		// The new warning must be a different dialog from the earlier retry dialog.
		assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() != failed && ShadowDialog.getLatestDialog().isShowing()));
		assertEquals(off.getString(R.string.warning_no_network),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.remind_msg_text)).getText().toString());
	}

	/** The older update check tells its caller it is done when there is no newer version. */
	@Test
	public void olderUpdateCheckFinishesWithNoUpdate() throws Exception {
		// The Backend's stored version is lowered from 1.1 to 1.0, so no newer version is offered.
		UpdateTest.state("\"version\": \"1.1\"", "\"version\": \"1.0\"");
		// A one-element array lets the lambda set a flag that the wait below can read.
		boolean[] done = { false };
		UpdateUtil.check(Host.launch(AboutUsActivity.class, new Intent()), () -> done[0] = true);
		assertTrue(Host.waitFor(() -> done[0]));
	}

	/** The older gesture lock, cleared after a forgotten pattern, no longer locks until a new one is saved. */
	@Test
	public void olderGestureLockClearedDoesNotLock() {
		Context app = RuntimeEnvironment.getApplication();
		com.galvonex.gesturelock.GestureLockUtil.SavePW(app, "0125");
		com.galvonex.gesturelock.GestureLockUtil.clear(app);
		// Clearing the saved pattern leaves the app unlocked.
		assertFalse(com.galvonex.gesturelock.GestureLockUtil.isLocked(app));
	}

	/** The older bind screen: pairing given up (its dialog cancelled, the screen closed) stops the polling, so no answer reaches the closed screen. */
	@Test
	public void olderBindStopsPollingWhenGivenUp() throws Exception {
		// The example's bindPendingPolls value is edited from 1 to 0 before login. The replace
		// needs the file to contain that exact text.
		Backend.load(Files.readString(Backend.EXAMPLE, StandardCharsets.UTF_8).replace("\"bindPendingPolls\": 1", "\"bindPendingPolls\": 0"),
				Backend.EXAMPLE.toAbsolutePath().getParent());
		login();
		ActivityController<BindDeviceActivity> c = Robolectric.buildActivity(BindDeviceActivity.class, to("com.galvonex.device.BindDeviceActivity", "DEVICE_CODE", "QR-D3")).setup();
		settle();
		((EditText) c.get().findViewById(R.id.phoneNum)).setText("13800000003");
		c.get().findViewById(R.id.bindDevice).performClick();
		settle();
		// Cancelling the bind dialog gives up the pairing and closes the screen.
		ShadowDialog.getLatestDialog().cancel();
		assertTrue(Host.waitFor(c.get()::isFinishing));
		c.pause().stop().destroy();
		// The completion toast must not appear within the wait, because the polling stopped when
		// the screen closed.
		assertFalse(Host.waitFor(() -> "绑定设备完成".equals(ShadowToast.getTextOfLatestToast())));
	}

	@Test
	public void olderTabberSwitchesItsFourTabs() {
		login();
		MainTabber tabber = Host.launch(MainTabber.class, new Intent());
		int[] tabs = { R.id.radio_discover, R.id.radio_health, R.id.radio_mine, R.id.radio_home };
		// a view of each tab's fragment: sport, health body, logout, the map's history
		int[] views = { R.id.viewSport, R.id.body, R.id.logout, R.id.layoutHistory };
		for (int i = 0; i < tabs.length; i++) {
			tabber.findViewById(tabs[i]).performClick();
			Host.pass(java.time.Duration.ofMillis(100));
			for (int j = 0; j < views.length; j++) {
				View v = tabber.findViewById(views[j]);
				// Each view must be shown exactly when its own tab is selected, and missing or
				// hidden otherwise.
				assertEquals(i == j, v != null && v.isShown());
			}
		}
		// The joined texts are also the failure message, so a failure shows what the tabber
		// actually displays.
		assertTrue(Host.texts(tabber), Host.texts(tabber).contains("小宝"));
	}

	/** The older tabber, turned: its home tab is there once, not a restored one under a new one. */
	@Test
	public void olderTabberTurnedHoldsOneHome() {
		login();
		ActivityController<MainTabber> c = Robolectric.buildActivity(MainTabber.class, new Intent()).setup();
		// recreate runs the save and restore of a configuration change, such as turning the
		// device.
		c.recreate();
		// The details container must hold one home, not a restored home plus a newly added one.
		assertEquals(1, ((ViewGroup) c.get().findViewById(R.id.details)).getChildCount());
	}

	/** The watch-task store: a task keeps the state it was last given, and only a task of the last five minutes is pending. */
	@Test
	public void taskStoreKeepsStateAndTime() {
		Context app = RuntimeEnvironment.getApplication();
		DeviceTaskUtil.recordTask(app, "t1");
		// updateTask takes the state as text, so the constant is turned into a string, and
		// getTaskState gives back the number.
		DeviceTaskUtil.updateTask(app, "t1", "" + DeviceTaskUtil.TASK_SUCCEED);
		assertEquals(DeviceTaskUtil.TASK_SUCCEED, DeviceTaskUtil.getTaskState(app, "t1"));
		DeviceTaskDBHelper db = new DeviceTaskDBHelper(app);
		// The insert records the time of now, so this location task counts as pending.
		db.insert("t2", DeviceTaskDBHelper.STATE_BEGIN, DeviceTaskDBHelper.TYPE_LOCATION);
		assertTrue(db.selectType(DeviceTaskDBHelper.TYPE_LOCATION));
		// six minutes on, the task has timed out
		String before = DateUtil.convertDateToString(DateUtil.TIME_FORMAT, new Date(System.currentTimeMillis() - 6 * 60 * 1000L));
		// This rewrites the time of every row in the task table, t1 included, to a moment six
		// minutes ago in TIME_FORMAT.
		db.getWritableDatabase().execSQL("update task set time = ?", new Object[] { before });
		// Six minutes is past the five-minute window, so no location task is pending any more.
		assertFalse(db.selectType(DeviceTaskDBHelper.TYPE_LOCATION));
	}
}
