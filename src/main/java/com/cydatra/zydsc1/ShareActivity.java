/*
 * Shows a page in a WebView while a background task fetches the same URL's HTML, picks up to nine
 * image URLs and downloads each one to external storage. onCreate loads the page and posts a
 * message to the handler, which shows a progress dialog and starts GetImageUrlsTask. The task's
 * result feeds saveImage once per URL. Each finished download is appended to files, and when the
 * count matches imageNumber the dialog closes and the share button appears. That button sends
 * every downloaded file in one multi-image share.
 */
package com.cydatra.zydsc1;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.htmlparser.NodeFilter;
import org.htmlparser.Parser;
import org.htmlparser.filters.AndFilter;
import org.htmlparser.filters.HasAttributeFilter;
import org.htmlparser.filters.NodeClassFilter;
import org.htmlparser.filters.TagNameFilter;
import org.htmlparser.tags.ImageTag;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;

@SuppressLint("JavascriptInterface")
public class ShareActivity extends Activity {
	private Parser htmlParser;
	private WebView webview;
	/**
	 * Downloaded image files, filled by the download success callbacks and read by the share
	 * button.
	 */
	private List<File> files;
	private FinalHttp fh;
	private LinearLayout rl_titile_bar_right;
	private ProgressDialog progressDialog = null;
	private String shareUrl = null;
	/**
	 * Counts the downloads started by saveImage, and serves both as the next file index and as the
	 * target size for files.
	 */
	private int imageNumber = 0;
	private String kDescription="韩国进口饰品";
	private static final String LOG_TAG = "ImageDownloader";

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_share);
		// The folder is created only when external storage is mounted, and mkdir makes just this
		// one level.
		if (hasSdcard()) {
			String pathName = Environment.getExternalStorageDirectory()
					+ File.separator + "ImageDownloader";
			File file = new File(pathName);
			if (!file.isDirectory()) {
				file.mkdir();
			}

		}
		// 创建显示进度对话框
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("请耐心等待...");

		shareUrl = getIntent().getStringExtra("shareUrl");

		webview = findViewById(R.id.activity_buy_share_webview);
		rl_titile_bar_right = findViewById(R.id.rl_titile_bar_right);

		rl_titile_bar_right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
				sendIntent.setType("image/*");
				// The text after "id=" in the page URL is appended to the description, so a URL
				// ending in ?id=42 gives kDescription followed by "42".
				String shareText=shareUrl.split("id=")[1];
				sendIntent.putExtra("Kdescription", kDescription+shareText);
				sendIntent.putExtra(Intent.EXTRA_TEXT, kDescription);
				ArrayList<Uri> uris = new ArrayList<Uri>();
				for (File f : files) {
					uris.add(Uri.fromFile(f));
					
				}
				sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
				// Names one activity in another package directly instead of offering a chooser.
				sendIntent.setComponent(new ComponentName("com.tencent.mm",
						"com.tencent.mm.ui.tools.ShareToTimeLineUI"));
				startActivity(sendIntent);
			}
		});
		ImageView btnBack = findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		webview.getSettings().setJavaScriptEnabled(true);

		webview.addJavascriptInterface(new InJavaScriptLocalObj(), "android");

		webview.loadUrl(shareUrl);

		// This list must exist before the handler message is processed, since the download
		// callbacks append to it.
		files = new ArrayList<File>();
		
		// The message is queued rather than handled now, so the dialog and the parse task start
		// only after onCreate returns.
		handler.sendEmptyMessage(1);
		webview.setWebViewClient(new MyWebViewClient());
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				progressDialog.show();
				// 开始异步线程访问网络获取图片连接列表
				new GetImageUrlsTask().execute();
				break;
			default:
				break;
			}

		}
	};

	/**
	 * Fetches and parses shareUrl itself, apart from the WebView load, and searches the first div
	 * with class fx_bigpic. It takes the first image of each P inside it, then of each DIV,
	 * stopping at nine. With six P images and five DIV images, the list holds all six P images
	 * plus the first three DIV images.
	 */
	private List<String> parserDwPost() throws ParserException {
		List<String> imageUrlList = new ArrayList<String>();
		htmlParser = new Parser(shareUrl);
		htmlParser.setEncoding("UTF-8");

		NodeFilter divFilterFirstScreen = new AndFilter(new TagNameFilter(
				"div"), new HasAttributeFilter("class", "fx_bigpic"));
		NodeList divOfTab1 = htmlParser
				.extractAllNodesThatMatch(divFilterFirstScreen);
		// With no matching div, or one without children, the list is returned empty.
		if (divOfTab1 != null && divOfTab1.size() > 0
				&& divOfTab1.elementAt(0).getChildren() != null) {
			NodeList itemLiListP = divOfTab1.elementAt(0).getChildren()
					.extractAllNodesThatMatch(new TagNameFilter("P"), true);
			NodeList itemLiListD = divOfTab1.elementAt(0).getChildren()
					.extractAllNodesThatMatch(new TagNameFilter("DIV"), true);

			if (itemLiListP != null && itemLiListP.size() > 0) {
				for (int i = 0; i < itemLiListP.size(); i++) {

					if (itemLiListP.elementAt(i).getChildren() == null) continue;
					NodeList imageItem = itemLiListP.elementAt(i)
							.getChildren()
							.extractAllNodesThatMatch(
									new NodeClassFilter(ImageTag.class), true);
					if (imageItem != null && imageItem.size() > 0
							&& imageUrlList.size() < 9) {
						String imageUrl = ((ImageTag) imageItem.elementAt(0))
								.getImageURL();
						System.out.println(imageUrl);
						imageUrlList.add(imageUrl);

					}
				}
			}
			if (itemLiListD != null && itemLiListD.size() > 0) {
				for (int i = 0; i < itemLiListD.size(); i++) {

					if (itemLiListD.elementAt(i).getChildren() == null) continue;
					NodeList imageItem = itemLiListD.elementAt(i)
							.getChildren()
							.extractAllNodesThatMatch(
									new NodeClassFilter(ImageTag.class), true);
					if (imageItem != null && imageItem.size() > 0
							&& imageUrlList.size() < 9) {
						String imageUrl = ((ImageTag) imageItem.elementAt(0))
								.getImageURL();
						System.out.println(imageUrl);
						imageUrlList.add(imageUrl);
					}
				}
			}

		}
		return imageUrlList;
	}

	/**
	 * 检查手机上的外部存储是否已挂载
	 */
	public boolean hasSdcard() {
		// 得到当前外部存储设备的状态
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	class GetImageUrlsTask extends AsyncTask<String, String, List<String>> {
		private List<String> imageUrlList = new ArrayList<String>();

		@Override
		protected List<String> doInBackground(String... param) {				
				// If parsing fails, the list stays the empty one created above, and onPostExecute
				// treats that as nothing to download.
				try {
				     imageUrlList = parserDwPost();
				} catch (ParserException e) {
					e.printStackTrace();
				}
				return imageUrlList;
		}

		@Override
		protected void onPostExecute(List<String> result) {
			// 当解析完成后执行此方法
			imageNumber=0;
			if (result != null && result.size() > 0) {
				for (String imageUrl : result) {
					saveImage(imageUrl);
				}

			} else {
				progressDialog.dismiss();
			}

		}

	}

	/**
	 * Downloads one image to ImageDownloader/shareImage_N.jpg, where N is imageNumber at call
	 * time, so the third URL goes to shareImage_2.jpg. An old file with that name is deleted
	 * first.
	 */
	private void saveImage(String imageUrl) {
		String savePath = Environment.getExternalStorageDirectory()
				+ File.separator + "ImageDownloader" + File.separator
				+ "shareImage_" + imageNumber + ".jpg";
		File file = new File(savePath);
		if (file.exists()) {
			file.delete();
		}
		fh = new FinalHttp();

		fh.download(imageUrl, savePath, new AjaxCallBack<File>() {
			@Override
			public void onStart() {
				super.onStart();
			}

			@SuppressLint("DefaultLocale")
			@Override
			public void onLoading(long count, long current) {
				super.onLoading(count, current);
			}

			@Override
			public void onSuccess(File t) {
				super.onSuccess(t);
				files.add(t);
				// All URLs are passed to saveImage in one loop, so imageNumber already equals the
				// number of downloads started, and this check passes only when every one has
				// arrived.
				if (files.size() == imageNumber) {
					progressDialog.dismiss();
					rl_titile_bar_right.setVisibility(View.VISIBLE);
				}

			}

			@Override
			public void onFailure(Throwable t, String strMsg) {
				super.onFailure(t, strMsg);
				// After a failure the dialog closes, and files can no longer reach imageNumber, so
				// the share button is not shown.
				progressDialog.dismiss();
			}

		});

		// The counter is incremented after the download is requested, so the file name above used
		// the old value.
		imageNumber++;
	}

	/**
	 * Page scripts see this object as android, and showSource only logs the HTML it is given.
	 */
	final class InJavaScriptLocalObj {
		@JavascriptInterface
		public void showSource(String html) {
			Log.d("---HTML----", html);
		}

	}

	private class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// For tel: links, the part after the prefix must parse as a long: tel:12345 opens the
			// dialer with 12345, while tel:123-45 fails to parse and is ignored.
			if (url.startsWith("tel:")) {
				String[] telNum = url.split("tel:");
				// 使用Intent.ACTION_CALL的话，是直接拨打号码，否则则按下拨号键跳转到拨号面板
				long num = -1;
				try {
					num = Long.parseLong(telNum[1]);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				if (num != -1) {
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
							+ telNum[1]));
					ShareActivity.this.startActivity(intent);
				}
			} else {
				view.loadUrl(url);
			}
			// Returns true for every URL, since each one is either handled above or loaded into
			// this WebView.
			return true;
		}
	}

}
