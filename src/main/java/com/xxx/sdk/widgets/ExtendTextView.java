/*
 * A TextView subclass that adds no behaviour; both constructors only pass their arguments on to
 * TextView.
 */
package com.xxx.sdk.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 登录界面里用作可点击文字链接的 TextView (注册, 找回密码).
 */
public class ExtendTextView extends TextView {

	public ExtendTextView(Context context) {
		super(context);
	}

	public ExtendTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
