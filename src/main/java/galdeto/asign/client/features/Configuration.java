/*
 * Holds a list of Feature objects and filters it into new lists: features flagged for the main
 * menu, those that are also enabled, and those whose description is one of the four capture types
 * (text, photo, audio and video). Each filter builds a fresh list and leaves the stored list
 * unchanged.
 */
package galdeto.asign.client.features;

import java.util.ArrayList;

/**
 * a configuration is simply a list of features
 */
public class Configuration
{

    private ArrayList<Feature> features;

    public ArrayList<Feature> getFeatures()
    {
        return features;
    }

    public void setFeatures(ArrayList<Feature> features)
    {
        this.features = features;
    }

    public Configuration()
    {
    }

    public Configuration(ArrayList<Feature> features)
    {
        setFeatures(features);
    }

    /**
     * Keeps features with showOnMainMenu set, in list order. The features list must be set first,
     * because the loop reads getFeatures() directly.
     */
    public ArrayList<Feature> getMainMenuFeatures()
    {
        ArrayList<Feature> mainMenuFeatures = new ArrayList<>();
        for (Feature feature : this.getFeatures())
        {
            if (feature.showOnMainMenu)
            {
                mainMenuFeatures.add(feature);
            }
        }
        return mainMenuFeatures;
    }

    /**
     * Applies the same filter and also requires isEnabled(), so a main-menu feature that is
     * disabled is left out.
     */
    public ArrayList<Feature> getEnabledMainMenuFeature()
    {
        ArrayList<Feature> mainMenuFeatures = new ArrayList<>();
        for (Feature feature : this.getFeatures())
        {
            if (feature.showOnMainMenu && feature.isEnabled())
            {
                mainMenuFeatures.add(feature);
            }
        }
        return mainMenuFeatures;
    }

    public ArrayList<Feature> getObservationSetFeatures()
    {
        ArrayList<Feature> observationSetFeatures = new ArrayList<>();
        for (Feature feature : this.getFeatures())
        {
            // A switch on a String needs a non-null description. Any description other than the
            // four listed cases matches nothing and is skipped.
            switch (feature.getDescription())
            {
                case FeatureManager.FEATURE_TEXT:
                case FeatureManager.FEATURE_PHOTO:
                case FeatureManager.FEATURE_AUDIO:
                case FeatureManager.FEATURE_VIDEO:
                    observationSetFeatures.add(feature);
                    break;
            }
        }
        return observationSetFeatures;
    }
}
