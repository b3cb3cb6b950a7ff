// Replacement for the app's servers: a stand-in that runs on this machine, because the real
// services can't be reached here. This file is the sticker catalogue behind
// GET /user/sticker-categories and the signalling event video_sticker, and the sticker files the
// server serves itself: GET /stickers/<id>.png (icons, one colour each) and GET /stickers/<id>.html
// (the sticker page: its text rises and fades, then it calls appearin.animationComplete(), the
// app's sign that a sticker ended).
//
// The catalogue is the data file stubs/server/stickers.json, read from the working directory (the
// project's, where mvn and ./start run): {categories:[{id, stickers:[{id, description}]}]}.
package replacement;

import java.awt.Color;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class StickerCatalogue {
    static final Path FILE = Paths.get("stubs", "server", "stickers.json");

    private final List<Map<String, Object>> categories = new ArrayList<>();

    /** Reads the data file; its files are served under baseUrl (this server's http://host:port). */
    @SuppressWarnings("unchecked")
    void load(String baseUrl) {
        Map<String, Object> data;
        try {
            data = Json.GSON.fromJson(new String(Files.readAllBytes(FILE), StandardCharsets.UTF_8), Map.class);
        } catch (IOException e) {
            throw new IllegalStateException("no sticker catalogue at " + FILE.toAbsolutePath(), e);
        }
        for (Map<String, Object> category : (List<Map<String, Object>>) data.get("categories")) {
            List<Map<String, Object>> stickers = new ArrayList<>();
            for (Map<String, Object> sticker : (List<Map<String, Object>>) category.get("stickers")) {
                String id = Json.str(sticker, "id");
                stickers.add(Json.obj("url", baseUrl + "/stickers/" + id + ".html", "id", id,
                        "description", Json.str(sticker, "description"), "contentType", "html",
                        "icons", Json.obj("android", icon(baseUrl, id))));
            }
            String id = Json.str(category, "id");
            categories.add(Json.obj("id", id, "icons", Json.obj("android", Json.obj("default", icon(baseUrl, id))),
                    "stickers", stickers));
        }
    }

    /** The same picture for every screen density. */
    private static Map<String, Object> icon(String baseUrl, String id) {
        String url = baseUrl + "/stickers/" + id + ".png";
        return Json.obj("1x", url, "2x", url, "3x", url);
    }

    /** The answer of GET /user/sticker-categories. */
    Map<String, Object> categoriesJson() {
        return Json.obj("categories", categories);
    }

    /** The sticker with this id, or null. */
    @SuppressWarnings("unchecked")
    Map<String, Object> find(String stickerId) {
        for (Map<String, Object> category : categories) {
            for (Map<String, Object> sticker : (List<Map<String, Object>>) category.get("stickers")) {
                if (sticker.get("id").equals(stickerId)) {
                    return sticker;
                }
            }
        }
        return null;
    }

    /** The colour of a sticker's or a category's icon and page, chosen from its id; null if unknown. */
    Integer color(String id) {
        if (find(id) == null && categories.stream().noneMatch(category -> category.get("id").equals(id))) {
            return null;
        }
        return Color.HSBtoRGB(Math.floorMod(id.hashCode(), 360) / 360f, 0.6f, 0.9f);
    }

    /** The sticker page, or null for an unknown sticker. */
    String page(String stickerId) {
        Map<String, Object> sticker = find(stickerId);
        if (sticker == null) {
            return null;
        }
        String text = Json.str(sticker, "description").replace("&", "&amp;").replace("<", "&lt;");
        return "<!DOCTYPE html>\n<html><head><meta name=\"viewport\" content=\"width=device-width\"><style>\n"
                + "html, body { margin: 0; height: 100%; overflow: hidden; background: transparent; }\n"
                + "div { position: absolute; bottom: 10%; width: 100%; text-align: center; font: bold 12vw sans-serif;\n"
                + String.format("  color: #%06x; animation: rise 3s ease-out forwards; }\n", color(stickerId) & 0xffffff)
                + "@keyframes rise { to { transform: translateY(-60vh) scale(1.5); opacity: 0; } }\n"
                + "</style></head><body><div>" + text + "</div><script>\n"
                + "document.querySelector('div').addEventListener('animationend', function () {\n"
                + "  if (window.appearin) { appearin.animationComplete(); }\n"
                + "});\n</script></body></html>\n";
    }
}
