/* Stand-in of the Facebook app (not to be had here): the vertical reels pager, one page per screen height. */
package androidx.recyclerview.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;

public class RecyclerView extends ViewGroup {
    private int offset;

    public RecyclerView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec), height = MeasureSpec.getSize(heightSpec);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int height = bottom - top;
        for (int i = 0; i < getChildCount(); i++) {
            // Stacks the children one height apart by itself, unlike RecyclerView, which leaves
            // layout to its LayoutManager.
            getChildAt(i).layout(0, i * height - offset, right - left, (i + 1) * height - offset);
        }
    }

    @Override
    public boolean canScrollVertically(int direction) {
        int max = Math.max(0, (getChildCount() - 1) * getHeight());
        return direction > 0 ? offset < max : direction < 0 && offset > 0;
    }

    @Override
    public void scrollBy(int x, int y) {
        int max = Math.max(0, (getChildCount() - 1) * getHeight());
        int next = Math.max(0, Math.min(max, offset + y));
        for (int i = 0; i < getChildCount(); i++) getChildAt(i).offsetTopAndBottom(offset - next);
        offset = next;
    }

    /**
     * Jumps the whole distance at once in this stub, unlike RecyclerView, which animates the
     * scroll.
     */
    public void smoothScrollBy(int x, int y) {
        scrollBy(x, y);
    }

    @Override
    public boolean performAccessibilityAction(int action, Bundle arguments) {
        int direction = action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD ? 1
                : action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD ? -1 : 0;
        if (direction == 0 || !canScrollVertically(direction)) return false;
        scrollBy(0, direction * getHeight());
        return true;
    }

    /** The page now under the middle of the pager. */
    public View currentPage() {
        for (int i = 0; i < getChildCount(); i++) {
            View page = getChildAt(i);
            if (page.getTop() <= getHeight() / 2 && page.getBottom() > getHeight() / 2) return page;
        }
        return null;
    }
}
