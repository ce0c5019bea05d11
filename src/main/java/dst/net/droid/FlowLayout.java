/*
 * Row-wrapping container in two passes. onMeasure measures each visible child and simulates the
 * wrapping to size itself. onLayout repeats the same wrapping with the measured sizes to place the
 * children. Both passes must keep identical wrap rules, or children land where the measurement
 * reserved no room. Children without FlowLayout.LayoutParams get zero spacing.
 */
package dst.net.droid;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children left to right and starts a new row when the next child does not fit the
 * width. Each child's FlowLayout.LayoutParams give the gap after it and under its row.
 */
public class FlowLayout extends ViewGroup {

    public static class LayoutParams extends ViewGroup.LayoutParams {
        final int horizontalSpacing;
        final int verticalSpacing;

        public LayoutParams(int horizontalSpacing, int verticalSpacing) {
            super(WRAP_CONTENT, WRAP_CONTENT);
            this.horizontalSpacing = horizontalSpacing;
            this.verticalSpacing = verticalSpacing;
        }
    }

    public FlowLayout(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // With no width limit, maxWidth is Integer.MAX_VALUE, so nothing ever wraps and all
        // children sit on one row.
        int maxWidth = (widthMode == MeasureSpec.UNSPECIFIED) ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        // A child may be at most the content width wide. Its height is left unbounded, so each
        // child reports its natural height.
        int childWidthSpec = MeasureSpec.makeMeasureSpec(Math.max(0, maxWidth),
                (widthMode == MeasureSpec.UNSPECIFIED) ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        int x = 0, y = 0, rowHeight = 0, usedWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            child.measure(childWidthSpec, childHeightSpec);
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            // A child that starts a row is never moved down, even when it is wider than maxWidth,
            // so a too-wide child gets a row of its own. Example: maxWidth 100, widths 60 and 50,
            // hSpacing 10. The second child would start at x 70, and 70 + 50 > 100, so it moves to
            // the next row.
            if (x > 0 && x + w > maxWidth) {
                x = 0;
                y += rowHeight;
                rowHeight = 0;
            }
            // usedWidth leaves out the trailing horizontal spacing, while rowHeight includes
            // vSpacing, so the last row's vertical gap is counted in the height.
            usedWidth = Math.max(usedWidth, x + w);
            x += w + hSpacing(child);
            rowHeight = Math.max(rowHeight, h + vSpacing(child));
        }

        int width = usedWidth + getPaddingLeft() + getPaddingRight();
        int height = y + rowHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // This width comes from the bounds assigned to the view, and it matches onMeasure only
        // when the parent granted the measured width.
        int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
        int x = 0, y = 0, rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            if (x > 0 && x + w > maxWidth) {
                x = 0;
                y += rowHeight;
                rowHeight = 0;
            }
            int left = getPaddingLeft() + x, top = getPaddingTop() + y;
            child.layout(left, top, left + w, top + h);
            x += w + hSpacing(child);
            rowHeight = Math.max(rowHeight, h + vSpacing(child));
        }
    }

    private static int hSpacing(View child) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        return (lp instanceof LayoutParams) ? ((LayoutParams) lp).horizontalSpacing : 0;
    }

    private static int vSpacing(View child) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        return (lp instanceof LayoutParams) ? ((LayoutParams) lp).verticalSpacing : 0;
    }
}
