/*
 * Gson target that reads only a frame's type field.
 */
package in.appear.client.backend.sfu.incoming;

class WebSocketType {
    private String type;

    public String get() {
        return type;
    }
}
