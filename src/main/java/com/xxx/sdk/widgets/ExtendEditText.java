/*
 * Adds two behaviours to EditText: a clear icon on the right, and a link to a next field.
 * setClearDrawableVisible attaches or removes the icon and is called on focus and text changes.
 * The touch handler clears the text only while the icon is attached. The next field is reached
 * through either the IME Next action or the Enter key.
 */
package com.xxx.sdk.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.xxx.sdk.core.utils.ResourceUtils;

/**
 * 输入框: 有焦点且有内容时右侧显示清除图标 (R.drawable.x_common_input_clear), 点它清空内容;
 * 设了下一个输入框时, 输入法的"下一项"或回车把焦点移过去.
 */
public class ExtendEditText extends EditText {
	private Drawable clearDrawable;
	private ExtendEditText nextEdit;

	public ExtendEditText(Context context) {
		super(context);
		init(context);
	}

	public ExtendEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		int id = ResourceUtils.getResourceID(context, "R.drawable.x_common_input_clear");
		// An id of 0 means the drawable was not found; clearDrawable then stays null, and every
		// clear-icon step below does nothing.
		if (id != 0) {
			clearDrawable = context.getResources().getDrawable(id);
			// setCompoundDrawables uses the drawable's own bounds, so they are set here to its
			// intrinsic size.
			clearDrawable.setBounds(0, 0, clearDrawable.getIntrinsicWidth(), clearDrawable.getIntrinsicHeight());
		}
		setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (nextEdit != null && actionId == EditorInfo.IME_ACTION_NEXT) {
					nextEdit.requestFocus();
					return true;
				}
				return false;
			}
		});
	}

	public void setClearDrawableVisible(boolean visible) {
		if (clearDrawable == null) {
			return;
		}
		Drawable[] ds = getCompoundDrawables();
		// The indexes are left, top, right and bottom; only the right slot changes.
		setCompoundDrawables(ds[0], ds[1], visible ? clearDrawable : null, ds[3]);
	}

	public void setnextedit(ExtendEditText next) {
		this.nextEdit = next;
		// Makes the keyboard offer a Next action, which the listener set in init handles.
		setImeOptions(EditorInfo.IME_ACTION_NEXT);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (nextEdit != null && keyCode == KeyEvent.KEYCODE_ENTER) {
			nextEdit.requestFocus();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The hit area is the column of the right drawable. Example: with width 300, right padding
		// 10 and total right padding 58, a tap at x from 242 to 290 clears the text.
		if (event.getAction() == MotionEvent.ACTION_UP && clearDrawable != null
				&& getCompoundDrawables()[2] == clearDrawable
				&& event.getX() >= getWidth() - getTotalPaddingRight()
				&& event.getX() <= getWidth() - getPaddingRight()) {
			setText("");
			return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		setClearDrawableVisible(focused && length() > 0);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		setClearDrawableVisible(isFocused() && text.length() > 0);
	}
}
