package galdeto.asign.client.drawerLayout;

/**
 * One row of the navigation drawer: a name and the drawable resource of its icon.
 */
public class DrawerItem {

    private final String mItemName;
    private final int mItemIconResource;

    public DrawerItem(String itemName, int itemIconResource) {
        mItemName = itemName;
        mItemIconResource = itemIconResource;
    }

    public String getItemName() {
        return mItemName;
    }

    public int getItemIconResource() {
        return mItemIconResource;
    }
}
