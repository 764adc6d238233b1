/*
 * Defines the five priority levels, each with an integer code and a display name. Gson's
 * SerializedName makes each constant read and write as the string of its code, "0" through "4".
 * priorityForValue maps an integer code back to its constant, and toString returns the display
 * name.
 */
package galdeto.asign.client.task;

import com.google.gson.annotations.SerializedName;

public enum Priority {
    @SerializedName("0")
    NONE(0, "None"),
    @SerializedName("1")
    CRITICAL(1, "Critical"),
    @SerializedName("2")
    CAUTION(2, "Caution"),
    @SerializedName("3")
    NORMAL(3, "Normal"),
    @SerializedName("4")
    SAFE(4, "Safe");

    private final int mCode;
    private final String mName;

    Priority(int code, String name) {
        this.mCode = code;
        this.mName = name;
    }

    public int code() {
        return mCode;
    }

    /**
     * Returns the display name, so CRITICAL prints as "Critical". Enum.valueOf still needs the
     * constant name, not this text.
     */
    @Override
    public String toString() {
        return mName;
    }

    /**
     * Codes 1 to 4 map to their own constant. Zero and any other value, such as 7 or -1, fall back
     * to NONE.
     */
    public static Priority priorityForValue(int code){
        switch (code) {
            case 1:
                return CRITICAL;

            case 2:
                return CAUTION;

            case 3:
                return NORMAL;

            case 4:
                return SAFE;

            default:
                return NONE;
        }

    }
}
