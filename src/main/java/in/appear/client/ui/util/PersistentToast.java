/*
 * Wraps a LoadToast placed halfway down the display, with an isShowing flag so repeated show calls
 * do nothing until hide ends the toast through success.
 */
package in.appear.client.ui.util;

import android.app.Activity;
import android.graphics.Point;
import android.view.Display;

import net.steamcrafted.loadtoast.LoadToast;

public class PersistentToast {
  private final LoadToast toast;
  private boolean isShowing;

  public PersistentToast(Activity parent, String text) {
    toast = new LoadToast(parent);
    toast.setText(text);
    toast.setTranslationY(getMiddleOfScreen(parent));
  }

  public void show() {
    if (!isShowing) {
      toast.show();
      isShowing = true;
    }
  }

  public void hide() {
    toast.success();
    isShowing = false;
  }

  private int getMiddleOfScreen(Activity parent) {
    Display display = parent.getWindowManager().getDefaultDisplay();
    Point size = new Point();
    display.getSize(size);
    // For a display 1920 pixels tall the translation is 960.
    return size.y / 2;
  }
}
