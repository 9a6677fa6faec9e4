package ixnolix.app.common;

/**
 * A row of the track picker: its label and its "kind-group-track" key.
 */
public class Channel {
    private final String name;
    private final String id;

    /**
     * Both values are fixed at construction; neither is checked for null.
     */
    public Channel(String name, String id) {
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }
}
