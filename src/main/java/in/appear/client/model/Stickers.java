/*
 * Wraps a list of video stickers, which getAll returns unchanged.
 */
package in.appear.client.model;

import java.util.ArrayList;

public class Stickers {

    private ArrayList<VideoSticker> stickers;

    public ArrayList<VideoSticker> getAll() {
        return stickers;
    }

}
