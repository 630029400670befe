/*
 * Robolectric tests of ShareActivity that serve a goods page and its pictures from a local HTTP
 * server, so the activity's downloads go over real sockets. Each test calls open(), which sets the
 * page HTML and then builds the activity with a share URL that points at that server. Picture
 * tests poll with waitFor, which idles the main looper so download callbacks posted there can run.
 * Saved files are read back from ImageDownloader in the shadow external storage, and each
 * picture's bytes are its own path, so a file shows which source it came from.
 */
package com.cydatra.zydsc1;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
	private HttpServer server;
	private String base;
	private String page;

	@Before
	public void setUp() throws Exception {
		// Serves the goods page, a 404 for missing.jpg and any other path's name as a picture.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// getPath drops the query, so goods?id=77 still matches /goods. The page field is read
			// on every request, which is why open() can set it after the server has started.
			byte[] body = (path.equals("/goods") ? page : path).getBytes(StandardCharsets.UTF_8);
			// missing.jpg still sends its path as the body but with status 404, which makes its
			// download fail.
			exchange.sendResponseHeaders(path.equals("/missing.jpg") ? 404 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Makes any AsyncTask run its background work at once, on the thread that executes it,
		// instead of on a pool.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private ShareActivity open(String pictures) {
		page = "<div class=\"fx_bigpic\">" + pictures + "</div>";
		Intent intent = new Intent().putExtra("shareUrl", base + "goods?id=77");
		return Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Runs at most 300 rounds of 10 ms, about three seconds. On timeout it returns quietly and
		// leaves the check to the test's asserts.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(getMainLooper()).idle();
		}
	}

	private static File image(int n) {
		return new File(Environment.getExternalStorageDirectory(), "ImageDownloader/shareImage_" + n + ".jpg");
	}

	private static View shareButton(ShareActivity activity) {
		return activity.findViewById(R.id.rl_titile_bar_right);
	}

	private ShareActivity openAndDownloadAll() throws Exception {
		// The leading empty p and div hold no img. The loop then adds five div pictures and five p
		// pictures, interleaved, ten in all.
		String pictures = "<p></p><div></div>";
		for (int i = 0; i < 5; i++) {
			pictures += "<div><img src=\"/d" + i + ".jpg\"></div><p><img src=\"/p" + i + ".jpg\"></p>";
		}
		ShareActivity activity = open(pictures);
		waitFor(() -> shareButton(activity).getVisibility() == View.VISIBLE);
		return activity;
	}

	@Test
	public void downloadsAtMostNinePicturesOfPThenDivAndShowsTheShareButton() throws Exception {
		ShareActivity activity = openAndDownloadAll();
		WebView webview = activity.findViewById(R.id.activity_buy_share_webview);
		assertEquals(base + "goods?id=77", shadowOf(webview).getLastLoadedUrl());
		assertTrue(webview.getSettings().getJavaScriptEnabled());

		assertEquals(View.VISIBLE, shareButton(activity).getVisibility());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// p pictures come first: p0 to p4 fill files 0 to 4, then d0 to d3 fill files 5 to 8, and
		// d4 is dropped by the cap of nine.
		assertArrayEquals("/p0.jpg".getBytes(), Files.readAllBytes(image(0).toPath()));
		assertArrayEquals("/d3.jpg".getBytes(), Files.readAllBytes(image(8).toPath()));
		assertFalse(image(9).exists());
	}

	@Test
	public void shareButtonSendsThePicturesToWeChatTimeline() throws Exception {
		ShareActivity activity = openAndDownloadAll();
		shareButton(activity).performClick();

		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
		assertEquals("image/*", sent.getType());
		assertEquals("com.tencent.mm.ui.tools.ShareToTimeLineUI", sent.getComponent().getClassName());
		assertEquals("韩国进口饰品", sent.getStringExtra(Intent.EXTRA_TEXT));
		// Kdescription is the text above followed by 77, the id in the share URL that open()
		// builds.
		assertEquals("韩国进口饰品77", sent.getStringExtra("Kdescription"));
		ArrayList<Uri> uris = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(9, uris.size());
		assertTrue(uris.contains(Uri.fromFile(image(8))));
	}

	@Test
	public void anEmptyPageOrAPictureThatFailsClosesTheDialogAndLeavesTheShareButtonHidden() throws Exception {
		// With no pictures there is nothing to wait for, so the dialog must already be closed
		// right after setup.
		open("");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		ShareActivity activity = open("<p><img src=\"/p0.jpg\"></p><p><img src=\"/missing.jpg\"></p>");
		// The condition is always false, so this waits the full three seconds for both downloads,
		// including the 404, to settle.
		waitFor(() -> false);
		assertTrue(image(0).exists());
		// One good picture is not enough: a single failed download keeps the share button hidden.
		assertEquals(View.GONE, shareButton(activity).getVisibility());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void backClosesTheShareScreen() {
		ShareActivity activity = open("no pictures");
		activity.findViewById(R.id.btnBack).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void linksDialANumberOrLoadInTheWebView() {
		ShareActivity activity = open("no pictures");
		WebView webview = activity.findViewById(R.id.activity_buy_share_webview);
		shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview, "tel:12345");
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:12345", dial.getDataString());

		// A tel link whose number is not digits starts no activity.
		shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview, "tel:shop");
		assertNull(shadowOf(activity).getNextStartedActivity());

		shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview, base + "other");
		assertEquals(base + "other", shadowOf(webview).getLastLoadedUrl());
	}

	@Test
	public void pageBridgeLogsTheHtml() {
		WebView webview = open("no pictures").findViewById(R.id.activity_buy_share_webview);
		Object bridge = shadowOf(webview).getJavascriptInterface("android");
		((ShareActivity.InJavaScriptLocalObj) bridge).showSource("<html>x</html>");
		assertEquals("<html>x</html>", ShadowLog.getLogsForTag("---HTML----").get(0).msg);
	}
}
