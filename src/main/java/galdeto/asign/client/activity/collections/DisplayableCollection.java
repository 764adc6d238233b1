/*
 * Holds a collection's description, entity list and creation date for display in the collection
 * list.
 */
package galdeto.asign.client.activity.collections;

import galdeto.asign.client.entity.Entity;

import java.util.Date;
import java.util.List;

public class DisplayableCollection {
    private String _description;
    private List<Entity> _items;
    private Date _creationDate;

    public DisplayableCollection(String description, List<Entity> items, Date createdAt) {
        _description = description;
        _items = items;
        _creationDate = createdAt;
    }

    public String getDescription() {
        // A null or empty description is replaced by a fixed placeholder, so callers never get
        // null.
        if (_description != null && !_description.isEmpty()) {
            return _description;
        }
        return "No description";
    }

    public List<Entity> getItems() {
        return _items;
    }

    public Date getCreationDate() {
        return _creationDate;
    }
}
