/*
 * Main screen that pages between tabbed sections and keeps the selected tab in the shared Radioid
 * state across pauses and starts. It reacts to station picks by updating the active station and
 * jumping to the player page. It shows an interstitial ad once enough weighted user actions have
 * added up. Page 0 is treated as the player page throughout.
 */
package com.lanrovia.mobile.android.app.radioid;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.lanrovia.mobile.android.log.Log;
import com.lanrovia.mobile.android.log.LogFactory;

public class MainActivity extends AppCompatActivity implements DiscoveryListener {

    protected final Log log = LogFactory.getLog(getClass());

    private SectionsPagerAdapter sectionsPagerAdapter;

    private ViewPager viewPager;

    private InterstitialAd interstitialAd;

    /**
     * Running total of action weights; an ad is due once it reaches 1.
     */
    private float adWeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Create the adapter that will return a fragment for each section of the activity.
        sectionsPagerAdapter = new SectionsPagerAdapter(getApplicationContext(), getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        viewPager = (ViewPager) findViewById(R.id.container);
        viewPager.setAdapter(sectionsPagerAdapter);
        viewPager.setPageTransformer(true, new ZoomOutPageTransformer());

        // Connect the Tabs and ViewPager
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        // Prepare the ad
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.ad_unit_id));
        // An interstitial is shown once, so each close loads a fresh ad to have one ready for next
        // time.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                prepareAd();
            }
        });
        prepareAd();
    }

    @Override
    protected void onStart() {
        super.onStart();

        Radioid radioid = Radioid.getRadioid(this);
        if (radioid == null) {
            log.warn("Cannot find Radioid to detect the active tab");
        } else {
            // Restores the tab saved by onPause, so returning to the app lands on the same page.
            viewPager.setCurrentItem(radioid.getActiveTab());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        Radioid radioid = Radioid.getRadioid(this);
        if (radioid == null) {
            log.warn("Cannot find Radioid to store the active tab");
        } else {
            radioid.setActiveTab(viewPager.getCurrentItem());
        }
    }

    @Override
    public void onRadioStationChanged(RadioStation radioStation) {
        if (radioStation == null) {
            log.warn("Cannot handle radio station update: Radio station not provided");
            return;
        }

        Radioid radioid = Radioid.getRadioid(this);
        if (radioid == null) {
            log.warn("Cannot find Radioid to change the radio station");
            return;
        }

        // Only a different station updates the state and refreshes the player page; picking the
        // current station just switches pages.
        if (!radioStation.equals(radioid.getRadioStation())) {
            // Update the active radio
            radioid.setRadioStation(radioStation);

            // Refresh the player fragment. The UI needs to be updated and shown.
            PlayerFragment fragment = (PlayerFragment) sectionsPagerAdapter.getItem(0);
            fragment.refresh();
        }

        // Switch to the player fragment to show the changed radio
        viewPager.setCurrentItem(0);
    }

    private void prepareAd() {
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        AdRequest adRequest = adRequestBuilder.build();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * Adds the weight and shows the ad once the total reaches 1. For example, four selections at
     * 0.25 give exactly 1.0, and seven play or pause taps at 0.15 give about 1.05. If no ad is
     * loaded yet, the total is kept, so the ad appears on a later call once one is loaded.
     */
    void showAd(float weight) {
        adWeight += weight;

        if (adWeight < 1.f) {
            return;
        }

        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
            adWeight = 0.f;
        }
    }
}
