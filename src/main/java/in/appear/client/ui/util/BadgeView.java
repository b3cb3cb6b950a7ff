package in.appear.client.ui.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

/**
 * Counter badge, such as the number of unread chat messages. It shows the value as text and hides
 * itself, keeping its place in the layout, while the value is 0.
 */
public class BadgeView extends TextView {
  private static final int POP_ANIMATION_LENGTH = 300;

  private int value;

  public BadgeView(Context context) {
    super(context);
    init();
  }

  public BadgeView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public BadgeView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  private void init() {
    // Starts hidden, with nothing counted yet.
    setValueImmediately(0);
  }

  public void setValueImmediately(int value) {
    clearAnimation();
    setValue(value);
  }

  /**
   * Like setValueImmediately, but a changed value above 0 pops in with a short scale animation.
   * An unchanged value is left alone, so repeated calls do not replay the animation.
   */
  public void setValueWithAnimation(int value) {
    boolean isChanged = value != this.value;
    setValue(value);
    if (isChanged && value > 0) {
      startAnimation(createPopAnimation());
    }
  }

  private void setValue(int value) {
    this.value = value;
    setText(String.valueOf(value));
    setVisibility(value > 0 ? VISIBLE : INVISIBLE);
  }

  private Animation createPopAnimation() {
    Animation popAnimation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f,
        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    popAnimation.setDuration(POP_ANIMATION_LENGTH);
    popAnimation.setInterpolator(new OvershootInterpolator());
    return popAnimation;
  }
}
