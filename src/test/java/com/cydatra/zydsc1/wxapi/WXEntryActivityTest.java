/*
 * Checks that WXEntryActivity, resolved by class name through the package manager, is exported by
 * the manifest, and that the activity finishes itself as soon as setup completes.
 */
package com.cydatra.zydsc1.wxapi;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

	@Test
	public void weChatCallbackOpensAndCloses() {
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent().setClassName(app, "com.cydatra.zydsc1.wxapi.WXEntryActivity");
		// Resolving through the package manager tests the manifest entry, not just the class.
		ActivityInfo info = app.getPackageManager().resolveActivity(intent, 0).activityInfo;
		assertTrue(info.exported);

		assertTrue(Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get().isFinishing());
	}
}
