package app.model.portfolio;

import c.d.c.t.c_2;

public class ArticleRecord {
    @c_2("filename")
    public String filename;
    @c_2("article_date")
    public String articleDate;
    /**
     * Shared default so category, title and notes start as empty strings, never null.
     */
    private static String EMPTY_TEXT = "";
    @c_2("categ")
    public String category = EMPTY_TEXT;
    @c_2("title")
    public String title = EMPTY_TEXT;
    @c_2("notes")
    public String notes = EMPTY_TEXT;
}
