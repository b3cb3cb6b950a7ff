package in.appear.client.ui.util;

import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Moves chosen views of a page at a different speed than the page itself while it scrolls. Each
 * view is named by its id and has one effect for the page coming in (position between 0 and 1)
 * and one for the page going out (position between -1 and 0).
 */
public class ParallaxPageTransformer implements ViewPager.PageTransformer {

  private final List<ParallaxTransformInformation> viewsToParallax = new ArrayList<>();

  public ParallaxPageTransformer() {
  }

  /**
   * Returns this transformer, so calls can be chained.
   */
  public ParallaxPageTransformer addViewToParallax(ParallaxTransformInformation viewInfo) {
    viewsToParallax.add(viewInfo);
    return this;
  }

  /**
   * A view is shifted against the page by the page width divided by its effect, in proportion to
   * how far the page is from the centre. For example, with a width of 800, an exit effect of 8
   * and position -0.5 (page half way out to the left), the view is shifted 50 pixels to the right,
   * so it lags behind its page; a negative effect moves it ahead instead. An effect of 0 leaves
   * the view moving with its page. Pages off screen (position -1 or less, 1 or more)
   * and views the page does not hold are left as they are.
   */
  @Override
  public void transformPage(View page, float position) {
    int pageWidth = page.getWidth();

    if (position > -1 && position < 1) {
      for (ParallaxTransformInformation parallaxTransformInformation : viewsToParallax) {
        View view = page.findViewById(parallaxTransformInformation.viewResId);
        if (view != null) {
          float effect = position > 0
              ? parallaxTransformInformation.parallaxEnterEffect
              : parallaxTransformInformation.parallaxExitEffect;
          view.setTranslationX(effect == 0 ? 0 : -position * (pageWidth / effect));
        }
      }
    }
  }

  public static class ParallaxTransformInformation {
    final int viewResId;
    final float parallaxEnterEffect;
    final float parallaxExitEffect;

    public ParallaxTransformInformation(int viewResId, float parallaxEnterEffect,
                                        float parallaxExitEffect) {
      this.viewResId = viewResId;
      this.parallaxEnterEffect = parallaxEnterEffect;
      this.parallaxExitEffect = parallaxExitEffect;
    }
  }
}
