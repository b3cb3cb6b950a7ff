/*
 * Wraps the list of sticker categories, which getAll returns unchanged.
 */
package in.appear.client.model;

import java.util.ArrayList;

public class StickerCategories {

    private ArrayList<StickerCategory> categories;

    public ArrayList<StickerCategory> getAll() {
        return categories;
    }

}
