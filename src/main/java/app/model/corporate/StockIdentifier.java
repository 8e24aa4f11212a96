package app.model.corporate;

import com.google.gson.annotations.SerializedName;

/**
 * One row of the stock-note list (StockNoteAdapter). A null code hides the code column and a null
 * name hides the description; section headers are subclasses whose getNote returns the title.
 */
public class StockIdentifier {
    private String code;
    private String name;

    public StockIdentifier(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() { return code;}
    public String getName() { return name;}
    /** Plain rows have no note. */
    public String getNote() { return null;}

    /**
     * Reply of the stocknote call (Gson).
     */
    public static class StockResponse {
        @SerializedName("data")
        public Data data;

        public static class Data {
            @SerializedName("mainBoard")
            public boolean mainBoard;
            @SerializedName("devBoard")
            public boolean devBoard;
            @SerializedName("aclBoard")
            public boolean aclBoard;
            @SerializedName("sector")
            public String sector;
            @SerializedName("preOp")
            public boolean preOp;
            @SerializedName("shortSell")
            public boolean shortSell;
            @SerializedName("marginable")
            public boolean marginable;
            @SerializedName("notes")
            public String[] notes;
        }
    }
}
