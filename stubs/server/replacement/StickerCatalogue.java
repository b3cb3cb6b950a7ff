// Replacement for the app's servers: a stand-in that runs on this machine, because the real
// services can't be reached here. This file is the sticker catalogue behind
// GET /user/sticker-categories and the signalling event video_sticker.
//
// HOOK: the catalogue is empty for now. Filling it is a later issue: add categories with
// addCategory (each sticker needs id, url, description, contentType "html" and icons), and both
// the REST answer and video_sticker lookups pick them up without other changes.
package replacement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class StickerCatalogue {
    private final List<Map<String, Object>> categories = new ArrayList<>();

    /** A category: {id, icons, stickers:[{url, id, description, contentType, icons}]}. */
    void addCategory(Map<String, Object> category) {
        categories.add(category);
    }

    /** The answer of GET /user/sticker-categories. */
    Map<String, Object> categoriesJson() {
        return Json.obj("categories", categories);
    }

    /** The sticker with this id, or null. */
    @SuppressWarnings("unchecked")
    Map<String, Object> find(String stickerId) {
        for (Map<String, Object> category : categories) {
            Object stickers = category.get("stickers");
            if (stickers instanceof List) {
                for (Object sticker : (List<Object>) stickers) {
                    if (sticker instanceof Map && stickerId != null
                            && stickerId.equals(((Map<String, Object>) sticker).get("id"))) {
                        return (Map<String, Object>) sticker;
                    }
                }
            }
        }
        return null;
    }
}
