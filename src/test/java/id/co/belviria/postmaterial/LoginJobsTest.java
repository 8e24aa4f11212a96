package id.co.belviria.postmaterial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.common.StockData;
import app.model.Account;

@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String dialog() {
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) return null;
        return (d.getTitleView() == null ? "" : d.getTitleView().getText()) + "|" + d.getContentView().getText();
    }

    /** Development server, user and password, remember level 2: MainActivity opens on Market with the accounts and the feed's lists loaded. */
    @Test
    public void loginOpensMainOnMarket() {
        long t0 = System.currentTimeMillis();
        Host host = Host.launch();
        System.out.println("launch " + (System.currentTimeMillis() - t0));
        ((SeekBar) host.login.findViewById(R.id.seekBar_remember)).setProgress(2);
        host.loginToMain("demo", "demo123");
        System.out.println("login " + (System.currentTimeMillis() - t0));

        List<String> accounts = new ArrayList<>();
        for (Account a : StockData.alerts) accounts.add(a.getAccountNumber() + " " + a.getType());
        assertEquals("[PM001R Regular, PM001M Margin]", accounts.toString());
        assertEquals(6, StockData.stockCodes.size());
        assertEquals(6, StockData.companies.size());
        assertEquals("Market", text(host.main, R.id.textView_header));
        assertEquals("RUNNING", text(host.main, R.id.textView_subHeader));

        Host next = Host.launch();
        assertEquals("DEMO", text(next.login, R.id.editText_username));
        assertEquals("demo123", text(next.login, R.id.editText_password));
        assertEquals("User and Password", text(next.login, R.id.textView_remember));
        System.out.println("end " + (System.currentTimeMillis() - t0));
    }
}
