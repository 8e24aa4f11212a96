/*
 * Holds one article entry that Gson fills from JSON through the SerializedName keys. Category,
 * title and notes start as empty text, while filename and date start as null.
 */
package app.model.portfolio;

import com.google.gson.annotations.SerializedName;

public class ArticleRecord {
    @SerializedName("filename")
    public String filename;
    @SerializedName("article_date")
    public String articleDate;
    private static String EMPTY_TEXT = "";
    @SerializedName("categ")
    public String category = EMPTY_TEXT;
    @SerializedName("title")
    public String title = EMPTY_TEXT;
    @SerializedName("notes")
    public String notes = EMPTY_TEXT;
}
