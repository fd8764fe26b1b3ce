/*
 * Turns touches on a RecyclerView into tap and long-press callbacks that carry the touched child
 * view and its adapter position. Intercepted events are fed to a GestureDetector. A tap is
 * reported from onInterceptTouchEvent once the detector sees a completed single tap, and a long
 * press is reported from the detector's own callback.
 */
package ir.melnovio.ui.common;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    private GestureDetector gestureDetector;
    private OnItemTapListener listener;

    public RecyclerItemClickListener(final Context context, final RecyclerView recyclerView,
                                     final OnItemTapListener listener) {
        this.listener = listener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View view = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (view != null && listener != null) {
                    listener.onItemLongClick(view, recyclerView.getChildAdapterPosition(view));
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
        View child = view.findChildViewUnder(e.getX(), e.getY());
        // Because of short-circuiting, the detector only sees events over a child while a listener
        // is set. Returning false never takes the gesture away from the list, so scrolling keeps
        // working. The reported position can be RecyclerView.NO_POSITION.
        if (child != null && listener != null && gestureDetector.onTouchEvent(e)) {
            listener.onItemClick(child, view.getChildAdapterPosition(child));
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    public interface OnItemTapListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }
}
