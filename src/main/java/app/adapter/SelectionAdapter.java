/*
 * Backs a list of checkbox rows, one per Profile, and keeps a list of selected names in step with
 * each profile's active flag. Both constructors copy the items and the initial names, then call
 * syncSelection so the flags and the counter text match before any row is drawn. getView binds
 * each checkbox to its Profile through the view tag, and onClick reads that tag to toggle the
 * flag, edit the name list and refresh the counter, refusing new picks once a positive limit is
 * reached. setSelected and setItems replace the state from outside and redraw the rows.
 */
package app.adapter;

import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import app.common.FeedConfig;
import app.common.MenuHelper;
import app.common.StockData;
import app.model.OrderProfile;
import app.model.Profile;
import id.co.belviria.postmaterial.R;
import id.co.belviria.postmaterial.activity.MainActivity;

import java.util.ArrayList;
import java.util.List;

public class SelectionAdapter extends ArrayAdapter<Profile> implements View.OnClickListener {
    private MainActivity activity;
    private List<Profile> items = new ArrayList<>();
    private List<String> selected = new ArrayList<>();
    /**
     * Any value of zero or below means there is no limit on the number of picks.
     */
    private int maxSelection = -1;
    /**
     * Set only by the column-header constructor, and only for the stock list view type.
     */
    private boolean strikeUnavailable = false;
    private TextView counterView;

    public SelectionAdapter(MainActivity activity, List<OrderProfile> profiles, List<String> selected, int maxSelection, TextView counterView) {
        super(activity, -1);
        this.items.addAll(profiles);
        if (selected != null && !selected.isEmpty()) {
            this.selected.addAll(selected);
        }
        this.activity = activity;
        this.maxSelection = maxSelection;
        this.counterView = counterView;
        syncSelection();
    }

    /**
     * Loads the items from the column headers for the given view type; a null result leaves the
     * list empty.
     */
    public SelectionAdapter(MainActivity activity, List<String> selected, FeedConfig.ViewType viewType, int maxSelection, TextView counterView) {
        super(activity, -1);
        List<Profile> profiles = MenuHelper.getColumnHeaders(viewType);
        strikeUnavailable = (viewType == FeedConfig.ViewType.STOCK_LIST);
        if (profiles != null) {
            this.items.addAll(profiles);
        }
        if (selected != null && !selected.isEmpty()) {
            this.selected.addAll(selected);
        }
        this.activity = activity;
        this.maxSelection = maxSelection;
        this.counterView = counterView;
        syncSelection();
    }

    /**
     * With maxSelection 5 and a count of 3 this shows "3/5 Selected"; with no limit it shows "3
     * Selected".
     */
    private void updateCounter(int currentCount) {
        if (maxSelection > 0) {
            counterView.setText(currentCount + "/" + maxSelection + " Selected");
        } else {
            counterView.setText(currentCount + " Selected");
        }
    }

    /**
     * Clears every item's active flag and sets it again only where the name equals one in the
     * selected list; the counter uses the size of that list, so names with no matching item are
     * still counted.
     */
    private void syncSelection() {
        String item;
        for (int i = 0; i < getCount(); i++) {
            Profile profile = getItem(i);
            if (profile != null) {
                profile.setActive(false);
                for (int j = 0; j < selected.size(); j++) {
                    item = selected.get(j);
                    if (profile.getName().equals(item)) {
                        profile.setActive(true);
                        break;
                    }
                }
            }
        }
        updateCounter(selected.size());
    }

    public List<String> getSelected() {
        return selected;
    }

    /**
     * Rebuilds the name list from the active flags in item order, the reverse direction of
     * syncSelection.
     */
    public void collectChecked() {
        if (selected != null) {
            selected.clear();
            for (int i = 0; i < getCount(); i++) {
                Profile profile = getItem(i);
                if (profile != null) {
                    if (profile.isActive()) {
                        selected.add(profile.getName());
                    }
                }
            }
        }
    }

    public View getView(int i, View view, ViewGroup parent) {
        LayoutInflater inflater;
        Profile item = getItem(i);
        CheckBox checkBox;
        View v = view;
        // A fresh row stores its checkbox as the row's tag, so a recycled row skips the lookup.
        if (v == null) {
            inflater = LayoutInflater.from(getContext());
            v = inflater.inflate(R.layout.adapter_checkbox, parent, false);
            checkBox = (CheckBox) v.findViewById(R.id.checkBox_setting);
            v.setTag(checkBox);
        } else {
            checkBox = (CheckBox) v.getTag();
        }

        if (item != null) {
            if (strikeUnavailable) {
                // Strikes through names absent from the sharia code set, but only when the account
                // flag is set; this replaces all other paint flags with anti-aliasing plus
                // strike-through.
                if (!StockData.shariaCodes.contains(item.getName()) && StockData.hasSyariahAccount) {
                    checkBox.setPaintFlags(Paint.ANTI_ALIAS_FLAG + Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    checkBox.setPaintFlags(checkBox.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                }
            }
            // The row shows the code, while the selection is keyed by the name.
            checkBox.setText(item.getCode());
            checkBox.setChecked(item.isActive());
            // onClick reads the Profile back from this tag.
            checkBox.setTag(item);
            checkBox.setOnClickListener(this);
        }
        return v;
    }

    public void onClick(View view) {
        Profile tag = (Profile) view.getTag();
        boolean isSelected;
        if (maxSelection > 0) {
            // Example: with a limit of 3, three names already picked and an inactive row tapped,
            // the alert shows, isSelected is false, the remove does nothing and the box is
            // unchecked again, undoing the click's own toggle.
            if (!tag.isActive() && selected.size() >= maxSelection) {
                activity.showAlert("Error", "Maximum Field Exceeded! Cannot Select More Than " + maxSelection);
            }

            isSelected = !tag.isActive() && selected.size() < maxSelection;
            tag.setActive(isSelected);

            if (isSelected) {
                selected.add(tag.getName());
            } else {
                selected.remove(tag.getName());
            }
            ((CheckBox) view).setChecked(isSelected);
        } else {
            isSelected = !tag.isActive();
            tag.setActive(isSelected);
            if (isSelected) {
                selected.add(tag.getName());
            } else {
                selected.remove(tag.getName());
            }
        }

        updateCounter(selected.size());
    }

    public void setSelected(List<String> selected) {
        // A list holding a single empty entry leaves the current selection untouched
        if (selected.size() == 1 && selected.get(0).length() > 0 || selected.size() != 1) {
            this.selected.clear();
            this.selected.addAll(selected);
            syncSelection();
        }
        // Runs whether or not the selection was replaced.
        notifyDataSetChanged();
    }

    public Profile getItem(int i) {
        return items.get(i);
    }

    public int getCount() {
        return items.size();
    }

    public List<Profile> getItems() {
        return items;
    }

    /**
     * Copies the entries into the adapter's own list rather than keeping the caller's list; the
     * active flags are not re-synced here.
     */
    public void setItems(List<Profile> items) {
        this.items.clear();
        this.items.addAll(items);
        this.notifyDataSetChanged();
    }

}
