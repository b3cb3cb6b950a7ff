/*
 * Lays its children out in a grid of exact sizes. One child fills the view. Two children are
 * stacked in portrait or placed side by side in landscape. Three or more fill two columns in
 * portrait or two rows in landscape. onMeasure works out the orientation from the measure spec
 * sizes and stores it in screenRotation, and onLayout reuses that value, so layout depends on
 * measure having run first. Each measure spec for a child is 8 pixels smaller than its share.
 */
package in.appear.client.ui.inroom;

import android.content.Context;
import android.support.annotation.IntDef;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class SquareGridLayout extends ViewGroup {

    private static final int ROTATION__PORTRAIT = 0;
    private static final int ROTATION__LANDSCAPE = 1;

    @Rotation
    private int screenRotation;
    /**
     * These four fields hold packed EXACTLY measure specs, not pixel sizes, and are rebuilt on
     * every measure pass.
     */
    private int halfMeasureWidth;
    private int fullMeasureWidth;
    private int halfMeasureHeight;
    private int fullMeasureHeight;

    @IntDef({ROTATION__PORTRAIT, ROTATION__LANDSCAPE})
    private @interface Rotation {
    }

    public SquareGridLayout(Context context) {
        super(context);
    }

    public SquareGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The super call sets this view's measured size first, which calculateWidthsAndHeights
        // reads.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        calculateWidthsAndHeights();
        calculateScreenRotation(widthMeasureSpec, heightMeasureSpec);
        switch (getChildCount()) {
            case 0:
                break;
            case 1:
                measureOneChild();
                break;
            case 2:
                measureTwoChildren();
                break;
            default:
                measureThreeOrMoreChildren();
        }
    }

    private void calculateWidthsAndHeights() {
        // Example: a measured width of 1080 gives a full width of 1072 and a half width of 540 - 8
        // = 532.
        fullMeasureWidth = MeasureSpec.makeMeasureSpec(getMeasuredWidth() - 8, MeasureSpec.EXACTLY);
        halfMeasureWidth = MeasureSpec.makeMeasureSpec(getMeasuredWidth() / 2 - 8, MeasureSpec.EXACTLY);
        fullMeasureHeight = MeasureSpec.makeMeasureSpec(getMeasuredHeight() - 8, MeasureSpec.EXACTLY);
        halfMeasureHeight = MeasureSpec.makeMeasureSpec(getMeasuredHeight() / 2 - 8, MeasureSpec.EXACTLY);
    }

    private void measureOneChild() {
        View child = getChildAt(0);
        child.measure(fullMeasureWidth, fullMeasureHeight);
    }

    private void measureTwoChildren() {
        // Two children in portrait each get the full width and half the height; in landscape it is
        // the reverse.
        int width = (screenRotation == ROTATION__PORTRAIT) ?
                fullMeasureWidth : halfMeasureWidth;
        int height = (screenRotation == ROTATION__PORTRAIT) ?
                halfMeasureHeight : fullMeasureHeight;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(width, height);
        }
    }

    private void measureThreeOrMoreChildren() {
        // Example: in portrait with 5 children and a height of 1920, each child gets the half
        // width and a height of 1920 / 3 - 8 = 632.
        int childWidth = (screenRotation == ROTATION__PORTRAIT)
                ? halfMeasureWidth
                : generateCorrectDimension(getChildCount(), getMeasuredWidth());
        int childHeight = (screenRotation == ROTATION__PORTRAIT)
                ? generateCorrectDimension(getChildCount(), getMeasuredHeight())
                : halfMeasureHeight;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(childWidth, childHeight);
        }
    }

    private int generateCorrectDimension(int childCount, int fullScreenDimension) {
        // Rounds half the count up, so an odd count gets one more row or column. Example: 5 gives
        // 3. Only counts of 3 or more reach this method, so pieceSize is at least 2.
        int pieceSize = (childCount + 1) / 2;
        return MeasureSpec.makeMeasureSpec(fullScreenDimension / pieceSize - 8, MeasureSpec.EXACTLY);
    }

    private void calculateScreenRotation(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // A square size, where width equals height, counts as portrait.
        this.screenRotation = (width > height) ?
                ROTATION__LANDSCAPE : ROTATION__PORTRAIT;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // After these steps, l and t are the left and top padding, and r and b are the measured
        // size minus the right and bottom padding. Subtracting l and t and then adding them back
        // leaves r and b as they were.
        r = this.getMeasuredWidth() - this.getPaddingRight();
        b = this.getMeasuredHeight() - this.getPaddingBottom();
        l = this.getPaddingLeft();
        t = this.getPaddingTop();
        r = r - l;
        b = b - t;
        r += l;
        b += t;
        switch (getChildCount()) {
            case 0:
                break;
            case 1:
                layoutOneChild(l, t, r, b);
                break;
            case 2:
                layoutTwoChildren(l, t, r, b);
                break;
            default:
                layoutThreeOrMoreChildren(l, t, r, b);
        }
    }

    private void layoutOneChild(int l, int t, int r, int b) {
        View child = getChildAt(0);
        child.layout(l, t, r, b);
    }

    private void layoutTwoChildren(int l, int t, int r, int b) {
        View firstChild = getChildAt(0);
        View secondChild = getChildAt(1);
        if (screenRotation == ROTATION__PORTRAIT) {
            // The split is at b / 2. Example: with no padding and b = 1000, the first child covers
            // 0 to 500 and the second 500 to 1000.
            firstChild.layout(l, t, r, b / 2);
            secondChild.layout(l, b / 2, r, b);
        } else {
            firstChild.layout(l, t, r / 2, b);
            secondChild.layout(r / 2, t, r, b);
        }
    }

    private void layoutThreeOrMoreChildren(int l, int t, int r, int b) {
        int numCols = (screenRotation == ROTATION__PORTRAIT)
                ? 2
                : (getChildCount() + 1) / 2;
        int numRows = (screenRotation == ROTATION__PORTRAIT)
                ? (getChildCount() + 1) / 2
                : 2;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Column is i % numCols and row is i / numCols, and cells start from 0 with width r /
            // numCols. Example: portrait, 3 children, r = 1080 and b = 1920 give 2 columns and 2
            // rows. Child 2 then spans left 0, right 540, top 960, bottom 1920.
            int left = (i % numCols) * (r / numCols);
            int right = (i % numCols + 1) * (r / numCols);
            int top = (i / numCols) * (b / numRows);
            int bottom = (i / numCols + 1) * (b / numRows);
            child.layout(left, top, right, bottom);
        }
    }
}
