// A plain stand-in for the share SDK's WeChat callback screen: it closes once it has opened,
// as the SDK's screen does after handing WeChat's answer on.
package com.umeng.socialize.view;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
