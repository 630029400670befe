/*
 * Extends the social-sharing library's callback activity and adds nothing of its own.
 */
package com.cydatra.zydsc1.wxapi;

import com.umeng.socialize.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {

}
