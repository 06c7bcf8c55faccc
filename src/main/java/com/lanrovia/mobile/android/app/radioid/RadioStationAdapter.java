/*
 * List adapter that shows each radio station with its name, description and a downscaled image,
 * highlights the active station, and turns a row tap into a station change. Taps go to the context
 * when it implements DiscoveryListener, are logged through Radioid, and add weight toward
 * MainActivity's interstitial ad.
 */
package com.lanrovia.mobile.android.app.radioid;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrovia.mobile.android.log.Log;
import com.lanrovia.mobile.android.log.LogFactory;

import java.util.List;

class RadioStationAdapter extends ArrayAdapter<RadioStation> {

    /**
     * Four station selections add up to exactly 1.0 and trigger an ad when one is loaded.
     */
    private static final float RADIO_SELECTION_AD_WEIGHT = 0.25f;

    protected final Log log = LogFactory.getLog(getClass());

    /**
     * Target edge in pixels for decoding list images by a power-of-two reduction; a 300x300
     * resource, for example, is sampled by 2 to 150x150, because halving again would leave 75, not
     * above the target.
     */
    private static final int SCALED_IMAGE_WIDTH = 75;

    private final int resource;

    private final DiscoveryListener discoveryListener;

    public RadioStationAdapter(Context context, int resource, List<RadioStation> stations) {
        super(context, resource, stations);

        this.resource = resource;

        // Null when the context is not a listener; taps then change no station but are still
        // logged and weighted.
        this.discoveryListener = (context instanceof DiscoveryListener) ? (DiscoveryListener) context : null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout layout = null;

        // Recycled rows are reused only when they are LinearLayouts; otherwise a new row is
        // inflated.
        if (convertView instanceof LinearLayout) {
            layout = (LinearLayout) convertView;
        }

        final Context context = getContext();

        final Radioid radioid = (context instanceof Activity) ? Radioid.getRadioid((Activity) context) : null;

        if (layout == null) {
            // Inflation casts the context to Activity, so this adapter needs an Activity context.
            LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
            View view = inflater.inflate(resource, parent, false);
            if (!(view instanceof LinearLayout)) {
                return null;
            }

            layout = (LinearLayout) view;

            // The click listener is attached once per inflated row and reads the station from the
            // tag, because a reused row may show a different station each time.
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RadioStation station = (RadioStation) view.getTag();

                    log.info("Radio station selected: %s", station);

                    if (discoveryListener != null && station != null) {
                        discoveryListener.onRadioStationChanged(station);
                        // Redraws the list so the highlight moves to the new active station.
                        notifyDataSetChanged();
                    }

                    if (radioid != null) {
                        radioid.logRadioSelectedEvent(station);
                    }

                    if (context instanceof MainActivity) {
                        ((MainActivity) context).showAd(RADIO_SELECTION_AD_WEIGHT);
                    }
                }
            });
        }

        RadioStation station = getItem(position);
        // Set on every bind so the shared click listener sees the station now shown.
        layout.setTag(station);

        RadioStation activeRadioStation = (radioid != null) ? radioid.getRadioStation() : null;
        layout.setBackgroundColor(ContextCompat.getColor(context, station.equals(activeRadioStation) ? R.color.selectedRadioItemBackground : R.color.radioItemBackground));

        ImageView imageView = (ImageView) layout.findViewById(R.id.image);

        Drawable drawable = imageView.getDrawable();

        Bitmap previousBitmap = null;
        if (drawable instanceof BitmapDrawable) {
            previousBitmap = ((BitmapDrawable) drawable).getBitmap();
        }

        Bitmap newBitmap = BitmapManager.decodeSampledBitmapFromResource(getContext().getResources(), station.getImageResourceId(), SCALED_IMAGE_WIDTH, SCALED_IMAGE_WIDTH);

        imageView.setImageBitmap(newBitmap);

        // The previous image of a reused row is recycled only after the new one is set.
        if (previousBitmap != null) {
            previousBitmap.recycle();
        }

        TextView view = (TextView) layout.findViewById(R.id.title);
        view.setText(station.getName());

        view = (TextView) layout.findViewById(R.id.description);
        view.setText(station.getDescription());

        return layout;
    }

}
