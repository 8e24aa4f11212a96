/*
 * Builds one of three contact screens, chosen by a contact type name passed in the arguments: an
 * email list, a phone list or an address list, each a ListView under a headquarters text line. The
 * whole view is inflated and wired in onCreate and only returned by onCreateView, which the
 * fragment lifecycle calls afterwards. The first category in the shared contact list fills the
 * headquarters text. The action icon is bound to a click listener that is reset when the fragment
 * is destroyed.
 */
package app.trading.buysell;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.adapter.AddressAdapter;
import app.adapter.ContactAdapter;
import app.adapter.ContactAdapter2;
import app.common.FeedConfig;
import app.common.FormatUtil;
import app.common.StockData;
import app.model.Category;
import app.presenter.ContactClickListener;

import androidx.fragment.app.Fragment;

import id.co.belviria.postmaterial.R;
import id.co.belviria.postmaterial.connection.ServiceRequests;

public class ContactFragment extends Fragment {	
	/**
	 * Stays PHONE when the fragment has no arguments.
	 */
	private FeedConfig.ContactType contactType;
    private View contactView;
    private ContactClickListener clickListener;	
    private ContactAdapter emailAdapter;    
    private ContactAdapter2 phoneAdapter;
    private AddressAdapter addressAdapter;
    private TextView headquarterText;
    
    public ContactFragment(){
        contactType = FeedConfig.ContactType.PHONE;
    }
    
    public static ContactFragment newInstance(String param){
        ContactFragment contactFragment = new ContactFragment();		
        Bundle arguments = new Bundle();
        arguments.putString("PARAMETER", param);
        contactFragment.setArguments(arguments);
        return contactFragment;
    }
        
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // contactView was built in onCreate, which the lifecycle runs before this method, so
        // nothing is inflated here.
        return contactView;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        
        // The stored string must exactly name a FeedConfig.ContactType constant, since valueOf
        // throws IllegalArgumentException otherwise; a missing key falls back to "PHONE".
        if (getArguments() != null)
            contactType = FeedConfig.ContactType.valueOf(getArguments().getString("PARAMETER", "PHONE"));          
        
        // The view is built only once per instance, so a repeated onCreate keeps the existing
        // adapters and listener.
        if (contactView == null){
            contactView = View.inflate(getActivity(), R.layout.fragment_contact, null);    
            headquarterText = (TextView) contactView.findViewById(R.id.textView_headquarter);
            
            Category category = null;
            // An empty shared list leaves category null, and fillContactInfo then leaves the
            // headquarters text unchanged.
            if (!StockData.contacts.isEmpty())         
                category = StockData.contacts.get(0);            
            
            ImageView contactIcon;
            ListView contactList;            
            switch(contactType){
                case EMAIL:
                    contactIcon = (ImageView) contactView.findViewById(R.id.imageView_action);
                    contactIcon.setImageResource(R.drawable.button_email);
                    
                    emailAdapter = new ContactAdapter(getActivity(), R.layout.adapter_contact);
                    contactList = (ListView) contactView.findViewById(R.id.listView_contact);
                    contactList.setAdapter(emailAdapter);
                    break;		
                case PHONE:
                    // Only the phone screen asks the service for contact data, and only while none
                    // is loaded yet.
                    if (StockData.contacts.isEmpty())
                        ServiceRequests.requestContactUs(getActivity());                
                    
                    phoneAdapter = new ContactAdapter2(getActivity(), R.layout.adapter_contact);
                    contactList = (ListView) contactView.findViewById(R.id.listView_contact);
                    contactList.setAdapter(phoneAdapter);                    
                    break;
                case ADDRESS:
                    addressAdapter = new AddressAdapter(getActivity(), R.layout.adapter_address);
                    contactList = (ListView) contactView.findViewById(R.id.listView_contact);
                    contactList.setAdapter(addressAdapter);
                    // Address rows are spaced 16 dp apart, converted to pixels, and the action
                    // icon is hidden for this type.
                    contactList.setDividerHeight((int)FormatUtil.dpToPx(getActivity(), 16));      
                    contactView.findViewById(R.id.imageView_action).setVisibility(View.GONE);
                    break;
            }
            
            fillContactInfo(category);
            
            clickListener = new ContactClickListener(ContactFragment.this);
            contactView.findViewById(R.id.imageView_action).setOnClickListener(clickListener);
        }
    }
    
    @Override
    public void onDestroy() {
        if (clickListener != null)
            clickListener.reset();
        
        super.onDestroy();
    }
    
    public boolean isEmailType(){
        return contactType == FeedConfig.ContactType.EMAIL;
    }
    
    /**
     * Public so it can be called again with another category; email shows the unit, phone joins
     * the title with each item, and address splits the group on colons into separate lines.
     */
    public void fillContactInfo(Category category){
        if (category != null){
            switch(contactType){
                case EMAIL:
                    headquarterText.setText(category.getUnit());
                    break;
                case PHONE:
                    String hqPhoneText = "";
                    for (int j=0; j<category.getItems().size(); j++){
                        hqPhoneText+=category.getTitle()+" "+category.getItems().get(j);                    
                        hqPhoneText+=", ";
                    }     
                    // Drops the trailing ", "; for example, title "Tel" with items "111" and "222"
                    // gives "Tel 111, Tel 222". With no items the text stays empty.
                    if (!hqPhoneText.isEmpty())
                        hqPhoneText = hqPhoneText.substring(0, hqPhoneText.length()-2);
                    headquarterText.setText(hqPhoneText);
                    break;
                case ADDRESS:                    
                    String[] addressArray = category.getGroup().split(":");
                    String address = "";
                    for (String item : addressArray){
                        address+=item+"\n";
                    }
                    // Cuts the final line break, so a group "A:B" becomes "A", a line break, then
                    // "B"; an empty group gives an empty text.
                    headquarterText.setText(address.substring(0, address.lastIndexOf("\n")));
                    break;
            }
        }
    }
}
