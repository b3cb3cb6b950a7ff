/*
 * Holds the list of blocked users, read from its blocks field.
 */
package in.appear.client.model;

import java.util.ArrayList;

public class BlockedResponse {

    private ArrayList<BlockedUser> blocks;

    public ArrayList<BlockedUser> getBlockedUsers() {
        return blocks;
    }

}
