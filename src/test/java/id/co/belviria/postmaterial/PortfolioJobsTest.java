package id.co.belviria.postmaterial;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import app.stock.board.PortfolioFragment;

@RunWith(RobolectricTestRunner.class)
public class PortfolioJobsTest {
    @Test
    public void explore() {
        ShadowLog.stream = System.out;
        Host host = Host.launch().loginToMain("DEMO", "demo123");
        host.main.setCategory("Portfolio");
        host.run(500);
        for (Fragment f : host.main.getSupportFragmentManager().getFragments()) System.out.println("FRAG " + f);
        PortfolioFragment pf = null;
        for (Fragment f : host.main.getSupportFragmentManager().getFragments())
            if (f instanceof PortfolioFragment && ((PortfolioFragment) f).getPortfolioType() == app.common.FeedConfig.OrderListType.PORTFOLIO) pf = (PortfolioFragment) f;
        View v = pf.getView();
        System.out.println("ACC " + ((TextView) v.findViewById(R.id.textView_accountId)).getText());
        v.findViewById(R.id.textView_accountId).performClick();
        host.run(500);
        ListView accounts = v.findViewById(R.id.listView_accountList);
        accounts.performItemClick(null, 0, 0);
        host.run(1000);
        ((EditText) v.findViewById(R.id.editText_accountPin)).setText("123456");
        v.findViewById(R.id.button_pinOk).performClick();
        host.run(3000);
        System.out.println("ACC " + ((TextView) v.findViewById(R.id.textView_accountId)).getText());
        ListView cash = v.findViewById(R.id.listView_cashBalance);
        ListAdapter ca = cash.getAdapter();
        for (int i = 0; i < ca.getCount(); i++) {
            View row = ca.getView(i, null, cash);
            System.out.println("CASH " + ((TextView) row.findViewById(R.id.textView_title)).getText() + " = " + ((TextView) row.findViewById(R.id.textView_value)).getText());
        }
        ListView hold = v.findViewById(R.id.listView_portfolio);
        ListAdapter ha = hold.getAdapter();
        for (int i = 0; i < ha.getCount(); i++) {
            View row = ha.getView(i, null, hold);
            System.out.println("HOLD " + dump(row));
        }
    }

    static String dump(View v) {
        if (v instanceof TextView) return "[" + ((TextView) v).getText() + "]";
        StringBuilder b = new StringBuilder();
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) b.append(dump(((android.view.ViewGroup) v).getChildAt(i)));
        return b.toString();
    }
}
