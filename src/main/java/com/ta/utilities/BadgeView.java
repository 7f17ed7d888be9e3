/*
 * TextView subclass with only the layout-inflation constructors; it adds no behaviour of its own,
 * so layouts can name it as a separate type.
 */
package com.ta.utilities;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The header's count of unread chats. BaseActivity.updateChatCount sets its text and hides it at 0.
 */
public class BadgeView extends TextView {

	public BadgeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BadgeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
