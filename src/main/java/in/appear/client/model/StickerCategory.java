/*
 * A sticker category with an id, its stickers and a nested icon set read from the android and
 * default JSON keys.
 */
package in.appear.client.model;

import com.google.gson.annotations.SerializedName;

import in.appear.client.util.LogUtil;

import java.util.ArrayList;

public class StickerCategory {

    private String id;
    private Icons icons;
    private ArrayList<VideoSticker> stickers;

    public ArrayList<VideoSticker> getStickers() {
        return stickers;
    }

    public String getId() {
        return id;
    }

    public String getIconUrl() {
        String url;
        try {
            // A missing link in the icons, the icon set or the default icon throws a
            // NullPointerException, which is logged and gives a null URL. Otherwise the
            // density-specific URL is chosen.
            url = icons.iconSet.defaultIcon.getUrl();
        } catch (NullPointerException ex) {
            LogUtil.error(getClass(), "Problem getting icon url. " + ex);
            url = null;
        }
        return url;
    }

    public class Icons {
        @SerializedName("android")
        private IconSet iconSet;
    }

    public class IconSet {
        @SerializedName("default")
        private DimensionalImage defaultIcon;
    }
}
