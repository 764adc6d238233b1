/*
 * Models one named, typed value and converts lists of them to and from JSON of the form
 * {"properties":[{"name":…,"type":…,"value":…}]}. Each constructor fixes the kind from its
 * argument type. The static coders map that kind to a type string and back, so the output of
 * encodeProperties can be fed to decodeProperties. jsonDecodeProperty and jsonEncodeProperty
 * handle a single element and throw on bad input, while the collection-level methods catch
 * JSONException.
 */
package galdeto.asign.client.entity;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an attribute for (an) observation(s);
 * contains simple but necessary operations for (de)serializing
 * from/to json
 */
public class Property {
    /**
     * Fixed at construction; on the wire each kind is written as the matching JSON_TYPE_* string
     * below.
     */
    public enum Kind { TEXT, INTEGER, REAL, ARRAY, OBJECT };

    private final String mName;
    private final Kind mKind;
    /**
     * INTEGER and REAL values both live in this double, so integers are exact only up to 2^53 in
     * magnitude. Fields the kind does not use keep these defaults, so getString on an INTEGER
     * property returns an empty string.
     */
    private double mReal = 0;
    private String mText = "";
    private JSONArray mArray = new JSONArray();
    private JSONObject mObject = new JSONObject();

    public boolean isNumerical() {
        return mKind == Kind.INTEGER || mKind == Kind.REAL;
    }

    public boolean isText() { return mKind == Kind.TEXT; }

    public String getName() { return mName; }
    public Kind getKind() { return mKind; }

    /*
    Value getters
    */
    public String getString() { return mText; }
    /**
     * Truncates toward zero, so 2.9 gives 2 and -2.9 gives -2; values beyond the int range clamp
     * to Integer.MIN_VALUE or MAX_VALUE.
     */
    public int getInt() { return (int) mReal; }
    public long getLong() { return (long) mReal; }
    public double getDouble() { return mReal; }
    public JSONArray getArray() { return mArray; }
    public JSONObject getObject() { return mObject; }

    public Property(String name, double value) {
        mName = name;
        mKind = Kind.REAL;
        mReal = value;
    }

    public Property(String name, long value) {
        mName = name;
        mKind = Kind.INTEGER;
        mReal = value;
    }

    public Property(String name, String value) {
        mName = name;
        mKind = Kind.TEXT;
        mText = value;
    }

    /**
     * The array or object is stored by reference, so later changes to the caller's instance show
     * up in getArray/getObject and in the encoded output.
     */
    public Property(String name, JSONArray value) {
        mName = name;
        mKind = Kind.ARRAY;
        mArray = value;
    }

    public Property(String name, JSONObject value) {
        mName = name;
        mKind = Kind.OBJECT;
        mObject = value;
    }

    public static final String JSON_TYPE_TEXT      = "text";
    public static final String JSON_TYPE_INTEGER   = "integer";
    public static final String JSON_TYPE_REAL      = "real";
    public static final String JSON_TYPE_ARRAY     = "array";
    public static final String JSON_TYPE_OBJECT    = "object";

    public static final String JSON_TYPE           = "type";
    public static final String JSON_NAME           = "name";
    public static final String JSON_VALUE          = "value";

    public static Collection<Property> decodeProperties(String json) {
        Collection<Property> properties = new ArrayList<>();

        try {
            JSONObject observationMetaData = new JSONObject(json);

            // A missing "properties" key is not an error and yields an empty collection.
            if (observationMetaData.has("properties")) {
                JSONArray jsonProperties = observationMetaData.getJSONArray("properties");

                for (int i=0; i<jsonProperties.length(); i++) {
                    Property p = jsonDecodeProperty(jsonProperties.getJSONObject(i));
                    properties.add(p);
                }
            }

        } catch (JSONException e) {
            // malformed input yields the properties decoded so far
        }

        return properties;
    }

    public static Property jsonDecodeProperty(JSONObject prop) throws JSONException {
        String name = prop.getString(JSON_NAME);
        String type = prop.getString(JSON_TYPE);

        // Stays null when the type string matches none of the five names, and decodeProperties
        // adds that null to its result as is.
        Property rawProperty = null;

        if (type.equals(JSON_TYPE_TEXT)) {
            rawProperty = new Property(name, prop.getString(JSON_VALUE));

        } else if (type.equals(JSON_TYPE_INTEGER)) {
            rawProperty = new Property(name, prop.getLong(JSON_VALUE));

        } else if (type.equals(JSON_TYPE_REAL)) {
            rawProperty = new Property(name, prop.getDouble(JSON_VALUE));

        } else if (type.equals(JSON_TYPE_ARRAY)) {
            rawProperty = new Property(name, prop.getJSONArray(JSON_VALUE));

        } else if (type.equals(JSON_TYPE_OBJECT)) {
            rawProperty = new Property(name, prop.getJSONObject(JSON_VALUE));
        }

        return rawProperty;
    }

    public static String encodeProperties(Collection<Property> rawPropertyList) {
        JSONObject propertiesJSON = new JSONObject();
        JSONArray jsonRawProperties = new JSONArray();

        try {
            for (Property p : rawPropertyList) {
                jsonRawProperties.put(jsonEncodeProperty(p));
            }

            propertiesJSON.put("properties", jsonRawProperties);

        } catch (JSONException e) {
            // Any failure discards the whole list. For example, a REAL holding NaN or infinity
            // makes org.json's put throw, so the result is an empty string rather than a partial
            // encoding.
            return "";
        }

        return propertiesJSON.toString();
    }

    /**
     * Example: new Property("speed", 3.5) becomes {"name":"speed","type":"real","value":3.5},
     * which jsonDecodeProperty turns back into a REAL property with the same name and value.
     */
    public static JSONObject jsonEncodeProperty(Property rp) throws JSONException {
        JSONObject prop = new JSONObject();
        prop.put(JSON_NAME, rp.getName());

        switch (rp.getKind()) {
            case TEXT:
                prop.put(JSON_TYPE, JSON_TYPE_TEXT);
                prop.put(JSON_VALUE, rp.getString());
                break;
            case INTEGER:
                prop.put(JSON_TYPE, JSON_TYPE_INTEGER);
                prop.put(JSON_VALUE, rp.getLong());
                break;
            case REAL:
                prop.put(JSON_TYPE, JSON_TYPE_REAL);
                prop.put(JSON_VALUE, rp.getDouble());
                break;
            case ARRAY:
                prop.put(JSON_TYPE, JSON_TYPE_ARRAY);
                prop.put(JSON_VALUE, rp.getArray());
                break;
            case OBJECT:
                prop.put(JSON_TYPE, JSON_TYPE_OBJECT);
                prop.put(JSON_VALUE, rp.getObject());
                break;
        }

        return prop;
    }
}
