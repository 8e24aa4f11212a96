/*
 * Keeps a list of currency items shown through CurrencyAdapter and merges pushed updates into it.
 * The CurrencyHighlights presenter is created with the view and calls updateCurrency, which edits
 * the shared list in place and then refreshes the adapter. onDestroy unregisters the presenter.
 */
package app.quavania;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import app.adapter.CurrencyAdapter;
import app.model.Item;
import app.jalnozo.CurrencyHighlights;
import id.co.belviria.postmaterial.R;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class CurrencyFragment extends Fragment {
    private View rootView;
    private CurrencyHighlights presenter;
    private List<Item> currencies;
    private CurrencyAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_listview, container, false);
            ListView listData = (ListView) rootView.findViewById(R.id.listView_data);
            // The list starts with two default Items and only grows, so index 1 is always a valid
            // position for the IDR insert in updateCurrency.
            currencies = new ArrayList<>();
            currencies.add(new Item());
            currencies.add(new Item());
            adapter = new CurrencyAdapter(getActivity(), R.layout.adapter_currency, currencies);
            listData.setAdapter(adapter);
            presenter = new CurrencyHighlights(this);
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

    public void updateCurrency(Item item) {
        boolean updated = false;
        for (int i = 0; i < currencies.size(); i++) {
            Item currency = currencies.get(i);
            // Name and category must both match; a match copies timestamp, unit and weight into
            // the existing item and stops the search.
            if (currency.getName().equals(item.getName())) {
                if (currency.getCategory().equals(item.getCategory())) {
                    currency.setTimestamp(item.getTimestamp());
                    currency.setUnit(item.getUnit());
                    currency.setWeight(item.getWeight());
                    updated = true;
                    break;
                }
            }
        }

        if (!updated) {
            // An unmatched IDR item goes in at index 1, ahead of earlier additions, so [a, b, c]
            // becomes [a, new, b, c]; other categories are appended.
            if (item.getCategory().equals("IDR")) {
                currencies.add(1, item);
            }
            else {
                currencies.add(item);
            }
        }
        adapter.notifyDataSetChanged();
    }
}
