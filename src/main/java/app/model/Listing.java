package app.model;

public class Listing {
    private String code="";
    private int    index=0;
    private String category;
    private String label;
    private boolean active;
    private boolean visible;

    public boolean isActive() { return active;}
    public String getCode() { return code;}
    public String getLabel() { return label;}
    public int getIndex() { return index;}
    public boolean isVisible() { return visible;}
    @Override
    public String toString() { return code + " : " + index + " [" + category + "]"; }


    /**
     * A null label falls back to the code, so getLabel never returns null through this
     * constructor.
     */
    public Listing(String code, int index, String category, boolean active, String label, boolean visible) {
        this.code = code;
        this.index = index;
        this.category = category;
        if ( label == null ) {
            this.label = this.code;
        } else {
            this.label = label;
        }
        this.visible  = visible;
        this.active = active;
    }

    /**
     * The label is the row and active is false. Visible keeps its default of false, so toString
     * shows "null" when cat is null.
     */
    public Listing(String row, int idx, String cat) {
        code = row;
        index = idx;
        category = cat;
        label = row;
        active = false;
    }

}
