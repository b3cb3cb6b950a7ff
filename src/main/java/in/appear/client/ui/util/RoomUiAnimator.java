/*
 * Slides a view up by a computed distance while showing the action bar, and slides it back down
 * while hiding it. The view first rises two seconds after construction, and each rise arms a
 * two-second timer that lowers it again. A touch-down toggles between the two states.
 * isTranslating and isTranslated keep moves from overlapping. Each move animates a translation,
 * then on its end shifts the bottom margin by the same distance and clears the translation. The
 * Handler is created on the constructing thread, which must have a Looper.
 */
package in.appear.client.ui.util;

import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import in.appear.client.R;
import in.appear.client.util.ApplicationContext;

public class RoomUiAnimator implements View.OnTouchListener {
  private final View translatedView;
  private final int distanceToTranslate;
  private final ActionBar actionBar;
  private final int animationTimeout = 2000;
  private final int translateAnimationLength = 200;
  private final Handler timeoutHandler = new Handler();

  private boolean isTranslating;
  private boolean isTranslated;
  private Animation translateUpAnimation;
  private Animation translateDownAnimation;

  public RoomUiAnimator(ActionBar actionBar, View translatedView) {
    isTranslating = false;
    isTranslated = false;
    if (translatedView == null) {
      throw new IllegalArgumentException("TranslatedView cannot be null");
    }
    this.actionBar = actionBar;
    this.translatedView = translatedView;
    this.distanceToTranslate = calculateDistanceToTranslate(this.translatedView);
    // Schedules the first rise; if a touch has already raised the view and it is still up when
    // this fires, the runnable does nothing.
    timeoutHandler.postDelayed(showRunnable, animationTimeout);
  }

  private int calculateDistanceToTranslate(View view) {
    int distance;
    try {
      ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
      // Distance is the vertical margin dimension plus the magnitude of the current bottom margin,
      // e.g. a bottom margin of -40 px and a 16 px dimension give 56 px.
      final int currentMarginOffset = Math.abs(layoutParams.bottomMargin);
      int defaultMargin =
          (int) ApplicationContext.get().getResources().getDimension(R.dimen.activity_vertical_margin);
      distance = defaultMargin + currentMarginOffset;
    } catch (NullPointerException e) {
      distance = view.getHeight() / 2;
    }
    return distance;
  }

  /**
   * Restarts the two-second countdown to lowering the view; if the view is already down when it
   * fires, translateDown does nothing.
   */
  public void resetFadeTimeout() {
    stopFadeTimeout();
    startFadeTimeout();
  }

  private void stopFadeTimeout() {
    timeoutHandler.removeCallbacks(hideRunnable);
  }

  private void startFadeTimeout() {
    timeoutHandler.postDelayed(hideRunnable, animationTimeout);
  }

  private final Runnable hideRunnable = new Runnable() {
    public void run() {
      translateDown();
    }
  };

  private final Runnable showRunnable = new Runnable() {
    public void run() {
      translateUp();
    }
  };

  private void translateUp() {
    if (!isTranslating && !isTranslated) {
      if (actionBar != null) {
        actionBar.show();
      }
      translatedView.startAnimation(createTranslateUpAnimation());
    }
  }

  private void translateDown() {
    if (!isTranslating && isTranslated) {
      if (actionBar != null) {
        actionBar.hide();
      }
      translatedView.startAnimation(createTranslateDownAnimation());
    }
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    // Touches during a running move are ignored, and returning false leaves the event for other
    // handlers.
    if (event.getActionMasked() == MotionEvent.ACTION_DOWN && !isTranslating) {
      if (isTranslated) {
        translateDown();
      } else {
        translateUp();
      }
    }
    return false;
  }

  private Animation createTranslateUpAnimation() {
    // Each animation is built once and reused, so its listener is attached only once.
    if (translateUpAnimation != null) {
      return translateUpAnimation;
    }
    // A negative Y delta moves the view up by distanceToTranslate pixels over 200 ms.
    translateUpAnimation = new TranslateAnimation(0.0f, 0.0f, 0.0f, -1 * distanceToTranslate);
    translateUpAnimation.setDuration(translateAnimationLength);
    translateUpAnimation.setInterpolator(new LinearInterpolator());

    translateUpAnimation.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
        // Cancels any pending hide so it cannot fire in the middle of the move.
        stopFadeTimeout();
        isTranslating = true;
      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }

      @Override
      public void onAnimationEnd(Animation animation) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) translatedView.getLayoutParams();
        // After the animation the margin takes over the offset: with distance 56, a bottom margin
        // of -40 becomes 16.
        params.bottomMargin = params.bottomMargin + distanceToTranslate;
        translatedView.setLayoutParams(params);
        isTranslating = false;
        isTranslated = true;
        // Only the rise arms the hide timer; after lowering, the view stays down until a touch.
        startFadeTimeout();
        antiFlickerHack();
      }
    });
    return translateUpAnimation;
  }

  private Animation createTranslateDownAnimation() {
    if (translateDownAnimation != null) {
      return translateDownAnimation;
    }
    translateDownAnimation = new TranslateAnimation(0.0f, 0.0f, 0.0f, distanceToTranslate);

    translateDownAnimation.setDuration(translateAnimationLength);
    translateDownAnimation.setInterpolator(new LinearInterpolator());
    translateDownAnimation.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
        isTranslating = true;
        stopFadeTimeout();
      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }

      @Override
      public void onAnimationEnd(Animation animation) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) translatedView.getLayoutParams();
        params.bottomMargin = params.bottomMargin - distanceToTranslate;
        translatedView.setLayoutParams(params);
        isTranslating = false;
        isTranslated = false;
        antiFlickerHack();
      }
    });
    return translateDownAnimation;
  }

  private void antiFlickerHack() {
        /*
         * Sets the current translation to 0, so we don't have to keep track of
         * it
         */
    Animation clearAnimation = new TranslateAnimation(0.0f, 0.0f, 0.0f, 0.0f);
    translatedView.startAnimation(clearAnimation);
  }
}
