/*
 * A floating, draggable pad built from an inner circle, a central look icon, eight compass arrows
 * and twelve text labels on a ring, all laid out in a 220-unit design square scaled by mRatio.
 * setInstruct takes a string of tags, dims and disables every arrow, hides every label, then
 * lights only the controls whose tags appear in it. Tapping an enabled arrow, a shown label or the
 * look icon reports that control's tag through OnInstructClickListener. When a container is set,
 * touches drag the pad, and release snaps it to the nearer side edge. mHide fades it two seconds
 * after creation and after each release.
 */
package com.qcloud.hymud.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.qcloud.hymud.R;

public class ControllerLayout extends FrameLayout implements View.OnClickListener {
    /**
     * Raw screen coordinates of ACTION_DOWN, the reference point for every later move.
     */
    private float mDownX;
    private float mDownY;

    /**
     * Position of the pad when the gesture began; each move adds the total finger offset to this
     * point.
     */
    private float mControllerX;
    private float mControllerY;

    /**
     * All BASE_ values and both location tables are in a 220 by 220 design square; each is
     * multiplied by mRatio to get pixels.
     */
    private static final int BASE_SIZE = 220;
    private static final int BASE_LOOK_SIZE = 50;
    private static final int BASE_ORIENTATION_SIZE = 30;
    private static final int BASE_DIRECTION_WIDTH = 30;
    private static final int BASE_DIRECTION_HEIGHT = 30;
    private static final int BASE_TEXT_SIZE = 10;
    private static final int BASE_INNER_CIRCLE_SIZE = 150;

    /**
     * Tag key under which each child stores the instruct it sends on click.
     */
    private static final int INSTRUCT = R.id.controller_instruct;
    private static final int LOOK_RES = R.drawable.look;
    private static final String LOOK_TAG = "look";

    private static final String[] ORIENTATION_TAGS = new String[]{
            "north", "northeast", "east", "southeast", "south", "southwest", "west", "northwest"
    };
    private static final String[] DIRECTION_TAGS = new String[]{
            "up", "northdown", "eastup", "out", "eastdown", "southdown",
            "down", "southup", "westdown", "enter", "westup", "northup"
    };
    private static final int[] ORIENTATION_RESES = new int[]{
            R.drawable.arrow_n,
            R.drawable.arrow_e_n,
            R.drawable.arrow_e,
            R.drawable.arrow_e_s,
            R.drawable.arrow_s,
            R.drawable.arrow_w_s,
            R.drawable.arrow_w,
            R.drawable.arrow_w_n
    };
    /**
     * Text shown on each label, in DIRECTION_TAGS order.
     */
    private static final String[] DIRECTION_NAME = new String[]{
            "上", "北下", "东上", "出", "东下", "南下", "下", "南上", "西下", "进", "西上", "北上"
    };
    /**
     * Top-left corners of the 30-unit arrows, clockwise from north, index-matched to
     * ORIENTATION_TAGS and ORIENTATION_RESES. Each arrow's centre lies about 55 units from the
     * square's centre at (110, 110). Example: north at {95, 41} is centred at (110, 56).
     */
    private static final int[][] ORIENTATION_LOCATION = new int[][]{
            {95, 41}, {134, 56}, {149, 95}, {134, 134},
            {95, 149}, {56, 134}, {41, 95}, {56, 56}
    };
    /**
     * Each row is {x, y, rotation in degrees}, clockwise from the top and index-matched to
     * DIRECTION_TAGS. Up sits at the top, out at the right, down at the bottom and enter at the
     * left. The rotation turns each label to follow the ring.
     */
    private static final int[][] DIRECTION_LOCATION = new int[][]{
            {95, 2, 0}, {139, 14, 30}, {176, 51, 60}, {188, 95, 0},
            {176, 139, -60}, {139, 176, -30}, {95, 188, 0}, {51, 176, 30},
            {14, 139, 60}, {2, 95, 0}, {14, 51, -60}, {51, 14, -30}
    };
    private ImageView mLookView;
    private ImageView[] mOrientationViews = new ImageView[8];
    private TextView[] mDirectionViews = new TextView[12];

    /**
     * Pixels per design unit. It stays 1 with the single-argument constructor, because only
     * getAttrs changes it.
     */
    private double mRatio = 1;

    /**
     * Area used for dragging and edge snapping; while it is null, touch interception and snapping
     * do nothing.
     */
    private ViewGroup mContainer;

    /**
     * Bound to the constructing thread's Looper, so the pad must be built on a Looper thread such
     * as the main thread.
     */
    private Handler mHideHandler = new Handler();
    private static final int HIDE_DELAYED = 2000;
    private Runnable mHide = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    private Context mContext;

    private OnInstructClickListener mListener;

    /**
     * Time of ACTION_DOWN, compared on ACTION_UP to tell a tap from a long press.
     */
    private long motionTime;

    public ControllerLayout(Context context) {
        super(context);
        init(context);
    }

    public ControllerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Must run before init, because every child's size and position is computed from mRatio
        // when the child is created; a later change would not resize the children.
        getAttrs(context, attrs);
        init(context);
    }

    public ControllerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        getAttrs(context, attrs);
        init(context);
    }

    private void getAttrs(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.controller);
            // Only controller_size is read. If it is absent the size is 0,
            // mRatio becomes 0 and every view is sized 0. Example: 440 px gives mRatio 2.0, so the
            // look icon is 100 px at (170, 170).
            int size = typedArray.getDimensionPixelSize(R.styleable.controller_controller_size, 0);
            mRatio = size * 1.0 / BASE_SIZE;
            typedArray.recycle();
        }
    }

    private void init(Context context) {
        mContext = context;
        addControllerView();
        // Starts the first fade, so a pad that is never touched dims two seconds after creation.
        mHideHandler.postDelayed(mHide, HIDE_DELAYED);
    }

    private void addControllerView() {
        // Children are added bottom to top, so the circle is drawn under the icons and labels, and
        // they receive touches before it does.
        addInnerCircle();
        addLookView();
        addOrientationView();
        addDirectionView();

        //init state
        hideOrientation();
        hideDirection();
    }

    private void addInnerCircle() {
        ImageView circle = new ImageView(mContext);
        LayoutParams params = new LayoutParams((int) (BASE_INNER_CIRCLE_SIZE * mRatio), (int) (BASE_INNER_CIRCLE_SIZE * mRatio));
        params.gravity = Gravity.CENTER;
        // The circle has a click listener but no INSTRUCT tag, so a tap on it is consumed and
        // reports nothing.
        circle.setOnClickListener(this);
        circle.setBackgroundResource(R.drawable.controller_bg);
        addView(circle, params);
    }

    private void addLookView() {
        // At (85, 85) the 50-unit icon is centred in the 220-unit square.
        mLookView = addImageView(BASE_LOOK_SIZE, BASE_LOOK_SIZE, 85, 85, LOOK_RES, LOOK_TAG);
    }

    private void addOrientationView() {
        for (int i = 0; i < mOrientationViews.length; i++) {
            int[] location = ORIENTATION_LOCATION[i];
            mOrientationViews[i] = addImageView(BASE_ORIENTATION_SIZE, BASE_ORIENTATION_SIZE, location[0], location[1], ORIENTATION_RESES[i], ORIENTATION_TAGS[i]);
        }
    }


    private void addDirectionView() {
        for (int i = 0; i < mDirectionViews.length; i++) {
            int[] location = DIRECTION_LOCATION[i];
            // Both size constants are 30, so every label is 30 by 30 units whichever branch is
            // taken.
            mDirectionViews[i] = addTextView((i % 3 == 0 ? BASE_DIRECTION_WIDTH : BASE_DIRECTION_HEIGHT), BASE_DIRECTION_HEIGHT, location[0], location[1], location[2], BASE_TEXT_SIZE, DIRECTION_NAME[i], DIRECTION_TAGS[i]);
        }
    }

    private ImageView addImageView(int width, int height, int x, int y, int image, String instruct) {
        ImageView imageView = new ImageView(mContext);
        imageView.setImageResource(image);
        imageView.setTag(INSTRUCT, instruct);
        // Positions are scaled like sizes. With mRatio 2, the north arrow lands at (190, 82) px.
        imageView.setX((float) (x * mRatio));
        imageView.setY((float) (y * mRatio));
        imageView.setOnClickListener(this);
        addView(imageView, (int) (width * mRatio), (int) (height * mRatio));
        return imageView;
    }

    private TextView addTextView(int width, int height, int x, int y, int rotation, int size, String content, String instruct) {
        TextView textView = new TextView(mContext);
        // The size is in pixels so that text scales with mRatio. It is truncated to an int: 10
        // units at mRatio 1.5 gives 15 px.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (size * mRatio));
        textView.setTextColor(Color.WHITE);
        textView.setText(content);
        textView.setTag(INSTRUCT, instruct);
        textView.setX((float) (x * mRatio));
        textView.setY((float) (y * mRatio));
        // Rotation uses the view's centre as the pivot, so the label turns in place at its ring
        // position.
        textView.setRotation(rotation);
        textView.setGravity(Gravity.CENTER);
        textView.setOnClickListener(this);
        textView.setBackgroundResource(R.drawable.controller_bg);
        addView(textView, (int) (width * mRatio), (int) (height * mRatio));
        return textView;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super is still called so the children get measured. The pad's own size is then forced to
        // the scaled square, for example 440 px when mRatio is 2, whatever the parent allows.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        setMeasuredDimension((int) (BASE_SIZE * mRatio), (int) (BASE_SIZE * mRatio));
    }

    public void setContainer(ViewGroup container) {
        this.mContainer = container;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mContainer != null) {
            // Raw coordinates are used because the event's own x and y are relative to this view,
            // which moves during the drag.
            float x = ev.getRawX();
            float y = ev.getRawY();
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mDownX = ev.getRawX();
                    mDownY = ev.getRawY();
                    mControllerX = this.getX();
                    mControllerY = this.getY();
                    motionTime = System.currentTimeMillis();

                    // A touch restores full opacity and cancels any pending fade, so the pad stays
                    // visible while held.
                    show();
                    mHideHandler.removeCallbacks(mHide);
                    break;

                case MotionEvent.ACTION_MOVE:
                    // Example: a down at raw (300, 500) with the pad at (20, 100), followed by a
                    // move to (350, 520), puts the pad at (70, 120).
                    float newX = mControllerX + x - mDownX;
                    setX(newX);
                    float newY = mControllerY + y - mDownY;
                    setY(newY);
                    break;

                case MotionEvent.ACTION_UP:
                    // On release the fade timer restarts and the pad snaps toward a side, whether
                    // the gesture was a tap or a drag.
                    mHideHandler.postDelayed(mHide, HIDE_DELAYED);
                    startAnimatorLocation();

                    // a long press or a drag is consumed here instead of reaching the children as a click
                    if (System.currentTimeMillis() - motionTime > 250 || Math.abs(mDownY - y) > 25 || Math.abs(mDownX - x) > 25) {
                        // Returning true takes the gesture away from the touched child, which gets
                        // ACTION_CANCEL, so its click never fires. For example, a 300 ms hold or a
                        // 30 px slide sends nothing.
                        return true;
                    }
                    break;
            }
        }
        // Otherwise default handling applies, which normally leaves the events with the children,
        // so a short, still tap arrives as a click.
        return super.onInterceptTouchEvent(ev);
    }

    private void startAnimatorLocation() {
        if (mContainer != null) {
            // The side is chosen by comparing the pad's centre with the container's centre.
            // Example: in a container 1080 px wide, a 440 px pad at x 200 has its centre at 420,
            // left of 540, so it slides to 0. At x 400 its centre is 620, so it slides to 640.
            if (getX() + getWidth() / 2 < mContainer.getWidth() / 2) {
                ObjectAnimator.ofFloat(this, "x", getX(), 0).setDuration(300).start();
            } else {
                ObjectAnimator.ofFloat(this, "x", getX(), mContainer.getWidth() - getWidth()).setDuration(300).start();
            }
            // Vertically, the pad is only pulled back when it has left the container; positions
            // inside it are kept.
            if (getY() < 0) {
                ObjectAnimator.ofFloat(this, "y", getY(), 0).setDuration(300).start();
                setY(0);
            } else if (getY() > mContainer.getHeight() - getHeight()) {
                ObjectAnimator.ofFloat(this, "y", getY(), mContainer.getHeight() - getHeight()).setDuration(300).start();
            }
        }
    }

    private void hide() {
        // Animates from the current alpha down to 0.25 over 300 ms, so the pad stays faintly
        // visible and still takes touches.
        ObjectAnimator.ofFloat(this, "alpha", getAlpha(), 0.25f).setDuration(300).start();
    }

    private void show() {
        setAlpha(1.0f);
    }

    public void setInstruct(String instruct) {
        analysisInstruct(instruct);
    }

    /**
     * instruct must be non-null, since contains is called on it directly. Every control is reset
     * first, so tags missing from a new string turn their controls off again.
     */
    private void analysisInstruct(String instruct) {
        hideOrientation();
        hideDirection();
        // compound tags are matched and removed first so the shorter tags they contain don't match inside them
        instruct = findOrientation(instruct, 1);
        instruct = findOrientation(instruct, 3);
        instruct = findOrientation(instruct, 5);
        instruct = findOrientation(instruct, 7);
        instruct = findDirection(instruct, 1);
        instruct = findDirection(instruct, 2);
        instruct = findDirection(instruct, 4);
        instruct = findDirection(instruct, 5);
        instruct = findDirection(instruct, 7);
        instruct = findDirection(instruct, 8);
        instruct = findDirection(instruct, 10);
        instruct = findDirection(instruct, 11);

        // Example: for "north northup east", findDirection(11) shows the north-up label and leaves
        // "north  east", after which north and east light. Removing "north" first would have
        // turned "northup" into "up" and shown the up label.
        instruct = findOrientation(instruct, 0);
        instruct = findOrientation(instruct, 2);
        instruct = findOrientation(instruct, 4);
        instruct = findOrientation(instruct, 6);
        instruct = findDirection(instruct, 0);
        instruct = findDirection(instruct, 3);
        instruct = findDirection(instruct, 6);
        instruct = findDirection(instruct, 9);
    }

    private String findOrientation(String instruct, int index) {
        // Lights and enables the arrow, then deletes every occurrence of its tag so the remaining
        // text cannot match a shorter tag inside it.
        if (instruct.contains(ORIENTATION_TAGS[index])) {
            mOrientationViews[index].setAlpha(1.0f);
            mOrientationViews[index].setEnabled(true);
            instruct = instruct.replace(ORIENTATION_TAGS[index], "");
        }
        return instruct;
    }

    private String findDirection(String instruct, int index) {
        if (instruct.contains(DIRECTION_TAGS[index])) {
            // Labels are switched with visibility rather than alpha, because hidden labels are
            // GONE.
            mDirectionViews[index].setVisibility(View.VISIBLE);
            instruct = instruct.replace(DIRECTION_TAGS[index], "");
        }
        return instruct;
    }

    private void hideOrientation() {
        for (ImageView view : mOrientationViews) {
            // A disabled view does not call its click listener, so dimmed arrows send nothing even
            // when tapped.
            view.setAlpha(0.25f);
            view.setEnabled(false);
        }
    }

    private void hideDirection() {

        for (TextView view : mDirectionViews) {
            // GONE labels are neither drawn nor touchable.
            view.setVisibility(GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (mListener != null) {
            // Reads the tag stored by addImageView or addTextView; for example, tapping the east
            // arrow sends "east" and the top label sends "up".
            Object instruct = v.getTag(INSTRUCT);
            // A view with no tag, such as the inner circle, or with an empty tag reports nothing.
            if (instruct != null && instruct.toString().length() > 0) {
                mListener.onInstruct(instruct.toString());
            }
        }
    }

    /**
     * Only one listener is kept; setting another replaces it, and null stops reporting.
     */
    public void setOnInstructClickListener(OnInstructClickListener l) {
        mListener = l;
    }

    /**
     * Receives the tag string of the tapped control.
     */
    public interface OnInstructClickListener {
        void onInstruct(String instruct);
    }
}
