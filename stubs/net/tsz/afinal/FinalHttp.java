// A small working replacement of the afinal library's FinalHttp: downloads a URL to a file
// on a thread of its own and calls back on the main thread.
package net.tsz.afinal;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import net.tsz.afinal.http.AjaxCallBack;

public class FinalHttp {

	/**
	 * Returns nothing here, unlike afinal, whose download gives back a handler that can stop the
	 * transfer.
	 */
	public void download(final String url, final String target, final AjaxCallBack<File> callBack) {
		final Handler main = new Handler(Looper.getMainLooper());
		main.post(callBack::onStart);
		new Thread(() -> {
			try (InputStream in = new URL(url).openStream()) {
				long size = Files.copy(in, Paths.get(target), StandardCopyOption.REPLACE_EXISTING);
				main.post(() -> {
					callBack.onLoading(size, size);
					callBack.onSuccess(new File(target));
				});
			} catch (Exception e) {
				main.post(() -> callBack.onFailure(e, e.getMessage()));
			}
		}).start();
	}
}
