package app.presenter;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;

import androidx.core.content.ContextCompat;

import app.common.StockData;
import app.model.Category;

import app.trading.buysell.ContactFragment;

import id.co.belviria.postmaterial.R;
import id.co.belviria.postmaterial.activity.MainActivity;

/**
 * Handles the action icon of the contact screen, always taking the first entry of
 * StockData.contacts as the contact.
 */
public class ContactClickListener implements View.OnClickListener {
    private ContactFragment presenter;
    
    public ContactClickListener(ContactFragment presenter){
        this.presenter = presenter;
    }
    
    @Override
    public void onClick(View v) {
        // Until the contacts have come there is no number or address to use.
        if(v.getId() == R.id.imageView_action && !StockData.contacts.isEmpty()){
            if(presenter.isEmailType()){
                Category contact = StockData.contacts.get(0);
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("plain/text");
                // EXTRA_EMAIL takes an array of addresses; getUnit() (the e-mail) supplies the only one.
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ contact.getUnit() });
                presenter.startActivity(Intent.createChooser(intent, "Send email using..."));
            }
            else{
                // Devices without telephony get an alert instead of a call intent.
                boolean hasTelephony = presenter.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
                if(hasTelephony){
                    Category contact = StockData.contacts.get(0);
                    // Built as "tel:+" + getTitle() + " " + first item. ACTION_CALL dials directly
                    // and needs the CALL_PHONE permission; without it the dialer opens with the number.
                    String number = "tel:+" + contact.getTitle() + " " + contact.getItems().get(0);
                    boolean canCall = ContextCompat.checkSelfPermission(presenter.getContext(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
                    Intent intent = new Intent(canCall ? Intent.ACTION_CALL : Intent.ACTION_DIAL, Uri.parse(number));
                    presenter.startActivity(intent);
                }
                else{
                    MainActivity activity = (MainActivity) presenter.getContext();
                    activity.showAlert("Error!", "Device cannot make phone call!");
                }
            }
        }
    }

    public void reset() {
        
    }

}
