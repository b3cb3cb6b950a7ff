/*
 * Someone knocking on a room, identified by client id, with a live-video flag and an image sent as
 * a base64 JPEG data URI. Ordering, equality and hashing all rest on the client id alone. A null
 * id sorts before any non-null id.
 */
package in.appear.client.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

public class Knocker implements Comparable<Knocker> {

    private final String clientId;
    private boolean liveVideo;
    private String imageUrl;

    public Knocker(String clientId) {
        this.clientId = clientId;
    }

    public String getClientId() {
        return clientId;
    }

    public boolean isLiveVideo() {
        return liveVideo;
    }

    public Bitmap getImage() {
        // Decodes on every call, without caching the bitmap.
        String cleanedImageUrl = imageUrl.replace("data:image/jpeg;base64,", "");
        byte[] decodedImageUrl  = Base64.decode(cleanedImageUrl, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedImageUrl, 0, decodedImageUrl.length);
    }

    @Override
    public int compareTo(Knocker other) {
        if (other.getClientId() == null || this.getClientId() == null) {
            return compareByNull(other);
        }
        return this.getClientId().compareTo(other.getClientId());
    }

    @Override
    public boolean equals(Object other) {
        boolean isEqual;
        if (this == other) {
            isEqual = true;
        } else if (!(other instanceof Knocker)) {
            isEqual = false;
        } else {
            // Delegates to compareTo so that equals stays consistent with ordering: the same
            // client id means equal.
            isEqual = compareTo((Knocker) other) == 0;
        }
        return isEqual;
    }

    /**
     * Follows equals: knockers with the same clientId have the same hash.
     */
    @Override
    public int hashCode() {
        return clientId != null ? clientId.hashCode() : 0;
    }

    /**
     * Two null ids compare as 0, so they are also equal under equals; a null id against "a" gives
     * -1.
     */
    private int compareByNull(Knocker other) {
        int result;
        if (this.getClientId() == null && other.getClientId() == null) {
            result = 0;
        } else if (this.getClientId() == null) {
            result = -1;
        } else {
            result = 1;
        }
        return result;
    }
}
