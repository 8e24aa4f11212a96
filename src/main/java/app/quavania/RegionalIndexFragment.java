/*
 * Shows regional market indices from MenuHelper in a list and merges updates pushed by the
 * RegionalHighlights presenter. addRegionalIndex updates the first entry that accepts the new data
 * by name, or appends it, and then redraws. onDestroy unregisters the presenter.
 */
package app.quavania;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import app.adapter.RegionalIndexAdapter;
import app.common.MenuHelper;
import app.model.Summary;
import app.jalnozo.RegionalHighlights;
import id.co.belviria.postmaterial.R;

import androidx.fragment.app.Fragment;

import java.util.List;

public class RegionalIndexFragment extends Fragment {
    private View rootView;
    private List<Summary> regionalIndexes;
    private RegionalIndexAdapter adapter;
    private RegionalHighlights presenter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_listview, container, false);
            ListView listData = (ListView) rootView.findViewById(R.id.listView_data);
            regionalIndexes = MenuHelper.getMarketIndices();
            // The adapter is given this same list, so changes made in addRegionalIndex appear
            // after notifyDataSetChanged.
            adapter = new RegionalIndexAdapter(getActivity(), R.layout.adapter_regional_index, regionalIndexes);
            listData.setAdapter(adapter);
            presenter = new RegionalHighlights(this);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        if (presenter != null) {
            presenter.unregister();
        }
        super.onDestroy();
    }

    public void addRegionalIndex(Summary stockIndex) {
        // A null update is ignored and triggers no redraw.
        if (stockIndex != null) {
            // Broadcasts arrive on the UI thread, so the list is changed here directly.
            boolean updated = false;
            for(int i=0; i<regionalIndexes.size(); i++) {
                Summary index = regionalIndexes.get(i);
                // updateIfSameName both tests and applies the update, and a true result ends the
                // search, so only the first matching entry changes.
                if (index.updateIfSameName(stockIndex)) {
                    updated = true;
                    break;
                }
            }
            // An index whose name matches no entry is appended at the end.
            if (!updated) {
                regionalIndexes.add(stockIndex);
            }
            adapter.notifyDataSetChanged();
        }
    }
}
