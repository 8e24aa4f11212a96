/*
 * Shows each Account as one line, "number (type)", in both the closed spinner and its drop-down,
 * since getDropDownView reuses getView.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.model.Account;
import id.co.belviria.postmaterial.R;

import java.util.List;

public class TradingAccountAdapter2 extends ArrayAdapter<Account> {
    public TradingAccountAdapter2(Context context, List<Account> items) {
        super(context, -1, items);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The drop-down uses the same layout and text as the closed view.
        return getView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        Account item = getItem(position);
        if (v == null) {
            v = LayoutInflater.from(getContext()).inflate(R.layout.adapter_trading_account, parent, false);
        }
        // Example: account number 12345 of type REG shows as "12345 (REG)".
        if (item != null) {
            ((TextView) v.findViewById(R.id.textView_accountContainer)).setText(item.getAccountNumber() + " (" + item.getType() + ")");
        }
        return v;
    }
}
