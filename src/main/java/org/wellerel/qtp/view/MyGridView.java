/*
 * GridView that, inside a scrolling parent, measures itself tall enough to show every row instead
 * of scrolling on its own.
 */
package org.wellerel.qtp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class MyGridView extends GridView {

    public MyGridView(Context context) {
        super(context);
    }

    public MyGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MyGridView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec,
                             int heightMeasureSpec) {
        // 必须重写该方法，使其包裹内容，否则不会显示(ScollView/NestScrollView)
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        // AT_MOST with Integer.MAX_VALUE >> 2, the largest size a MeasureSpec's 30-bit size field
        // can hold, makes GridView measure all rows and report their full height.
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
