package galdeto.asign.client.util;

import galdeto.asign.client.geozone.GeoZone;
import galdeto.asign.client.geozone.GeoZoneRadial;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.typeadapters.RuntimeTypeAdapterFactory;

/**
 * Holds an instance of GSON and it's helper classes.
 */

public class GsonHelper {

	// Returns the shared GSON instance created by the init method.
	public Gson getGson() {
		// Only reachable through init(), which sets the shared instance first.
		return gson;
	}
	
	// -----------------------------------------------------------------------
	// IMPLEMENTATION
	// -----------------------------------------------------------------------

	/** Initializes the shared singleton instance if needed.
	 * @return the shared singleton instance
	 */
	public static GsonHelper init() {
		if ( gsonHelperInstance == null ) {
			gsonHelperInstance = new GsonHelper();
		}
		return gsonHelperInstance;
	}

	// Private constructor for the singleton instance.
	private GsonHelper() {
	    // Configure a GSON that only handles exposed fields and registers GeoZone types for polymorphic serialisation
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Only fields marked @Expose are serialised or parsed, so new fields need the annotation.
        gsonBuilder.excludeFieldsWithoutExposeAnnotation();

        // Register the types that implement GeoZone
        RuntimeTypeAdapterFactory<GeoZone> geoZoneTypeAdapterFactory =
                RuntimeTypeAdapterFactory.of( GeoZone.class, "type")
                .registerSubtype( GeoZoneRadial.class, "Circle" );

        // GeoZone JSON carries a "type" field, and "Circle" maps to GeoZoneRadial. Every new
        // GeoZone subtype must be registered on the factory above before it can be serialised or
        // parsed.
        gsonBuilder.registerTypeAdapterFactory( geoZoneTypeAdapterFactory );
        // The pattern has no zone, so dates use the default time zone.
        gsonBuilder.setDateFormat( "yyyy-MM-dd HH:mm:ss.SSS" );
        gson = gsonBuilder.create();
	}

    private static GsonHelper gsonHelperInstance;
    private static Gson gson;
}
