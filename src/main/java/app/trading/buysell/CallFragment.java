/*
 * Shows a fixed layout with no data binding; the factory puts a label in the arguments, which is
 * read back when the view is created and used only to log the fragment's destruction.
 */
package app.trading.buysell;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import id.co.belviria.postmaterial.R;

public class CallFragment extends Fragment {
    private String params;
    public static CallFragment newInstance(String param){
        CallFragment swipeFragment = new CallFragment();		
        Bundle arguments = new Bundle();
        arguments.putString("params", param);
        swipeFragment.setArguments(arguments);
        return swipeFragment;
    }
    
    public CallFragment(){}
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // params is read here and not in onCreate, so if no view was ever created it stays null
        // and the destroy log prints "null is Destroyed!".
        if (getArguments() != null) params = getArguments().getString("params");
        return inflater.inflate(R.layout.fragment_call, container, false);
    }
    
    @Override
    public void onDestroy() {
        Log.e("Tabs Notification", params+" is Destroyed!");
        super.onDestroy();
    }

}
