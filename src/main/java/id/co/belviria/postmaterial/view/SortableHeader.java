/*
 * Wraps a header's title text, sort-direction icon and enclosing container so callers can set the
 * label, show ascending or descending order, react to title clicks and hide the whole header.
 */
package id.co.belviria.postmaterial.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import id.co.belviria.postmaterial.R;

public class SortableHeader {
    private TextView title;
    private ImageView sortIcon;
    private View container;

    public SortableHeader(TextView textView, ImageView sortIcon, View container) {
        this.title = textView;
        this.sortIcon = sortIcon;
        this.container = container;
        // The icon starts hidden; only setSortOrder shows it and hideSortIcon hides it again.
        this.sortIcon.setVisibility(View.GONE);
    }

    public void setTitle(String title) {
        this.title.setText(title);
    }

    public void setSortOrder(boolean ascending) {
        this.sortIcon.setVisibility(View.VISIBLE);
        this.sortIcon.setImageResource(ascending ? R.drawable.sort_asc : R.drawable.sort_desc);
    }

    /**
     * Clicks are taken on the title only, not on the icon or container.
     */
    public void setOnTitleClickListener(View.OnClickListener listener) {
        title.setOnClickListener(listener);
    }

    public void hideSortIcon() {
        sortIcon.setVisibility(View.GONE);
    }

    public String getTitle() {
        return title.getText().toString();
    }

    public void setContainerVisible(boolean visible) {
        // GONE removes the container from layout, not just from sight.
        container.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
