/*
 * Keyboard detector installed as a global layout listener. Each layout pass compares the window's
 * visible bottom with the root view's height. It calls OnKeyboardChangedListener only when the
 * shown flag or the keyboard height differs from the last pass.
 */
package engine;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Measures the visible frame of the window against its root view on each layout pass. A gap of
 * more than 15% of the root view at the bottom is taken as the soft keyboard. The listener
 * hears only changes: (shown, keyboard height, visible bottom, root height).
 */
class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private final View mView;
    private final OnKeyboardChangedListener mListener;
    private final Rect mFrame = new Rect();
    private boolean mShown = false;
    private int mHeight = 0;

    GlobalLayoutListener(View view, OnKeyboardChangedListener listener) {
        mView = view;
        mListener = listener;
    }

    @Override
    public void onGlobalLayout() {
        mView.getWindowVisibleDisplayFrame(mFrame);
        int rootHeight = mView.getRootView().getHeight();
        // Example: a root of 2000 with visible bottom 1200 gives 800, above the threshold
        // 2000*15/100 = 300, so shown; a bottom of 1900 gives 100, not shown.
        int height = Math.max(rootHeight - mFrame.bottom, 0);
        boolean shown = height > rootHeight * 15 / 100;
        if (!shown) {
            // Below the threshold the gap is forced to 0, so changes within a small gap never
            // trigger onChange.
            height = 0;
        }
        if (shown != mShown || height != mHeight) {
            mShown = shown;
            mHeight = height;
            mListener.onChange(shown, height, mFrame.bottom, rootHeight);
        }
    }
}
