/*
 * Draws a sticky header over a RecyclerView, with the adapter deciding which items are sticky,
 * which layout each header uses and how it is bound. On every onDrawOver pass, the first visible
 * child's position is mapped to a header position, a fresh header view is inflated, bound,
 * measured and laid out at the top. It is then drawn either in place or pushed up by the next
 * sticky child that reaches its bottom edge. measureHeader stores the header height that
 * findNextHeader then reads, so the measuring step must come first.
 */
package ru.zenrenix.taxophone.view.view;

import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

public class StickyHeaderDecoration extends RecyclerView.ItemDecoration {

    private final StickyHeaderAdapter adapter;

    /**
     * Written by measureHeader and read by findNextHeader during the same draw pass.
     */
    private int headerHeight;

    public StickyHeaderDecoration(@NonNull StickyHeaderAdapter adapter) {
        this.adapter = adapter;
    }

    private void drawChild(@NonNull Canvas canvas, @NonNull View child) {
        canvas.save();
        canvas.translate(0, 0);
        child.draw(canvas);
        canvas.restore();
    }

    private void measureHeader(@NonNull ViewGroup parent, @NonNull View header) {
        // The width is fixed to the list's width, and the height is UNSPECIFIED so the header
        // takes the height its own layout params ask for.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);

        int horizontalPadding = parent.getPaddingLeft() + parent.getPaddingRight();
        int verticalPadding = parent.getPaddingTop() + parent.getPaddingBottom();

        header.measure(ViewGroup.getChildMeasureSpec(widthSpec, horizontalPadding, header.getLayoutParams().width),
                ViewGroup.getChildMeasureSpec(heightSpec, verticalPadding, header.getLayoutParams().height));

        int left = 0;
        int top = 0;

        // Laid out at 0,0, so the header's bottom equals its measured height, which is the edge
        // compared against in findNextHeader.
        header.layout(left, top, left + header.getMeasuredWidth(), top + header.getMeasuredHeight());

        headerHeight = header.getMeasuredHeight();
    }

    @Nullable
    private View findNextHeader(@NonNull RecyclerView parent, int headerBottom, int headerPos) {
        View nextHeader = null;

        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);

            int margin = 0;
            // For a sticky child, margin is the header height minus the child height; a 48 px
            // header over a 40 px child gives 8, pushing that child's bottom 8 px lower when its
            // top is below 0.
            if (headerPos != i && adapter.isSticky(parent.getChildAdapterPosition(child))) {
                margin = headerHeight - child.getHeight();
            }

            int topOfChild = child.getTop();

            int top = topOfChild > 0 ? child.getBottom() + margin : child.getBottom();

            // Picks the first child that straddles the header's bottom edge, with its top at or
            // above the edge and its adjusted bottom below it.
            if (top > headerBottom && child.getTop() <= headerBottom) {
                nextHeader = child;
                break;
            }
        }

        return nextHeader;
    }

    private View createHeaderView(int headerPos, RecyclerView parent) {
        int header = adapter.getHeaderLayoutId(headerPos);

        // A new view is inflated and bound on every draw, so no header view is reused between
        // frames.
        View holder = LayoutInflater.from(parent.getContext()).inflate(header, parent, false);

        adapter.bindHeader(holder, headerPos);

        return holder;
    }

    private void drawPushedHeader(Canvas canvas, @NonNull View header, @NonNull View next) {
        // Draw the header shifted up so that it ends at the top of the next header
        canvas.save();
        // With the next header's top at 30 and a header height of 48, the canvas shifts by -18 and
        // the header's lower part meets the next one.
        canvas.translate(0, next.getTop() - header.getHeight());
        header.draw(canvas);
        canvas.restore();
    }

    @Override
    public void onDrawOver(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.onDrawOver(canvas, parent, state);

        View firstView = parent.getChildAt(0);
        // Nothing is drawn for an empty list or for a first child with no adapter position.
        if (firstView == null) {
            return;
        }

        // Get the sticky header for this position.
        int firstPosition = parent.getChildAdapterPosition(firstView);
        if (firstPosition == RecyclerView.NO_POSITION) {
            return;
        }

        int headerPos = adapter.getHeaderPositionForItem(firstPosition);
        View header = createHeaderView(headerPos, parent);

        // Width and height of each header needs to be set before it can be rendered
        // and needs to be reset each time.
        measureHeader(parent, header);

        // Find next view with sticky header and if it's positioned such that the
        // current header needs to be pushed up and out of the way, shift drawing
        // region accordingly
        View nextHeader = findNextHeader(parent, header.getBottom(), headerPos);

        // Only a sticky straddling child pushes the header; a plain item under it leaves the
        // header drawn at the top.
        if (nextHeader != null && adapter.isSticky(parent.getChildAdapterPosition(nextHeader))) {
            drawPushedHeader(canvas, header, nextHeader);
        } else {
            drawChild(canvas, header);
        }
    }

    /**
     * All positions passed in are adapter positions, and getHeaderPositionForItem gives the
     * position later used for the layout id and binding.
     */
    public interface StickyHeaderAdapter {
        boolean isSticky(int itemPosition);

        @LayoutRes
        int getHeaderLayoutId(int headerPosition);

        void bindHeader(@NonNull View header, int headerPosition);

        int getHeaderPositionForItem(int itemPosition);
    }
}
