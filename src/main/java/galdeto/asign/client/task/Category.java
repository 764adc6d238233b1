package galdeto.asign.client.task;

import java.io.Serializable;

/**
 * A photo category as listed by the server. Serializable, so it can be returned in an Intent extra.
 */
public class Category implements Serializable {

    private final long mId;
    private final String mName;
    private final String mDescription;

    public Category(long id, String name, String description) {
        mId = id;
        mName = name;
        mDescription = description;
    }

    public long getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getDescription() {
        return mDescription;
    }
}
