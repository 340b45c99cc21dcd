/*
 * Builds a horizontal title bar in code: a close button, a container that stretches to hold one
 * caller-supplied title view, and a more button. Callers change the buttons' backgrounds, the
 * right button's visibility and both click listeners through the setters. The children are added
 * in a fixed order, which code outside this class relies on when it reaches the buttons by index.
 */
package com.sina.weibo.lightning.widget.toolbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.sina.weibo.lightning.browser.R;

/**
 * A title bar: a left button, the title content in the middle and a right button.
 */
public class ToolBar extends LinearLayout {

    private final Button leftButton;
    private final Button rightButton;
    private final LinearLayout titleContainer;

    public ToolBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        leftButton = createButton(R.string.toolbar_close);
        titleContainer = new LinearLayout(context);
        titleContainer.setGravity(Gravity.CENTER_VERTICAL);
        rightButton = createButton(R.string.toolbar_more);
        // The order left, title, right fixes the child indexes: getChildAt(0) is the left button
        // and getChildAt(2) the right one.
        addView(leftButton);
        // Zero width with weight 1 gives the container all the width that the two buttons leave
        // free.
        addView(titleContainer, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        addView(rightButton);
    }

    private Button createButton(int text) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setTextColor(getResources().getColor(R.color.toolbar_button_text_color));
        // Keeps the labels in the case written in the string resources instead of the Button
        // default of all caps.
        button.setAllCaps(false);
        return button;
    }

    public void setLeftButtonBackgroundResource(int resId) {
        leftButton.setBackgroundResource(resId);
    }

    public void setRightButtonBackgroundResource(int resId) {
        rightButton.setBackgroundResource(resId);
    }

    public void setRightButtonVisibility(int visibility) {
        rightButton.setVisibility(visibility);
    }

    public void setTitleContentView(View view, ViewGroup.LayoutParams params) {
        // Removes the old title content first, so the container only ever holds the most recently
        // set view.
        titleContainer.removeAllViews();
        titleContainer.addView(view, params);
    }

    public void setButtonClickListener(OnClickListener left, OnClickListener right) {
        leftButton.setOnClickListener(left);
        rightButton.setOnClickListener(right);
    }
}
