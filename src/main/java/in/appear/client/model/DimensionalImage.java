/*
 * Holds one image at three density sizes, keyed 1x, 2x and 3x, and picks the URL that suits the
 * current screen density.
 */
package in.appear.client.model;

import android.util.DisplayMetrics;

import com.google.gson.annotations.SerializedName;

import in.appear.client.util.ApplicationContext;

public class DimensionalImage {

    @SerializedName("1x")
    private String mdpiUrl;

    @SerializedName("2x")
    private String xhdpiUrl;

    @SerializedName("3x")
    private String xxhdpiUrl;

    public String getUrl() {
        DisplayMetrics displayMetrics = ApplicationContext.get().getResources()
                                                          .getDisplayMetrics();
        // A density of 1.5 gives the 1x URL, 2.0 up to 2.99 gives the 2x URL, and 3.0 or more
        // gives the 3x URL.
        return (displayMetrics.density < 2)
               ? mdpiUrl :
               (displayMetrics.density < 3) ? xhdpiUrl : xxhdpiUrl;
    }
}
