/*
 * Shows one of three text pages read from the asset file about.txt: profile (type 0), disclaimer
 * (type 1) or sharia (type 2). The whole file is read into one buffer with its line breaks kept,
 * and the text between the tags for the chosen type is cut out by index arithmetic. Profile and
 * disclaimer fill a single text view; sharia fills a heading and three bullet views, rendering the
 * bullets as HTML. The view is built once per instance and reused.
 */
package app.trading.buysell;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.common.FormatUtil;

import androidx.fragment.app.Fragment;

import id.co.belviria.postmaterial.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class InfoFragment extends Fragment {
    private View infoView;
    /**
     * 0 profile, 1 disclaimer, 2 sharia; the constructor's default of 1 gives the disclaimer page
     * when no argument says otherwise.
     */
    private int infoType;
    
    /**
     * No arguments are set, so a fragment re-created through the no-argument constructor still
     * gets type 1 from that constructor.
     */
    public static InfoFragment newDisclaimer(){
        InfoFragment disclaimerFragment = new InfoFragment();
        disclaimerFragment.infoType = 1;
        return disclaimerFragment;
    }
    
    /**
     * The type goes into the arguments as well as the field, so it survives re-creation through
     * the no-argument constructor, which would reset the field to 1.
     */
    public static InfoFragment newProfile(){
        InfoFragment profileFragment = new InfoFragment();
        profileFragment.infoType = 0;
        Bundle args = new Bundle();
        args.putInt("infoType", 0);
        profileFragment.setArguments(args);
        return profileFragment;
    }
    
    public static InfoFragment newSharia(){
        InfoFragment shariaFragment = new InfoFragment();
        shariaFragment.infoType = 2;
        Bundle args = new Bundle();
        args.putInt("infoType", 2);
        shariaFragment.setArguments(args);
        return shariaFragment;
    }
    
    public InfoFragment(){
        infoType = 1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null) {
            // The field's current value is the fallback when the arguments carry no type.
            infoType = getArguments().getInt("infoType", infoType);
        }
        if (infoView==null){
            String tagName = "", content = "";
            StringBuilder stringBuilder = new StringBuilder();
            BufferedReader reader = null;
            
            try {
                String temp;
                // A read error is logged and the parsing below runs on whatever lines were read
                // before it.
                reader = new BufferedReader(new InputStreamReader(getActivity().getAssets().open("about.txt")));
             
                // do reading, usually loop until end of file reading             
                while ((temp = reader.readLine()) != null) {
                    stringBuilder.append(temp);
                    // Each line gets its break back, which the tag offsets below depend on.
                    stringBuilder.append('\n');                    
                }
            } catch (IOException e) {
                FormatUtil.logError("Disclaimer", "Error Reading File. " + e.getMessage());
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        FormatUtil.logError("Disclaimer", "Error Closing BufferedReader. " + e.getMessage());
                    }
                }
            }
            
            if (infoType!=2){
                infoView = inflater.inflate(R.layout.fragment_info, container, false);
                TextView informationText = (TextView) infoView.findViewById(R.id.textView_info);
                
                if (infoType==1){
                    tagName = "DISCLAIMER";
                    // skip the opening tag and the line break after it
                    int firstTagPosition = stringBuilder.indexOf("<"+tagName+">")+tagName.length()+3;
                    int lastTagPosition = stringBuilder.indexOf("</"+tagName+">");

                    // Both tags must be present, the closing one after the opening line;
                    // "DISCLAIMER" has 10 letters, the tag with brackets is 12 characters, and
                    // with the break the content starts 13 past the tag's index.
                    content = stringBuilder.substring(firstTagPosition, lastTagPosition);                    
                }
                else if (infoType==0){
                    tagName = "PROFILE";
                    // "PROFILE" has 7 letters, so the content starts 10 characters past the
                    // opening tag's index.
                    int firstTagPosition = stringBuilder.indexOf("<"+tagName+">")+tagName.length()+3;
                    int lastTagPosition = stringBuilder.indexOf("</"+tagName+">");

                    content = stringBuilder.substring(firstTagPosition, lastTagPosition);
                }
                
                informationText.setText(content);
            }                                    
            else{
                infoView = inflater.inflate(R.layout.fragment_about_sharia, container, false);
                // The sharia page needs one SHARIA block plus three blocks tagged 1, 2 and 3 in
                // the asset.
                String tagName2 = "SHARIA", tagName3 = "1", tagName4 = "2", tagName5 = "3";
                
                // The heading uses the same +3 offset as the other pages, skipping the break after
                // its tag.
                int firstPosition = stringBuilder.indexOf("<"+tagName2+">")+tagName2.length()+3;
                int lastPosition = stringBuilder.indexOf("</"+tagName2+">");
                
                // bullet tags are followed directly by their content
                int First1Position = stringBuilder.indexOf("<"+tagName3+">")+tagName3.length()+2;
                // With a one-character name, "<1>" spans 3 characters, tagName3.length()+2, and
                // the content runs up to "</1>".
                int Last1Position = stringBuilder.indexOf("</"+tagName3+">");
                
                int First2Position = stringBuilder.indexOf("<"+tagName4+">")+tagName4.length()+2;
                int Last2Position = stringBuilder.indexOf("</"+tagName4+">");
                
                int First3Position = stringBuilder.indexOf("<"+tagName5+">")+tagName5.length()+2;
                int Last3Position = stringBuilder.indexOf("</"+tagName5+">");

                String content1 = stringBuilder.substring(firstPosition, lastPosition);
                String content2 = stringBuilder.substring(First1Position, Last1Position);
                String content3 = stringBuilder.substring(First2Position, Last2Position);
                String content4 = stringBuilder.substring(First3Position, Last3Position);
                
                TextView contentText1 = (TextView) infoView.findViewById(R.id.textView_content1);               
                TextView contentBullet1 = (TextView) infoView.findViewById(R.id.textView_bullet1);
                TextView contentBullet2 = (TextView) infoView.findViewById(R.id.textView_bullet2);
                TextView contentBullet3 = (TextView) infoView.findViewById(R.id.textView_bullet3);
                
                contentText1.setText(content1);
                // Only the bullets go through Html.fromHtml, so markup inside them is rendered
                // while the heading stays plain text.
                contentBullet1.setText(Html.fromHtml(content2));
                contentBullet2.setText(Html.fromHtml(content3));
                contentBullet3.setText(Html.fromHtml(content4));
            }
        }
        
        return infoView;
    }
}
