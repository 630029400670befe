// A small working replacement of the afinal library's AjaxCallBack: the callbacks of a download.
package net.tsz.afinal.http;

/**
 * Lacks afinal's progress-rate settings.
 */
public abstract class AjaxCallBack<T> {

	public void onStart() {
	}

	public void onLoading(long count, long current) {
	}

	public void onSuccess(T t) {
	}

	public void onFailure(Throwable t, String strMsg) {
	}
}
