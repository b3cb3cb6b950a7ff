/*
 * Shows three animated dots in a row, each an ImageView whose background animation starts as soon
 * as it is created and added. Dot size follows the view's width. The constructor sizes them once,
 * while the width is still 0, so the real size comes from onLayout. Each layout pass with a
 * changed frame resizes and remeasures the dots before LinearLayout places them.
 */
package in.appear.client.ui.util;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import in.appear.client.R;

public class TypingIndicatorView extends LinearLayout {
  private final ImageView leftDotImage;
  private final ImageView middleDotImage;
  private final ImageView rightDotImage;

  public TypingIndicatorView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setOrientation(HORIZONTAL);

    LayoutParams layoutParams = new LinearLayout.LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
    );
    setLayoutParams(layoutParams);

    // Each drawable id must name an animation-list resource, because createAndInitImage casts the
    // background to AnimationDrawable. The dots are added in call order, which fixes left, middle,
    // right.
    leftDotImage = createAndInitImage(context, R.drawable.typing_indicator__left_anim);
    middleDotImage = createAndInitImage(context, R.drawable.typing_indicator__middle_anim);
    rightDotImage = createAndInitImage(context, R.drawable.typing_indicator__right_anim);

    sizeImages();
  }

  private ImageView createAndInitImage(Context context, int drawableId) {
    ImageView image = new ImageView(context);
    image.setBackgroundResource(drawableId);
    AnimationDrawable animation = (AnimationDrawable) image.getBackground();
    animation.start();
    addView(image);
    return image;
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    // Only a changed frame resizes the dots, which are measured again at their new size before
    // super lays them out. A pass with the frame unchanged sets no new params, so layout settles.
    if (changed) {
      sizeImages();
      measureChildren(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));
    }
    super.onLayout(changed, l, t, r, b);
  }

  private void sizeImages() {
    // Worked example: a width of 300 gives a margin of 10. With three children, each side is 300/3
    // - 20 = 80, so three dots plus their margins fill exactly 300 pixels.
    int margin = getWidth() / 30;
    int boundingDimension = getWidth() / getChildCount() - margin * 2;
    // All three dots share this one params object, so they always have the same size and margins.
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(boundingDimension, boundingDimension);
    lp.setMargins(margin, margin, margin, margin);

    leftDotImage.setLayoutParams(lp);
    middleDotImage.setLayoutParams(lp);
    rightDotImage.setLayoutParams(lp);
  }
}
