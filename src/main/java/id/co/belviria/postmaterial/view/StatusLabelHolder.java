/*
 * Keeps the name and value TextViews of one status line, so callers can set their text and the
 * value's colour without looking the views up again.
 */
package id.co.belviria.postmaterial.view;

import android.view.View;
import android.widget.TextView;

import id.co.belviria.postmaterial.R;

public class StatusLabelHolder {

    private TextView nameView;

    private TextView valueView;

    public StatusLabelHolder(TextView nameView, TextView valueView) {
        this.nameView = nameView;
        this.valueView = valueView;
    }

    public void setName(String name) {
        nameView.setText(name);
    }

    public void setValue(String value) {
        valueView.setText(value);
    }

    /**
     * res goes to TextView.setText(int), so it must be a string resource id, not a number to
     * display.
     */
    public void setValueResource(int res) {
        valueView.setText(res);
    }

    public void setValueColor(int color) {
        valueView.setTextColor(color);
    }

    /**
     * Looks both views up by id inside view, so the view must contain the textView_statusName and
     * textView_statusValue TextViews.
     */
    public StatusLabelHolder(View view) {
        nameView = (TextView) view.findViewById(R.id.textView_statusName);
        valueView = (TextView) view.findViewById(R.id.textView_statusValue);
    }
}
