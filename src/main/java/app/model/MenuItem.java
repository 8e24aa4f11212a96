package app.model;

/**
 * One entry of the sliding main menu. An icon id of -1 means the entry has no icon.
 */
public class MenuItem {
    private String title;
    private int iconResId;

    public MenuItem(String title, int iconResId) {
        this.title = title;
        this.iconResId = iconResId;
    }

    public String getTitle() { return title;}
    public int getIconResId() { return iconResId;}
}
