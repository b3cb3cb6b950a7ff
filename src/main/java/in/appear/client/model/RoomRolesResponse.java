/*
 * Holds the roles list of users with their roles, which getUsers returns.
 */
package in.appear.client.model;

import java.util.ArrayList;

public class RoomRolesResponse {

    private ArrayList<UserWithRole> roles;

    public ArrayList<UserWithRole> getUsers() {
        return roles;
    }

}
