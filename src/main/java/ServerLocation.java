/**
 * The location of the catalog's root (master) server, kept in setting 102.
 */
public final class ServerLocation {
    private static ServerLocation root = new ServerLocation();

    public static ServerLocation getRootLocation() {
        return root;
    }

    public final String getRootUri() {
        return Settings.getString((short) 102);
    }

    public final void setRootUri(String uri) {
        Settings.set((short) 102, uri);
    }

    private ServerLocation() {
    }
}
