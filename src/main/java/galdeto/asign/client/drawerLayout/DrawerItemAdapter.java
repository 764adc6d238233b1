/*
 * Supplies the rows of a list of drawer entries, one per DrawerItem in the list given at
 * construction. getView inflates the row layout only when no recycled view is offered, caches the
 * icon and label views in a ViewHolder set as the view's tag, and then fills both from the item at
 * that position. The field keeps the caller's list reference, so later changes to that list are
 * seen by the next getCount and getView calls.
 */
package galdeto.asign.client.drawerLayout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import galdeto.asign.client.R;

import java.util.List;

public class DrawerItemAdapter extends BaseAdapter {

    private Context context;
    private List<DrawerItem> drawerItemArrayList;

    public DrawerItemAdapter(Context context, List<DrawerItem> drawerItemArrayList) {
        this.context = context;
        this.drawerItemArrayList = drawerItemArrayList;
    }

    @Override
    public int getCount() {
        return drawerItemArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return drawerItemArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id stays tied to an item only while the list order
        // does not change.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // A null convertView means no recycled row is available; otherwise the holder tagged on
        // the recycled row is reused and findViewById is skipped.
        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.nav_drawer_layout_item, null);

            holder = new ViewHolder();

            holder.itemImageView = (ImageView) convertView.findViewById(R.id.navDrawer_itemImageView);
            holder.itemTextView = (TextView) convertView.findViewById(R.id.navDrawer_itemTextView);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Both views are written on every call, for fresh and recycled rows alike, so a reused row
        // never keeps the previous item's icon or text.
        holder.itemImageView.setImageDrawable(context.getResources().getDrawable(drawerItemArrayList.get(position).getItemIconResource()));
        holder.itemTextView.setText(drawerItemArrayList.get(position).getItemName());

        return convertView;
    }

    protected class ViewHolder {

        ImageView itemImageView;
        TextView itemTextView;
    }
}
