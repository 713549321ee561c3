package com.zalrevio.launcher.allapps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws the private space section background in the all apps recycler view
 */
public class PrivateSpaceSectionDecorator extends RecyclerView.ItemDecoration {

    private final Context mContext;
    private final AllAppsGridAdapter mAdapter;
    private final Paint mPaint;
    private final Path mTmpPath = new Path();
    private final RectF mTmpRect = new RectF();

    public PrivateSpaceSectionDecorator(Context context, AllAppsGridAdapter adapter) {
        mContext = context;
        mAdapter = adapter;
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(ContextCompat.getColor(context, 2131100456));
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (!(parent instanceof AllAppsRecyclerView) || !mAdapter.isPrivateSpaceVisible()) {
            return;
        }

        AllAppsRecyclerView rv = (AllAppsRecyclerView) parent;
        int mainSectionCount = mAdapter.getRegularCount();
        int privateSectionCount = mAdapter.getPrivateCount();
        int appsPerRow = mAdapter.getAppsPerRow();
        int radius = mContext.getResources().getDimensionPixelSize(2131166165);
        float contentOffsetY = rv.getContentTranslationY();
        // Ceiling division, e.g. 7 private apps at 4 per row gives (7+3)/4 = 2 rows.
        int privateSectionRows = privateSectionCount > 0
                ? (privateSectionCount + appsPerRow - 1) / appsPerRow : 0;

        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position2 = parent.getChildAdapterPosition(child);
            // Child bounds are shifted by the content translation so the background follows
            // content that is translated while the layout bounds stay put.
            float childTop = contentOffsetY + child.getTop();
            float childBottom = contentOffsetY + child.getBottom();

            // The header sits at the adapter position just after the regular apps, so position
            // equals the regular count.
            if (position2 == mainSectionCount) {
                // Draw background for the private space header
                // The header is the item right after the regular section
                mTmpRect.set(child.getLeft(), childTop, child.getRight(), childBottom);
                mTmpPath.reset();
                // With no private apps there are no rows below to join onto, so the header gets
                // all four corners rounded.
                if (privateSectionCount == 0) {
                    // No private apps below, round all corners
                    mTmpPath.addRoundRect(
                            mTmpRect, radius, radius, Path.Direction.CW);
                } else {
                    // Square bottom corners let the header run straight into the first private row
                    // drawn under it.
                    float[] corners = {
                            radius, radius, radius, radius,  // top corners (clockwise from top-left)
                            0, 0, 0, 0                       // bottom corners - square
                    };
                    mTmpPath.addRoundRect(mTmpRect, corners, Path.Direction.CW);
                }
                canvas.drawPath(mTmpPath, mPaint);
            } else if (position2 > mainSectionCount && position2 <= mainSectionCount + privateSectionCount) {
                // Draw background for each row of the private space section, from its first item
                int privateIndex = position2 - mainSectionCount - 1;
                // Only the first item of each row draws, and the rectangle spans to the recycler's
                // right padding edge so one shape covers the whole row.
                if (privateIndex % appsPerRow == 0) {
                    int rowIndex = privateIndex / appsPerRow;
                    float rowBottom = childTop + child.getHeight();
                    mTmpRect.set(
                            child.getLeft(),
                            childTop,
                            rv.getRight() - rv.getPaddingRight(),
                            rowBottom);
                    mTmpPath.reset();

                    // The last row gets rounded bottom corners to close the section; the rows
                    // above stay square so the background reads as one block.
                    boolean isLastRow = rowIndex == privateSectionRows - 1;

                    if (isLastRow) {
                        // Round the bottom corners on the last row
                        float[] corners = {
                                0, 0, 0, 0,                     // top corners - square
                                radius, radius, radius, radius  // bottom corners (clockwise from top-left)
                        };
                        mTmpPath.addRoundRect(mTmpRect, corners, Path.Direction.CW);
                    } else {
                        mTmpPath.addRect(mTmpRect, Path.Direction.CW);
                    }
                    canvas.drawPath(mTmpPath, mPaint);
                }
            }
        }

        // Invalidate to ensure smooth redraw during content offset changes
        if (contentOffsetY != 0) {
            parent.invalidate();
        }
    }
}
