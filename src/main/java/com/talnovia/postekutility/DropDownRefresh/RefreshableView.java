/*
 * Turns a downward drag on the first AbsListView found among the children into a pull-to-refresh
 * gesture. The constructor puts a zero-height header at index 0. onFinishInflate, or failing that
 * a later layout, finds the list and attaches touchListener to it. The listener moves
 * currentStatus through the pull and release states and grows the header as the finger moves.
 * Releasing past headerHeight makes startRefreshing hold the header open and run the listener off
 * the UI thread. Only finishRefreshing, posted to the main looper when needed, returns the view to
 * the finished state, so until it runs every touch is left to the list.
 */
package com.talnovia.postekutility.DropDownRefresh;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Pull-to-refresh container for a list. It puts a header above its children, hidden at height 0.
 * When the first list inside it is scrolled to the top and the user drags down, the header is
 * pulled into view; releasing after a pull deeper than the header's height starts a refresh: the
 * header says "Refreshing..." and the listener runs on a new thread. finishRefreshing hides the
 * header again. A shorter pull only hides it.
 */
public class RefreshableView extends LinearLayout {

    /**
     * The status values steer onTouch and nothing else: REFRESHING blocks new pulls, and
     * RELEASE_TO_REFRESH decides that lifting the finger starts a refresh; the other two behave
     * the same on release.
     */
    private static final int STATUS_PULL_TO_REFRESH = 0;
    private static final int STATUS_RELEASE_TO_REFRESH = 1;
    private static final int STATUS_REFRESHING = 2;
    private static final int STATUS_REFRESH_FINISHED = 3;

    private static final String TEXT_PULL = "Pull to refresh";
    private static final String TEXT_RELEASE = "Release to refresh";
    private static final String TEXT_REFRESHING = "Refreshing...";

    private TextView header;
    /**
     * Height of the header while refreshing, and the pull needed to start a refresh, in pixels.
     */
    private int headerHeight;
    private AbsListView listView;
    private PullToRefreshListener mListener;

    private int currentStatus = STATUS_REFRESH_FINISHED;
    /**
     * True from the moment a drag down from the top is being followed until the finger lifts.
     */
    private boolean pulling = false;
    /**
     * Raw y where the pull started: the DOWN, or the first MOVE that found the list at its top.
     */
    private float yDown;
    /**
     * Set when the list was at its top at DOWN, or on the first MOVE that finds it there; until
     * then every move is left to the list.
     */
    private boolean trackingDown = false;

    /**
     * Bound to the main looper so finishRefreshing can be called from the listener's worker
     * thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public RefreshableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // 60 dp in pixels; at density 2.0 this is 120 px, so the finger must travel 240 px to
        // reach the release state, because the header follows half the distance.
        headerHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
        // A result of 0 would let any downward move count as past the threshold, so a fixed pixel
        // height stands in.
        if (headerHeight <= 0) {
            headerHeight = 100;
        }
        header = new TextView(context);
        header.setGravity(Gravity.CENTER);
        header.setText(TEXT_PULL);
        // Children from XML are added after this, so the header stays first.
        addView(header, 0, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children from XML exist only now, so this is the first point where the list can be
        // found.
        installTouchListener();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Covers a list added in code after inflation; the search repeats on each layout until one
        // is found.
        if (listView == null) {
            installTouchListener();
        }
    }

    private void installTouchListener() {
        if (listView != null) {
            return;
        }
        // Only the first list found is wired, and it is kept from then on.
        listView = findListView(this);
        if (listView != null) {
            listView.setOnTouchListener(touchListener);
        }
    }

    /**
     * Depth-first in child order, so a list nested inside an earlier child wins over a direct
     * child that comes later.
     */
    private AbsListView findListView(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof AbsListView) {
                return (AbsListView) child;
            }
            if (child instanceof ViewGroup) {
                AbsListView found = findListView((ViewGroup) child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The id is taken for callers that tell several refreshable views apart; this view does not
     * use it.
     */
    public void setOnRefreshListener(PullToRefreshListener listener, int id) {
        mListener = listener;
    }

    /**
     * Hides the header and makes the view ready for the next pull. Safe from any thread.
     */
    public void finishRefreshing() {
        // On the main thread the reset runs at once, so the header is hidden when this returns;
        // elsewhere it is queued, because views may only be changed on the UI thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            resetHeader();
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    resetHeader();
                }
            });
        }
    }

    private void resetHeader() {
        // Clearing trackingDown as well makes the next move look for the top again and measure
        // from a fresh yDown, not the old one.
        currentStatus = STATUS_REFRESH_FINISHED;
        pulling = false;
        trackingDown = false;
        setHeaderHeight(0);
        header.setText(TEXT_PULL);
    }

    private void setHeaderHeight(int height) {
        ViewGroup.LayoutParams params = header.getLayoutParams();
        // Equal heights are skipped so a MOVE that does not change the height causes no new layout
        // request.
        if (params.height != height) {
            params.height = height;
            header.setLayoutParams(params);
        }
    }

    /**
     * True when the list shows its first row at the top, or has no rows.
     */
    private boolean isListAtTop() {
        // An empty list counts as being at the top, so it can still be pulled.
        if (listView.getChildCount() == 0) {
            return true;
        }
        View first = listView.getChildAt(0);
        // getTop() >= 0 rules out a first row that is partly scrolled off, so a pull starts only
        // when the list is fully at its top.
        return listView.getFirstVisiblePosition() == 0 && first.getTop() >= 0;
    }

    private void startRefreshing() {
        currentStatus = STATUS_REFRESHING;
        // The header is held at exactly headerHeight, whatever depth the pull reached.
        setHeaderHeight(headerHeight);
        header.setText(TEXT_REFRESHING);
        // Copied so the worker uses the listener set at this moment. With no listener the header
        // is reset at once, so the view does not stay in REFRESHING.
        final PullToRefreshListener listener = mListener;
        if (listener == null) {
            resetHeader();
            return;
        }
        // A new thread for each refresh; the listener must call finishRefreshing when it is done,
        // or the view stays in REFRESHING and starts no new pull.
        new Thread(new Runnable() {
            @Override
            public void run() {
                listener.onRefresh();
            }
        }).start();
    }

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // While a refresh runs, the list behaves as usual and no new pull starts.
            if (currentStatus == STATUS_REFRESHING) {
                return false;
            }
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // DOWN never consumes the event, so taps and scrolls reach the list; it only
                    // records whether a pull may start and from where.
                    pulling = false;
                    trackingDown = isListAtTop();
                    yDown = event.getRawY();
                    return false;
                case MotionEvent.ACTION_MOVE: {
                    float y = event.getRawY();
                    if (!trackingDown) {
                        // The list was scrolled down at DOWN; start following once it reaches
                        // the top.
                        if (isListAtTop()) {
                            trackingDown = true;
                            yDown = y;
                        }
                        return false;
                    }
                    // Raw y is used because the list itself moves down as the header grows, so a y
                    // measured inside the list would shrink the distance.
                    int distance = (int) (y - yDown);
                    if (!pulling && distance <= 0) {
                        // An upward drag scrolls the list.
                        return false;
                    }
                    if (!pulling) {
                        pulling = true;
                        // The list gets a cancel, so the row under the finger is neither pressed
                        // nor clicked.
                        MotionEvent cancel = MotionEvent.obtain(event);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        listView.onTouchEvent(cancel);
                        cancel.recycle();
                    }
                    // The header follows half the finger's way, as a spring would.
                    int height = Math.max(0, distance / 2);
                    setHeaderHeight(height);
                    if (height >= headerHeight) {
                        currentStatus = STATUS_RELEASE_TO_REFRESH;
                        header.setText(TEXT_RELEASE);
                    } else {
                        currentStatus = STATUS_PULL_TO_REFRESH;
                        header.setText(TEXT_PULL);
                    }
                    // Consuming the move keeps the list from scrolling while the header is pulled.
                    return true;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    boolean wasPulling = pulling;
                    pulling = false;
                    trackingDown = false;
                    if (!wasPulling) {
                        return false;
                    }
                    // A CANCEL never starts a refresh, even past the threshold, since the gesture
                    // was taken away rather than released.
                    if (currentStatus == STATUS_RELEASE_TO_REFRESH && event.getActionMasked() == MotionEvent.ACTION_UP) {
                        startRefreshing();
                    } else {
                        resetHeader();
                    }
                    return true;
                }
                default:
                    // Other actions, such as a second pointer, are consumed only while a pull is
                    // under way.
                    return pulling;
            }
        }
    };

    /**
     * Called on a new thread, not the UI thread.
     */
    public interface PullToRefreshListener {
        void onRefresh();
    }
}
