// Stand-in for androidx.viewpager2.widget.ViewPager2 (AndroidX ViewPager2): a plain ViewGroup; the code calls only View members on it.
package androidx.viewpager2.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public final class ViewPager2 extends ViewGroup {

    public ViewPager2(Context context) {
        super(context);
    }

    /** Shows one page at a time: every child fills the pager. */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Children overlap; ViewPager2 itself lays out only its internal RecyclerView, which
            // pages.
            child.layout(0, 0, r - l, b - t);
        }
    }
}
