/*
 * A transparent, scrollbar-free frame layout that hosts an ad and passes playback decisions to an
 * AdPlaybackController. The controller is created at construction time. While the view is
 * attached, scroll and global-layout events ask the controller to recheck visibility. A screen-off
 * broadcast pauses it, and all three hooks are removed on detach. The key, type and transition
 * come from XML attributes or setters. The transition also decides how getLayoutParams rewrites
 * the gravity that the controller receives.
 */
package pro.adplayer.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import pro.adplayer.sdk.receiver.ReceiverRegistry;
import pro.adplayer.sdk.controller.AdPlaybackController;

public class AdPlayer extends FrameLayout {

  private BroadcastReceiver screenReceiver;
  private ViewTreeObserver.OnScrollChangedListener scrollListener;
  private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

  private Context context;
  private AdPlaybackController controller;

  @Nullable private String key;
  @Nullable private AdPlayerType type;
  @Nullable private AdPlayerTransition transition;

  public AdPlayer(@NonNull Context context) {
    super(context);
    init(context, null);
  }

  public AdPlayer(@NonNull Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs);
  }

  public AdPlayer(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context, attrs);
  }

  /**
   * All three constructors end here; the controller is assigned before the listeners are built,
   * and each listener calls the controller when it fires.
   */
  private void init(Context context, AttributeSet attrs) {

    this.context = context;
    readAttributes(attrs);
    controller = new AdPlaybackController(context, this);

    scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
      @Override public void onScrollChanged() {
        controller.checkVisibility();
      }
    };

    layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override public void onGlobalLayout() {
        controller.checkVisibility();
      }
    };

    screenReceiver = new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) {
        // Switching on a null String would throw NullPointerException, so broadcasts without an
        // action are dropped first.
        if (intent.getAction() == null) return;
        switch (intent.getAction()) {
          case Intent.ACTION_SCREEN_OFF:
            controller.pause();
            break;
        }
      }
    };

    setBackgroundColor(Color.TRANSPARENT);
    setHorizontalScrollBarEnabled(false);
    setVerticalScrollBarEnabled(false);
  }

  private void readAttributes(AttributeSet viewAttributes) {
    // Only inflation from XML supplies attributes; views built in code keep a null key, type and
    // transition until the setters run.
    if (viewAttributes != null) {
      TypedArray a = getContext().obtainStyledAttributes(viewAttributes, R.styleable.AdPlayer);
      key = a.getString(R.styleable.AdPlayer_adPlayerProKey);
      type = AdPlayerType.fromString(a.getString(R.styleable.AdPlayer_adPlayerProType));
      transition = AdPlayerTransition.fromString(a.getString(R.styleable.AdPlayer_adPlayerProTransition));
      // Recycling frees the TypedArray, so it must come after every read.
      a.recycle();
    }
  }

  @Override protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // The controller receives the params through the override below, so it sees gravity already
    // adjusted for the transition.
    controller.applyLayoutParams(getLayoutParams());
    getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    getViewTreeObserver().addOnScrollChangedListener(scrollListener);
    // This registration is paired with the unregister in onDetachedFromWindow, keeping the
    // receiver active only while the view is attached.
    ReceiverRegistry.register(context, screenReceiver);
  }

  @Override protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
    getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
    ReceiverRegistry.unregister(context, screenReceiver);
  }

  @Override public void onWindowVisibilityChanged(int visibility) {
    super.onWindowVisibilityChanged(visibility);
    // INVISIBLE matches neither case, so it neither pauses nor rechecks.
    switch (visibility) {
      case VISIBLE: {
        controller.checkVisibility();
        break;
      }
      case GONE: {
        controller.pause();
        break;
      }
    }
  }

  @Override public ViewGroup.LayoutParams getLayoutParams() {
    ViewGroup.LayoutParams params = super.getLayoutParams();
    if (params instanceof FrameLayout.LayoutParams) {
      // Always center horizontally; vertical alignment depends on the transition direction.
      FrameLayout.LayoutParams concreteParams = (FrameLayout.LayoutParams) params;
      // The two masks together clear every horizontal gravity bit, so any start, end or left value
      // becomes centered; for example, BOTTOM|END with a TOP transition ends up
      // CENTER_HORIZONTAL|TOP.
      concreteParams.gravity &= ~Gravity.START;
      concreteParams.gravity &= ~Gravity.END;
      concreteParams.gravity |= Gravity.CENTER_HORIZONTAL;
      // The stored params object is changed in place on each call; with a null transition only the
      // horizontal centering applies.
      if (getAdPlayerProTransition() == AdPlayerTransition.TOP ||
          getAdPlayerProTransition() == AdPlayerTransition.BOTTOM) {
        concreteParams.gravity &= ~Gravity.CENTER_VERTICAL;
        concreteParams.gravity &= ~Gravity.BOTTOM;
        concreteParams.gravity |= Gravity.TOP;
      }
      if (getAdPlayerProTransition() == AdPlayerTransition.LEFT ||
          getAdPlayerProTransition() == AdPlayerTransition.RIGHT) {
        concreteParams.gravity &= ~Gravity.TOP;
        concreteParams.gravity &= ~Gravity.BOTTOM;
        concreteParams.gravity |= Gravity.CENTER_VERTICAL;
      }
    }
    // Params of any other type are returned untouched.
    return params;
  }

  @Nullable public String getAdPlayerProKey() {
    return key;
  }

  public void setAdPlayerProKey(@NonNull String key) {
    this.key = key;
  }

  @Nullable public AdPlayerType getAdPlayerProType() {
    return type;
  }

  public void setAdPlayerProType(@NonNull AdPlayerType type) {
    this.type = type;
  }

  @Nullable public AdPlayerTransition getAdPlayerProTransition() {
    return transition;
  }

  public void setAdPlayerProTransition(@Nullable AdPlayerTransition transition) {
    this.transition = transition;
  }

  /**
   * Nothing resumes directly; the controller decides from its visibility check.
   */
  public void resume() {
    controller.checkVisibility();
  }
}
