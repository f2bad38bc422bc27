/*
 * Robolectric tests of the Mine tab on the home screen and of the screens its rows open, run
 * against the local Backend. Before each test, setUp restarts the Backend and loads an edited copy
 * of the example state. The helpers do the shared work: mine logs in and shows the tab, open
 * clicks a row and returns the screen it started once that screen has loaded, and toast, text and
 * did read back what the user sees. Each test then checks the Backend's stored watch or member
 * through Parent.watch and Parent.member, so both the screen and the saved data are verified.
 */
package com.galvonex.qinzaina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galvonex.qinzaina.act.BabyInfoActivity;
import com.galvonex.qinzaina.act.FamilyMemberActivity;
import com.galvonex.qinzaina.act.MainActivity;
import com.galvonex.qinzaina.act.MyDeviceInfoActivity;
import com.galvonex.qinzaina.act.MyDeviceSettingActivity;
import com.galvonex.qinzaina.act.MyRoleActivity;
import com.galvonex.qinzaina.act.SafeAreaActivity;
import com.galvonex.qinzaina.act.SafeAreaAddActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;

/** Issue 9: the Mine tab and the screens its rows open. */
@RunWith(RobolectricTestRunner.class)
public class MineTest {

	/** The example state, with Wang Fang (u2) a second member of 小宝's watch d1, new firmware for d1, and an account u3 without watches. */
	@Before
	public void setUp() throws Exception {
		// The Backend starts on the unedited example, and load then replaces its state with the
		// edited text. The second argument is the example file's directory.
		Backend.start(Backend.EXAMPLE);
		// String.replace edits only an exact match, including the newline and the indentation. If
		// the example file's layout changes, a replace silently does nothing, and the tests that
		// need the second member, the new firmware or the account without watches fail later.
		Backend.load(Files.readString(Backend.EXAMPLE)
				.replace("\"familyName\": \"爸爸\", \"familyIndex\": \"0\"}],\n     \"name\": \"Xiaobao\"",
						"\"familyName\": \"爸爸\", \"familyIndex\": \"0\"}, {\"id\": \"m5\", \"userId\": \"u2\", \"familyName\": \"妈妈\", \"familyIndex\": \"1\"}],\n     \"name\": \"Xiaobao\"")
				.replace("\"newVersion\": \"0\"", "\"newVersion\": \"1\"")
				.replace("\"status\": \"1\"}\n  ],", "\"status\": \"1\"},\n {\"id\": \"u3\", \"phone\": \"13900000003\", \"passwd\": \"e14fcd72fc01736928c70c08a0328de5\"}\n  ],"),
				Backend.EXAMPLE.toAbsolutePath().getParent());
	}

	/** Logs in, opens home and its Mine tab. */
	static MainActivity mine(String phone) {
		Parent.login(phone);
		MainActivity main = Host.launch(MainActivity.class, null);
		main.findViewById(R.id.radio_mine).performClick();
		// The tab's views appear only after the tab switch has run, so this waits for one of its
		// rows before any test clicks it.
		Host.waitFor(() -> main.findViewById(R.id.device_info) != null);
		return main;
	}

	/** Clicks a row and returns the screen it opens (its first answer in). */
	static Activity open(Activity from, int row) {
		from.findViewById(row).performClick();
		// Host.next gives the activity that the click started from this screen.
		Activity a = Host.next(from);
		// Parent.loaded waits for the new screen's first answer from the Backend, so callers read
		// loaded fields rather than placeholders.
		Parent.loaded();
		return a;
	}

	static String toast() {
		// String.valueOf turns a missing toast (null) into the text "null", so assertEquals fails
		// with a readable message instead of throwing.
		return String.valueOf(ShadowToast.getTextOfLatestToast());
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static boolean did(String deviceId, String command) throws Exception {
		// A watch without a commands array gives false. The command is matched with its quotes
		// around it, so "usbmode" does not match a longer command that merely starts with it.
		return Parent.watch(deviceId).optJSONArray("commands") != null && Parent.watch(deviceId).getJSONArray("commands").toString().contains("\"" + command + "\"");
	}

	/** Taps a row of a list screen. */
	static void tapRow(ListView list, int position) {
		// The row view is built fresh from the adapter and is not attached to the list. The
		// position is passed as both the position and the id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	@Test
	public void profileEditedAndSaved() throws Exception {
		MainActivity main = mine("13900000001");
		assertEquals("13900000001", text(main, R.id.my_account));
		BabyInfoActivity info = (BabyInfoActivity) open(main, R.id.device_name);
		Parent.type(info, R.id.baby_name, "");
		info.findViewById(R.id.BtnSave).performClick();
		// An empty name is rejected with a toast, and the screen stays open.
		assertEquals("请填写宝贝姓名", toast());
		Parent.type(info, R.id.baby_name, "宝宝");
		Parent.type(info, R.id.baby_height, "125");
		info.findViewById(R.id.modify).performClick();
		MyRoleActivity role = (MyRoleActivity) Host.next(info);
		role.findViewById(R.id.other1_lay).performClick();
		role.findViewById(R.id.save).performClick();
		// Choosing the custom-title row without typing a title is refused.
		assertEquals("请输入称谓", toast());
		Parent.type(role, R.id.other1_text, "干爹");
		role.findViewById(R.id.save).performClick();
		// Parent.back returns from the role screen to the profile screen, which is then saved with
		// the chosen title.
		Parent.back(role, info);
		info.findViewById(R.id.BtnSave).performClick();
		assertTrue(Host.waitFor(info::isFinishing));
		JSONObject d1 = Parent.watch("d1");
		// Only the name and height were typed, so the weight keeps the example's 25.
		assertEquals("宝宝 125 25", d1.getString("nickName") + " " + d1.getString("height") + " " + d1.getString("weight"));
		// A typed custom title is stored with familyIndex 6, and the row the user picked does not
		// change that index.
		assertEquals("干爹 6", Parent.member("d1", "u1").getString("familyName") + " " + Parent.member("d1", "u1").getString("familyIndex"));
		// Switching away and back makes the tab read the watch again, so it shows the saved name.
		main.findViewById(R.id.radio_home).performClick();
		main.findViewById(R.id.radio_mine).performClick();
		assertEquals("宝宝", text(main, R.id.device_name));
	}

	@Test
	public void watchInfoQrAndSettings() throws Exception {
		MainActivity main = mine("13900000001");
		MyDeviceInfoActivity info = (MyDeviceInfoActivity) open(main, R.id.device_info);
		// The "有新版本" label appears because setUp set newVersion to 1 for d1.
		assertEquals("13800000001 V1.2 有新版本", text(info, R.id.phone) + " " + text(info, R.id.version) + " " + text(info, R.id.version_type));
		Activity qr = open(info, R.id.my_qr);
		// The QR code is drawn off the main thread, so this waits until the image holds a bitmap.
		assertTrue(Host.waitFor(() -> ((ImageView) qr.findViewById(R.id.qr_pic)).getDrawable() instanceof BitmapDrawable));
		assertTrue(open(main, R.id.device_setting) instanceof MyDeviceSettingActivity);
	}

	@Test
	public void usbMode() throws Exception {
		Activity info = open(mine("13900000001"), R.id.device_info);
		Activity upgrade = open(info, R.id.viewVersion);
		upgrade.findViewById(R.id.tvUsbMode).performClick();
		assertTrue(Host.waitFor(upgrade::isFinishing));
		assertEquals("手表已进入USB升级模式", toast());
		// Closing the screen and showing the toast are not enough; the usbmode command must also
		// be stored for d1.
		assertTrue(did("d1", "usbmode"));
	}

	@Test
	public void unfollow() throws Exception {
		MainActivity main = mine("13900000001");
		Activity info = open(main, R.id.device_info);
		info.findViewById(R.id.remove).performClick();
		Parent.confirm();
		assertTrue(Host.waitFor(info::isFinishing));
		assertEquals("已取消关注", toast());
		assertNull(Parent.member("d1", "u1"));
		// u2 was added to d1 in setUp, so when u1 leaves, admin passes to u2.
		assertEquals("u2", Parent.watch("d1").getString("admin"));
		MainApplication app = (MainApplication) main.getApplication();
		// The app's own list drops to the one remaining watch, and d2 becomes the current device.
		assertEquals(1, app.getDeviceList().size());
		assertEquals("d2", app.getDevice().getDeviceId());
	}

	static FamilyMemberActivity members(String phone) {
		FamilyMemberActivity a = (FamilyMemberActivity) open(mine(phone), R.id.family_member);
		// There are two rows because setUp added u2 to d1 as a second member.
		assertEquals(2, ((ListView) a.findViewById(R.id.member_list)).getAdapter().getCount());
		return a;
	}

	@Test
	public void adminTransfersAdmin() throws Exception {
		FamilyMemberActivity a = members("13900000001");
		// Host.texts joins the screen's texts with newlines. Only the admin's row carries the
		// "管理员" mark.
		assertTrue(Host.texts(a).contains("宝贝的爸爸\n13900000001\n管理员\n宝贝的妈妈\n13900000002\n"));
		tapRow((ListView) a.findViewById(R.id.member_list), 1);
		// Item 1 of the row's menu transfers the admin role; item 2 deletes the member.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Parent.confirm();
		// The result of this wait is not asserted. The check that follows on the stored admin
		// decides the outcome.
		Host.waitFor(() -> "转让管理员成功。".equals(toast()));
		assertEquals("u2", Parent.watch("d1").getString("admin"));
	}

	@Test
	public void adminDeletesMember() throws Exception {
		FamilyMemberActivity a = members("13900000001");
		ListView list = (ListView) a.findViewById(R.id.member_list);
		tapRow(list, 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		Parent.confirm();
		// The list reloads after the delete, so the test waits for its count to fall from 2 to 1.
		Host.waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals(1, list.getAdapter().getCount());
		assertNull(Parent.member("d1", "u2"));
	}

	/** A member who is not the admin gets no menu on the others' rows, nor anyone on their own. */
	@Test
	public void nonAdminGetsNoMenu() throws Exception {
		FamilyMemberActivity a = members("13900000002");
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		tapRow((ListView) a.findViewById(R.id.member_list), 0);
		tapRow((ListView) a.findViewById(R.id.member_list), 1);
		// The same dialog object as before both taps means that neither tap opened a menu.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == before);
	}

	@Test
	public void addSafeArea() throws Exception {
		MainActivity main = mine("13900000001");
		SafeAreaActivity areas = (SafeAreaActivity) open(main, R.id.safe_area);
		assertTrue(Host.texts(areas).contains("学校\n上海市黄浦区人民广场\n"));
		SafeAreaAddActivity add = (SafeAreaAddActivity) open(areas, R.id.add);
		add.findViewById(R.id.save).performClick();
		// Saving without a name is refused before any other check.
		assertEquals("请填写区域名称", toast());
		((SeekBar) add.findViewById(R.id.radius_seek)).setProgress(10);
		// A progress of 10 shows 400米.
		assertEquals("400米", text(add, R.id.process_text));
		Parent.type(add, R.id.name, "公园");
		add.findViewById(R.id.save).performClick();
		assertTrue(Host.waitFor(add::isFinishing));
		JSONArray stored = Parent.watch("d1").getJSONArray("safeAreas");
		assertEquals(2, stored.length());
		// The new area is appended after the example's one area, at index 1.
		JSONObject park = stored.getJSONObject(1);
		assertEquals("公园 400", park.getString("barrierName") + " " + park.getString("radius"));
		// With no centre chosen on the map, the watch's last position becomes the centre. The
		// pattern allows extra digits after the example's coordinates.
		assertTrue(park.getString("coords").matches("121\\.4737\\d*,31\\.2304\\d*"));
		areas = (SafeAreaActivity) open(main, R.id.safe_area);
		// A freshly opened list shows the prompt to set the area's position, beside its name.
		assertTrue(Host.texts(areas).contains("公园\n点击设置公园的位置\n"));
	}

	@Test
	public void editSafeArea() throws Exception {
		SafeAreaActivity areas = (SafeAreaActivity) open(mine("13900000001"), R.id.safe_area);
		tapRow((ListView) areas.findViewById(R.id.area_list), 0);
		SafeAreaAddActivity edit = (SafeAreaAddActivity) Host.next(areas);
		// The edit screen opens filled with the stored area: name 学校 and radius 300米.
		assertEquals("学校 300米", text(edit, R.id.name) + " " + text(edit, R.id.process_text));
		Parent.type(edit, R.id.name, "小学");
		edit.findViewById(R.id.save).performClick();
		assertTrue(Host.waitFor(edit::isFinishing));
		JSONObject g1 = Parent.watch("d1").getJSONArray("safeAreas").getJSONObject(0);
		// The id g1 is unchanged, so the area was updated in place and not added again.
		assertEquals("g1 小学 300", g1.getString("id") + " " + g1.getString("barrierName") + " " + g1.getString("radius"));
		assertTrue(g1.getString("coords").matches("121\\.4737\\d*,31\\.2304\\d*"));
	}

	/** A watch that has sent no fix yet: the radius can be chosen first, and save waits for the phone's fix to give the centre. */
	@Test
	public void safeAreaWaitsForItsCentre() throws Exception {
		// Removing the position block leaves d1 with no fix at all, so the screen has no centre to
		// fall back on.
		Backend.load(Files.readString(Backend.EXAMPLE).replace("\"position\": {\"x\": \"121.4737\", \"y\": \"31.2304\", \"addr\": \"上海市黄浦区人民广场\", \"type\": \"GPS\", \"rtime\": \"20150515083000\"},", ""),
				Backend.EXAMPLE.toAbsolutePath().getParent());
		SafeAreaAddActivity add = (SafeAreaAddActivity) open(open(mine("13900000001"), R.id.safe_area), R.id.add);
		((SeekBar) add.findViewById(R.id.radius_seek)).setProgress(10);
		Parent.type(add, R.id.name, "公园");
		add.findViewById(R.id.save).performClick();
		// The first save is refused because no centre is known yet.
		assertEquals("请在地图上选择区域位置", toast());
		// The fix is given as latitude 31.2 and longitude 121.4. The area stores coords as
		// longitude first, "121.4,31.2".
		Parent.fix(add, 31.2, 121.4);
		add.findViewById(R.id.save).performClick();
		assertTrue(Host.waitFor(add::isFinishing));
		JSONObject park = Parent.watch("d1").getJSONArray("safeAreas").getJSONObject(1);
		assertEquals("公园 400 121.4,31.2", park.getString("barrierName") + " " + park.getString("radius") + " " + park.getString("coords"));
	}

	/** A finger drags across the list from right to left at height y. */
	static void swipeLeft(View v, int y) {
		long t = SystemClock.uptimeMillis();
		// The finger starts 10 pixels inside the right edge. On a 480-pixel-wide list it goes down
		// at 470, moves in ten 30-pixel steps to 170, and lifts there 220 ms later.
		int x = v.getWidth() - 10;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x - i * 30, y, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x - 300, y, 0));
	}

	@Test
	public void deleteSafeArea() throws Exception {
		SafeAreaActivity areas = (SafeAreaActivity) open(mine("13900000001"), R.id.safe_area);
		ListView list = (ListView) areas.findViewById(R.id.area_list);
		View row = list.getChildAt(0);
		swipeLeft(list, row.getTop() + row.getHeight() / 2);
		// After the swipe, the row is scrolled left by exactly the width of its delete action,
		// which uncovers the delete button.
		assertEquals(areas.getResources().getDimensionPixelSize(R.dimen.delete_action_len), row.getScrollX());
		row.findViewById(R.id.delete_action).performClick();
		// A list left with no areas may drop its adapter instead of keeping an empty one, so both
		// cases end the wait.
		Host.waitFor(() -> list.getAdapter() == null || list.getAdapter().getCount() == 0);
		assertEquals(0, Parent.watch("d1").getJSONArray("safeAreas").length());
	}

	@Test
	public void sportAndFlowerPages() throws Exception {
		MainActivity main = mine("13900000001");
		// The expected URL is the configured h5 base followed by the health page.
		String h5 = main.getString(R.string.h5_url) + "/health/health.html";
		for (int row : new int[] {R.id.viewSport, R.id.viewFlower}) {
			Activity page = open(main, row);
			String url = shadowOf((android.webkit.WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
			// The page and babyid parts depend on the row. The token after "at=" is not checked.
			assertTrue(url, url.startsWith(h5 + "#page=" + (row == R.id.viewSport ? "sports" : "flower") + "&babyid=b1&tel=13800000001&at="));
			// The Backend must also serve the same path, taken from "/h5/" onward, with the
			// expected text.
			assertTrue(Backend.get(h5.substring(h5.indexOf("/h5/"))).contains("stand-in page"));
		}
	}

	@Test
	public void shutdown() throws Exception {
		MainActivity main = mine("13900000001");
		main.findViewById(R.id.shutdown).performClick();
		Parent.confirm();
		// The toast shows once the Backend has answered, so the test waits for it before checking
		// the stored command.
		Host.waitFor(() -> "关机指令已发送".equals(toast()));
		assertTrue(did("d1", "shutdown"));
	}

	/** An account without a watch: the tab says so, and the watch rows only say so again. */
	@Test
	public void noWatch() throws Exception {
		MainActivity main = mine("13900000003");
		// u3 exists only through setUp's edit and follows no watch.
		assertEquals("未关注手表 13900000003", text(main, R.id.device_name) + " " + text(main, R.id.my_account));
		for (int row : new int[] {R.id.device_info, R.id.family_member, R.id.safe_area, R.id.shutdown}) {
			main.findViewById(row).performClick();
			assertEquals("未关注手表，请先关注", toast());
		}
		// None of the rows started a screen; each one only showed the toast.
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
