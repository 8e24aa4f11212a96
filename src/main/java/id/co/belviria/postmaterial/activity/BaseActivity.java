/*
 * On creation, sorts the device into a screen-size bucket and records a matching layout size in
 * the shared StockData.orientation. It then logs the bucket with the pixel width and height, and
 * locks the activity to sensor portrait on small or normal screens and to sensor landscape on all
 * others. Subclasses get this behaviour by calling super.onCreate.
 */
package id.co.belviria.postmaterial.activity;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;

import androidx.appcompat.app.AppCompatActivity;

import app.common.FeedConfig.LayoutSize;
import app.common.FormatUtil;
import app.common.StockData;

public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String sizeName;

        // Masking screenLayout keeps only the size-bucket bits and drops the other layout flags,
        // so the value can be compared directly with the SCREENLAYOUT_SIZE constants below.
        int screenSize = getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;

        switch (screenSize) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                StockData.orientation = LayoutSize.LANDSCAPE;
                sizeName = "Large screen";
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                StockData.orientation = LayoutSize.NORMAL;
                sizeName = "Normal screen";
                break;
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                StockData.orientation = LayoutSize.SMALL;
                sizeName = "Small screen";
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                StockData.orientation = LayoutSize.LANDSCAPE;
                sizeName = "Extra Large screen";
                break;
            // An undefined or unrecognised bucket is treated like large and extra-large: landscape
            // layout.
            default:
                StockData.orientation = LayoutSize.LANDSCAPE;
                sizeName = "Screen size is neither large, normal or small";
        }
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        FormatUtil.log("ScreenCheck", "Screen Category = " + sizeName
        + " : " + metrics.widthPixels + " : " + metrics.heightPixels);
        // The orientation lock is chosen from the raw bucket, not from StockData.orientation, so
        // the default case also ends up in sensor landscape.
        if (screenSize == Configuration.SCREENLAYOUT_SIZE_NORMAL ||
                screenSize == Configuration.SCREENLAYOUT_SIZE_SMALL) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }
}
