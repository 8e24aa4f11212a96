package app.model;

public class Listing {
    private String host="";
    private int    port=0;
    private String name;
    private String baseUrl;
    private boolean active;
    private boolean visible;

    public boolean isActive() { return active;}
    public String getHost() { return host;}
    public String getBaseUrl() { return baseUrl;}
    public int getPort() { return port;}
    public boolean isVisible() { return visible;}
    @Override
    public String toString() { return host + " : " + port + " [" + name + "]"; }


    /**
     * A null baseUrl falls back to the host, so getBaseUrl never returns null through this
     * constructor.
     */
    public Listing(String host, int port, String name, boolean active, String baseUrl, boolean visible) {
        this.host = host;
        this.port = port;
        this.name = name;
        if ( baseUrl == null ) {
            this.baseUrl = this.host;
        } else {
            this.baseUrl = baseUrl;
        }
        this.visible  = visible;
        this.active = active;
    }

    /**
     * The baseUrl is the host and active is false. Visible keeps its default of false, so toString
     * shows "null" when name is null.
     */
    public Listing(String host, int port, String name) {
        this.host = host;
        this.port = port;
        this.name = name;
        baseUrl = host;
        active = false;
    }

}
