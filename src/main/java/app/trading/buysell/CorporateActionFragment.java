/*
 * Shows one type of corporate action (dividend, right, split or warrant) as a list whose columns
 * are chosen in a slide-out settings panel. onCreate reads the type and sizes the panel,
 * onCreateView inflates the layout once and collects seven tab headers, and one of the set...Items
 * methods then installs a list adapter and a selection adapter over the same field names. Opening
 * the panel widens it and slides the list and a cover view aside. Closing it slides them back and,
 * once the animation ends, applies the checked fields to the list adapter, saves them through the
 * presenter and relabels the tabs.
 */
package app.trading.buysell;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.adapter.FieldsAdapter;
import app.adapter.FieldsAdapter2;
import app.adapter.FieldsAdapter3;
import app.adapter.FieldsAdapter4;
import app.adapter.SelectionAdapter;
import app.common.FeedConfig;
import app.common.FormatUtil;
import app.model.corporate.ActionRecord;
import app.model.corporate.ActionSchedule;
import app.model.corporate.CorporateEvent;
import app.model.corporate.PaymentSchedule;
import app.presenter.CorporateActionPresenter;

import androidx.fragment.app.Fragment;

import id.co.belviria.postmaterial.R;
import id.co.belviria.postmaterial.activity.MainActivity;

import java.util.ArrayList;
import java.util.List;

public class CorporateActionFragment extends Fragment {
    /**
     * settingPanel counts as hidden while its width is zero; toggleSettingPanel reads that width
     * to tell whether it is open.
     */
    private View rootView, coractPanel, settingPanel, coverView;
    /**
     * 200 dp converted to pixels in onCreate; used both as the open panel's width and as the slide
     * distance.
     */
    private int panelWidth;
    /**
     * The seven tab headers in layout order; only as many as there are selected fields are shown.
     */
    private List<TextView> tabViews;
    
    /**
     * Handles clicks on the settings icon and the cover view, and stores the chosen fields.
     */
    private CorporateActionPresenter clickListener;    
    private FieldsAdapter splitAdapter;
    private FieldsAdapter2 dividendAdapter;
    private FieldsAdapter3 warrantAdapter;
    private FieldsAdapter4 rightAdapter;
    private SelectionAdapter settingAdapter;
    private TextView counterText;
    
    private FeedConfig.CorporateActionType type;
    
    public CorporateActionFragment(){}
    
    public static CorporateActionFragment newInstance(FeedConfig.CorporateActionType param){
        CorporateActionFragment coractFragment = new CorporateActionFragment();		
        Bundle arguments = new Bundle();
        arguments.putString("type", param.toString());
        coractFragment.setArguments(arguments);
        return coractFragment;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated only once per instance and reused afterwards, so the tab views are never added
        // to tabViews twice.
        if (rootView == null){
            rootView = inflater.inflate(R.layout.fragment_corporate_action, container, false);
            settingPanel = rootView.findViewById(R.id.linearLayout_setting);
            coractPanel = rootView.findViewById(R.id.linearLayout_coract);
            coverView = rootView.findViewById(R.id.view_cover);
            
            counterText = (TextView) rootView.findViewById(R.id.textView_counter);                    
            
            // tabViews was created in onCreate, which runs before onCreateView.
            tabViews.add((TextView) rootView.findViewById(R.id.textView_tab1));
            tabViews.add((TextView) rootView.findViewById(R.id.textView_tab2));
            tabViews.add((TextView) rootView.findViewById(R.id.textView_tab3));
            tabViews.add((TextView) rootView.findViewById(R.id.textView_tab4));
            tabViews.add((TextView) rootView.findViewById(R.id.textView_tab5));
            tabViews.add((TextView) rootView.findViewById(R.id.textView_tab6));
            tabViews.add((TextView) rootView.findViewById(R.id.textView_tab7));
            
            clickListener = new CorporateActionPresenter(CorporateActionFragment.this);
            rootView.findViewById(R.id.imageView_tabSetting).setOnClickListener(clickListener);
            // The cover also receives clicks, so a tap beside the open panel reaches the
            // presenter.
            coverView.setOnClickListener(clickListener);                    
        }        
        
        return rootView;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if (getArguments() != null){
            // The stored string must exactly name a CorporateActionType constant, otherwise
            // valueOf throws IllegalArgumentException.
            type = FeedConfig.CorporateActionType.valueOf(getArguments().getString("type"));
            panelWidth = (int) FormatUtil.dpToPx(getActivity(), 200);
            tabViews = new ArrayList<>();
        }        
    }
    
    @Override
    public void onDestroy() {
        // The presenter is built in onCreateView, so it is released only if the view was created.
        if (clickListener != null)
            clickListener.unregister();
        
        super.onDestroy();
    }
        
    public FeedConfig.CorporateActionType getType(){
        return type;
    }
    
    /**
     * Only the adapter of this fragment's type is notified; until the matching set...Items call it
     * is still null and nothing happens.
     */
    public void refreshAdapter(){
        switch(type){
            case DIVIDEND:
                if (dividendAdapter != null)
                    dividendAdapter.notifyDataSetChanged();
                break;
            case RIGHT:
                if (rightAdapter != null)                
                    rightAdapter.notifyDataSetChanged();
                break;
            case SPLIT:
                if (splitAdapter != null)
                    splitAdapter.notifyDataSetChanged();
                break;
            case WARRANT:
                if (warrantAdapter != null)
                    warrantAdapter.notifyDataSetChanged();
                break;
        }
    }
    
    public void toggleSettingPanel(boolean show) {
        // The open branch runs only while the panel is closed (width 0) and the close branch only
        // while it is open, so repeated calls with the same flag do nothing.
        if (show && settingPanel.getWidth() == 0){                    
                        
            ViewGroup.LayoutParams layoutParams = settingPanel.getLayoutParams();                                
            layoutParams.width = panelWidth;                                
            settingPanel.setLayoutParams(layoutParams);
            // setListener(null) clears the end listener left by an earlier close, because a
            // ViewPropertyAnimator keeps its listener across animations and would otherwise
            // collapse the panel again when this slide ends.
            coractPanel.animate().setListener(null).translationX(-panelWidth).start();                    
            coverView.animate().translationX(-panelWidth).start();
            // The visible cover lies over the shifted list, so a tap on it can close the panel.
            coverView.setVisibility(View.VISIBLE);
        }        
        else if (!show && settingPanel.getWidth() > 0){
            // The panel is collapsed and the selection applied only after the slide back finishes,
            // so the panel stays visible during the animation.
            coractPanel.animate().translationX(0f).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    ViewGroup.LayoutParams layoutParams = settingPanel.getLayoutParams();                                
                    int width = 0;
                    layoutParams.width = width;
                    settingPanel.setLayoutParams(layoutParams);
                                                            
                    // settingAdapter and the adapter for this type must already exist, so one
                    // set...Items call must come before the panel is first closed.
                    settingAdapter.collectChecked();
                    List<String> selectedItems = settingAdapter.getSelected();
                    switch(type){
                        case DIVIDEND:
                            dividendAdapter.setFieldNames(selectedItems);
                            break;
                        case RIGHT:
                            rightAdapter.setHeaders(selectedItems);
                            break;
                        case SPLIT:                    
                            splitAdapter.setLabels(selectedItems);
                            break;
                        case WARRANT:
                            warrantAdapter.setCodes(selectedItems);
                            break;
                    }
                    // The same selection is stored by the presenter and then used to relabel the
                    // tabs.
                    clickListener.saveSelections(selectedItems);
                    updateTabs(selectedItems);                    
                }
            }).start();
            coverView.animate().translationX(0f).start();                    
            // The cover is hidden at once, while the list is still sliding back.
            coverView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the first tabs with the given names and hides the rest; with 4 names, tabs 1 to 4 show
     * names 1 to 4 and tabs 5 to 7 are gone. Names beyond the seventh get no tab.
     */
    private void updateTabs(List<String> fieldNames) {        
        for (int i=0; i<tabViews.size(); i++){
            if (i < fieldNames.size()){
                tabViews.get(i).setVisibility(View.VISIBLE);
                tabViews.get(i).setText(fieldNames.get(i));
            }
            else
                tabViews.get(i).setVisibility(View.GONE);
        }
    }        

    /**
     * All four setters follow the same steps: build a selection adapter over the field names that
     * shares counterText, build the list adapter for its type over the items and names, attach
     * both to their ListViews and label the tabs. Each call replaces the previous adapters, and
     * rootView must exist, so they are called after onCreateView.
     */
    public void setSplitItems(List<CorporateEvent> items, List<String> fieldNames) {        
                        
        settingAdapter = new SelectionAdapter((MainActivity)getActivity(), fieldNames, FeedConfig.ViewType.SPLIT, 4, counterText);
        splitAdapter = new FieldsAdapter(getActivity(), R.layout.adapter_fields, items, fieldNames);
        
        ((ListView)rootView.findViewById(R.id.listView_coract)).setAdapter(splitAdapter);
        ((ListView)rootView.findViewById(R.id.listView_setting)).setAdapter(settingAdapter);
                
        updateTabs(fieldNames);
    }

    public void setDividendItems(List<ActionSchedule> items, List<String> fieldNames) {
        settingAdapter = new SelectionAdapter((MainActivity)getActivity(), fieldNames, FeedConfig.ViewType.DIVIDEND, 4, counterText);
        dividendAdapter = new FieldsAdapter2(getActivity(), items, fieldNames);
        ((ListView)rootView.findViewById(R.id.listView_coract)).setAdapter(dividendAdapter);        
        ((ListView)rootView.findViewById(R.id.listView_setting)).setAdapter(settingAdapter);
        
        updateTabs(fieldNames);
    }

    public void setRightItems(List<ActionRecord> items, List<String> headers) {
        settingAdapter = new SelectionAdapter((MainActivity)getActivity(), headers, FeedConfig.ViewType.RIGHT, 4, counterText);
        rightAdapter = new FieldsAdapter4(getActivity(), R.layout.adapter_fields, items, headers);
        ((ListView)rootView.findViewById(R.id.listView_coract)).setAdapter(rightAdapter);
        ((ListView)rootView.findViewById(R.id.listView_setting)).setAdapter(settingAdapter);
                
        updateTabs(headers);
    }

    public void setWarrantItems(List<PaymentSchedule> items, List<String> codes) {
        settingAdapter = new SelectionAdapter((MainActivity)getActivity(), codes, FeedConfig.ViewType.WARRANT, 4, counterText);
        warrantAdapter = new FieldsAdapter3(getActivity(), items, codes);
        ((ListView)rootView.findViewById(R.id.listView_coract)).setAdapter(warrantAdapter);
        ((ListView)rootView.findViewById(R.id.listView_setting)).setAdapter(settingAdapter);
        
        updateTabs(codes);
    }
}
