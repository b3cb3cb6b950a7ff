/*
 * Kinds of link token; toString gives each one's camel-case string form.
 */
package in.appear.client.model;

public enum LinkTokenType {

    ROOM_NAME("roomName"),
    PHONE_NUMBER("phoneNumber"),
    EMAIL("email");

    private final String type;

    LinkTokenType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }
}
