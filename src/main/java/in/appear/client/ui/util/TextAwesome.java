package in.appear.client.ui.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView for the icon glyph strings (the fa_* string resources). It sets them like any other
 * text; the glyphs show with whatever typeface the layout or theme gives it.
 */
public class TextAwesome extends TextView {

  public TextAwesome(Context context) {
    super(context);
  }

  public TextAwesome(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public TextAwesome(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }
}
