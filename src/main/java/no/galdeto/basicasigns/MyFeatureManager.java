/*
 * Supplies a fixed set of five Features (quick photo/video, gallery, photo, text, forms) as a
 * Configuration and finds one by description. requestConfiguration fills a static list and caches
 * the Configuration in a static field, so the list is built on the first call only and every
 * instance shares it; getFeature searches that same list.
 */
package no.galdeto.basicasigns;

import android.content.Context;

import galdeto.asign.client.features.Configuration;
import galdeto.asign.client.features.Feature;
import galdeto.asign.client.features.FeatureManager;
import galdeto.asign.client.features.Parameter;

import java.util.ArrayList;

/**
 * Basic example of a manager which builds a list of pre-defined Features.
 */
public class MyFeatureManager implements FeatureManager
{
    public MyFeatureManager()
    {
        super();
    }

    /**
     * Null until the first requestConfiguration call; once set, later calls return it without
     * touching the context or the list.
     */
    private static Configuration sConfig = null;

    @Override
    public Configuration requestConfiguration(Context context)
    {
        // Only do it once and cache the results.
        if (sConfig != null)
            return sConfig;

        // Clears any entries left from an earlier pass; because of the cache check above, this
        // runs only while sConfig is null.
        featureList.clear();

        // Example of adding a feature
        Feature feature = new Feature(null, "QUICK_PHOTO_VIDEO", true, true, false, 0, context.getString(R.string.title_activity_snapshot), R.drawable.feature_camera, R.drawable.feature_camera_small );
        feature.mainMenuColour = context.getResources().getColor( R.color.asignGreen );
        featureList.add( feature );

        feature = new Feature(null, "GALLERY", true, true, false, 3, context.getString(R.string.title_activity_gallery), R.drawable.feature_gallery, R.drawable.feature_gallery_small );
        featureList.add( feature );

        ArrayList<Parameter> photoParameters = new ArrayList<>();
        photoParameters.add( new Parameter("MAX_RESOLUTION", "4") );
        // PHOTO is the only feature given Parameters; all the others pass null.
        feature = new Feature(photoParameters, "PHOTO", false, true, true, -1, context.getString(R.string.feature_photo), R.drawable.quick_photo, R.drawable.photo_small );
        featureList.add( feature );

        feature = new Feature(null, "TEXT", true, true, true, -1, context.getString(R.string.title_activity_create_text_message), R.drawable.feature_message, R.drawable.feature_message_small );
        featureList.add( feature );

        feature = new Feature(null, "FORMS", true, true, true, 4, context.getString(R.string.title_activity_forms), R.drawable.feature_form, R.drawable.feature_form_small );
        featureList.add( feature );

        sConfig = new Configuration(featureList);
        return sConfig;
    }

    private static ArrayList<Feature> featureList = new ArrayList<Feature>();

    @Override
    public Feature getFeature(String description)
    {
        // Linear search by exact, case-sensitive match; it returns null when nothing matches,
        // including before requestConfiguration has run and the list is still empty.
        for (Feature feature : featureList)
            if (feature.getDescription().compareTo(description) == 0)
                return feature;
        return null;
    }
}
