/*
 * Tests binding a watch to the logged-in account through the QR scanner, the typed-code screen and
 * BindDeviceActivity. It then covers the child's profile and the parent's role, checking what the
 * server stored through the Parent helpers. setUp reloads the example state with the watch
 * confirming on its first bind poll and logs in as 13900000002, which is u2 in that state.
 * wrongWatchNumber reloads it again with a watch that answers at once. showQr hands the scanner a
 * real camera frame, so the decoding path runs as it would with a camera.
 */
package com.galvonex.qinzaina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.galvonex.qinzaina.act.BabyInfoActivity;
import com.galvonex.qinzaina.act.BindCodeActivity;
import com.galvonex.qinzaina.act.BindDeviceActivity;
import com.galvonex.qinzaina.act.BindHelpActivity;
import com.galvonex.qinzaina.act.MainActivity;
import com.galvonex.qinzaina.act.MyRoleActivity;
import com.galvonex.zxing.activity.CaptureActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.file.Files;

/** Issue 8: binding a watch (scan or typed code, watch number or member code) and the child's profile after it. */
@RunWith(RobolectricTestRunner.class)
public class BindTest {

	@Before
	public void setUp() throws Exception {
		// This starts the server or resets it to the example state. The next load replaces that
		// state with an edited copy.
		Backend.start(Backend.EXAMPLE);
		// the watch answers the first poll of its bind status (HttpCycle polls every 5 s)
		Backend.load(Files.readString(Backend.EXAMPLE).replace("\"bindPendingPolls\": 1", "\"bindPendingPolls\": 0"),
				Backend.EXAMPLE.toAbsolutePath().getParent());
		Parent.login("13900000002");
	}

	/** The surface comes up and the camera delivers a preview frame (NV21) with the QR code of text in its middle. */
	static void showQr(Activity capture, String text) throws Exception {
		SurfaceView preview = (SurfaceView) capture.findViewById(R.id.preview_view);
		SurfaceHolder holder = preview.getHolder();
		// Each callback registered on the fake holder is told the surface exists, as the platform
		// would do when the preview appears.
		for (SurfaceHolder.Callback cb : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			cb.surfaceCreated(holder);
		}
		// mCamera is private, so reflection reads the camera instance the screen uses in order to
		// feed it a frame.
		Field f = CaptureActivity.class.getDeclaredField("mCamera");
		f.setAccessible(true);
		Camera camera = (Camera) f.get(capture);
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The QR code is drawn as a 300 by 300 pixel square.
		int w = size.width, h = size.height, side = 300;
		BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
		// NV21 holds w*h luma bytes followed by w*h/2 interleaved chroma bytes. For example, a
		// 640x480 frame takes 307200 + 153600 = 460800 bytes.
		byte[] nv21 = new byte[w * h * 3 / 2];
		// 128 is neutral chroma, so only the luma plane written below carries the image.
		java.util.Arrays.fill(nv21, (byte) 128);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// These offsets centre the code. With w=640 and h=480, the code starts at x=170
				// and y=90.
				int qx = x - (w - side) / 2, qy = y - (h - side) / 2;
				boolean dark = qx >= 0 && qy >= 0 && qx < side && qy < side && qr.get(qx, qy);
				// Dark modules get luma 0 and everything else 255, giving full contrast for the
				// decoder.
				nv21[y * w + x] = (byte) (dark ? 0 : 255);
			}
		}
		// This delivers the frame to the preview callback the scanner registered on the camera.
		shadowOf(camera).invokePreviewCallback(nv21);
	}

	static String toast() {
		// String.valueOf turns a missing toast into "null", so assertEquals always compares
		// strings.
		return String.valueOf(ShadowToast.getTextOfLatestToast());
	}

	/** First watch: help page, scan, watch number, the watch confirms, profile and role saved, the map lists it. */
	@Test
	public void scanBindByNumberThenProfile() throws Exception {
		MainActivity main = Host.launch(MainActivity.class, null);
		main.findViewById(R.id.layoutAddDevice).performClick();
		Activity help = Host.next(main);
		assertTrue(help instanceof BindHelpActivity);
		help.findViewById(R.id.begin).performClick();
		Activity capture = Host.next(help);
		// "QR-D3" is the code of watch d3 in the example state.
		showQr(capture, "QR-D3");
		BindDeviceActivity bind = (BindDeviceActivity) Host.next(capture);
		// The scanned text reaches the bind screen unchanged.
		assertEquals("QR-D3", bind.getIntent().getStringExtra("DEVICE_CODE"));
		Parent.loaded();
		Parent.type(bind, R.id.phoneNum, "13800000003");
		bind.findViewById(R.id.bindDevice).performClick();
		Parent.confirm();
		BabyInfoActivity info = (BabyInfoActivity) Host.next(bind);
		// This waits until the profile screen has filled in my_name from the server before
		// editing.
		Host.waitFor(() -> ((TextView) info.findViewById(R.id.my_name)).length() > 0);

		Parent.type(info, R.id.baby_name, "豆豆");
		// radio1 is saved as sex 0, as the check at the end shows.
		info.findViewById(R.id.radio1).performClick();
		Parent.type(info, R.id.baby_height, "110");
		Parent.type(info, R.id.baby_weight, "20");
		info.findViewById(R.id.baby_birthday_lay).performClick();
		AlertDialog date = ShadowAlertDialog.getLatestAlertDialog();
		((DatePicker) shadowOf(date).getView()).updateDate(2012, 2, 8);
		// In this dialog the negative button is the one that applies the date.
		date.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		info.findViewById(R.id.modify).performClick();
		MyRoleActivity role = (MyRoleActivity) Host.next(info);
		// The grandma choice is stored as familyName 奶奶 with familyIndex 3.
		role.findViewById(R.id.grandma_lay).performClick();
		role.findViewById(R.id.save).performClick();
		Parent.back(role, info);
		assertEquals("我是宝贝的奶奶", ((TextView) info.findViewById(R.id.my_name)).getText().toString());
		info.findViewById(R.id.BtnSave).performClick();
		assertTrue(Host.waitFor(info::isFinishing));

		JSONObject d3 = Parent.watch("d3");
		assertEquals("u2", d3.getString("admin"));
		assertEquals("豆豆 0 2012-03-08 110 20", d3.getString("nickName") + " " + d3.getString("sex") + " "
				+ d3.getString("birthday") + " " + d3.getString("height") + " " + d3.getString("weight"));
		JSONObject me = Parent.member("d3", "u2");
		assertEquals("奶奶 3", me.getString("familyName") + " " + me.getString("familyIndex"));
		MainActivity again = Host.launch(MainActivity.class, null);
		// The title changes once the home screen has loaded the new child. After that, lvBaby
		// lists two watches.
		Host.waitFor(() -> ((TextView) again.findViewById(R.id.title)).getText().toString().equals("豆豆"));
		assertEquals("豆豆", ((TextView) again.findViewById(R.id.title)).getText().toString());
		assertEquals(2, ((ListView) again.findViewById(R.id.lvBaby)).getAdapter().getCount());
	}

	static BindDeviceActivity bindScreen(String code) {
		android.content.Intent it = new android.content.Intent(RuntimeEnvironment.getApplication(), BindDeviceActivity.class);
		// The code arrives as the DEVICE_CODE extra, just as a scan delivers it.
		BindDeviceActivity bind = Host.launch(BindDeviceActivity.class, it.putExtra("DEVICE_CODE", code));
		Parent.loaded();
		return bind;
	}

	/** "91": the watch has an admin, who gets a code by SMS; the code makes this account a member. */
	@Test
	public void watchWithAdminTakesMemberCode() throws Exception {
		BindDeviceActivity bind = bindScreen("QR-D1");
		// For a watch that already has an admin, the screen says the code went to that admin's
		// phone.
		assertTrue(Host.texts(bind).contains("已经向该手表的管理员13900000001发送验证码"));
		bind.findViewById(R.id.bindDevice).performClick();
		// With the field empty, the screen asks for the code and sends nothing.
		assertEquals("请填写验证码", toast());
		JSONArray sms = new JSONObject(Backend.get("/standin/sms")).getJSONArray("data");
		// The newest code in the server's SMS list is the one sent for this bind.
		Parent.type(bind, R.id.phoneNum, sms.getJSONObject(sms.length() - 1).getString("code"));
		bind.findViewById(R.id.bindDevice).performClick();
		Activity info = Host.next(bind);
		// The profile screen opens with BIND_FLAG set.
		assertTrue(info instanceof BabyInfoActivity && info.getIntent().getBooleanExtra("BIND_FLAG", false));
		// The account joins as a member with an empty family name, and the admin stays u1.
		assertEquals("", Parent.member("d1", "u2").getString("familyName"));
		assertEquals("u1", Parent.watch("d1").getString("admin"));
	}

	/** The scanner's "manual" button (DeviceConfig always reports a first bind, so "add" always passes the help page): a typed code goes to the bind screen as a scanned one does. */
	@Test
	public void typedCodeLikeScan() throws Exception {
		BindHelpActivity help = Host.launch(BindHelpActivity.class, null);
		help.findViewById(R.id.begin).performClick();
		Activity capture = Host.next(help);
		capture.findViewById(R.id.btn_manual).performClick();
		BindCodeActivity manual = (BindCodeActivity) Host.next(capture);
		manual.findViewById(R.id.next).performClick();
		assertEquals("请输入条形码", toast());
		// The spaces around the code are dropped before it is passed on, as the next check shows.
		Parent.type(manual, R.id.code, " QR-D3 ");
		manual.findViewById(R.id.next).performClick();
		BindDeviceActivity bind = (BindDeviceActivity) Host.next(manual);
		assertEquals("QR-D3", bind.getIntent().getStringExtra("DEVICE_CODE"));
		Parent.loaded();
		// The typed code leads to the same watch-number prompt as a scan does.
		assertTrue(!bind.isFinishing() && Host.texts(bind).contains("请输入手表里手机卡的号码"));
	}

	/** No code, an unknown code, a watch number not of 11 digits: each stops before binding. */
	@Test
	public void badCodeOrNumberStops() throws Exception {
		// An empty code closes the screen with a scan-failure toast.
		BindDeviceActivity bind = bindScreen("");
		assertEquals("扫描二维码失败", toast());
		assertTrue(bind.isFinishing());
		// A code no watch has closes the screen as an invalid code.
		bind = bindScreen("QR-X");
		assertEquals("无效的二维码", toast());
		assertTrue(bind.isFinishing());
		bind = bindScreen("QR-D3");
		// Ten digits fail the eleven-digit check, and d3 keeps an empty admin.
		Parent.type(bind, R.id.phoneNum, "1380000000");
		bind.findViewById(R.id.bindDevice).performClick();
		assertEquals("请填写正确的手表手机号", toast());
		assertEquals("", Parent.watch("d3").getString("admin"));
	}

	/** A watch that binds at once, asked for under a wrong watch number: the server answers "99". */
	static BindDeviceActivity wrongWatchNumber() throws Exception {
		// bindReply is inserted right after d3's code, so the replace depends on that exact text
		// in the state file.
		Backend.load(Files.readString(Backend.EXAMPLE).replace("\"code\": \"QR-D3\",", "\"code\": \"QR-D3\", \"bindReply\": \"immediate\","),
				Backend.EXAMPLE.toAbsolutePath().getParent());
		Parent.login("13900000002");
		BindDeviceActivity bind = bindScreen("QR-D3");
		// This number differs from the one the state holds for d3, so the server answers "99".
		Parent.type(bind, R.id.phoneNum, "13800000009");
		bind.findViewById(R.id.bindDevice).performClick();
		return bind;
	}

	/** "99" (wrong watch number): the scanner opens again for a result; the new scan is checked and "98" binds at once. */
	@Test
	public void rescanAfter99() throws Exception {
		BindDeviceActivity bind = wrongWatchNumber();
		// The "99" answer opens the scanner again.
		Activity capture = Host.next(bind);
		assertEquals("手表号码不正确，请重新扫描", toast());
		assertTrue(capture instanceof CaptureActivity);
		// The scanner is marked as started by the bind screen, so its scan comes back as a result.
		shadowOf(capture).setCallingActivity(bind.getComponentName());
		showQr(capture, "QR-D3");
		// The scanner closes once the new code is read.
		assertTrue(Host.waitFor(capture::isFinishing));
		Parent.back(capture, bind);
		Parent.loaded();
		Parent.type(bind, R.id.phoneNum, "13800000003");
		bind.findViewById(R.id.bindDevice).performClick();
		Parent.confirm();
		assertTrue(Host.next(bind) instanceof BabyInfoActivity);
		assertEquals("u2", Parent.watch("d3").getString("admin"));
	}

	/** Without a network, a scanned code or a rescan after "99" closes the screen, and no check of the code starts. */
	@Test
	public void noNetworkClosesWithoutACheck() throws Exception {
		BindDeviceActivity bind = wrongWatchNumber();
		// This waits until the bind screen has started the rescan for a result.
		assertTrue(Host.waitFor(() -> shadowOf(bind).peekNextStartedActivityForResult() != null));
		Intent rescan = shadowOf(bind).getNextStartedActivityForResult().intent;
		// Clearing the active network makes the screen's connectivity check fail.
		shadowOf((ConnectivityManager) bind.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// The latest dialog is remembered, so the test can show later that no progress dialog
		// opened.
		Dialog last = ShadowDialog.getLatestDialog();
		// This delivers the rescan result as if the scanner had returned QR-D3.
		shadowOf(bind).receiveResult(rescan, Activity.RESULT_OK, new Intent().putExtra("result", "QR-D3"));
		assertTrue(bind.isFinishing());
		// A freshly launched bind screen also finishes at once without a network.
		assertTrue(Host.launch(BindDeviceActivity.class, new Intent(bind, BindDeviceActivity.class).putExtra("DEVICE_CODE", "QR-D3")).isFinishing());
		assertEquals("手机无网络，请检查网络连接", toast());
		// No new dialog appeared, so no check of the code was started.
		assertTrue(ShadowDialog.getLatestDialog() == last);
	}
}
