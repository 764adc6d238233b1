/*
 * List adapter showing camera file paths as rows with a text label and a DownloadingThumbView
 * thumbnail, optionally preceded by a back row. getItemId maps list positions onto indexes in the
 * path list, shifting by one when the back row is present, and getItem and getView both go through
 * it. For each file row the view is reset to a placeholder and handed a Downloader that asks the
 * delegate for the thumbnail, while folder rows and the back row cancel any pending thumbnail.
 * Each inflated thumbnail view is also kept as a weak reference in thumbRefs.
 */
package galdeto.asign.client.wifiCamera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import galdeto.asign.client.R;
import galdeto.asign.client.customView.DownloadingThumbView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ExternalCameraPhotoListAdapter extends BaseAdapter
{
    /**
     * Sentinel returned by getItem for the back row, which has no file path.
     */
    public static final String kBackButtonID = "BACK";

    private ArrayList<String> mFilePaths;

    /**
     * Set directly by the caller; when true, position 0 is the back row and every file row moves
     * down by one. getCount depends on it, so a change needs notifyDataSetChanged.
     */
    public boolean needsBackButton;

    private Activity mActivity;

    /**
     * Taken from the first inflated row, so it is the thumbnail image the row layout starts with.
     */
    private Drawable placeholderThumbDrawable = null;

    private PhotoListAdapterDelegate delegate;

    /**
     * One entry per inflated row, never removed; weak so views dropped by the list can still be
     * collected.
     */
    public ArrayList<WeakReference<DownloadingThumbView>> thumbRefs;

    public interface PhotoListAdapterDelegate
    {
        public Bitmap getThumbnail(String forPath);
        public boolean isScrolling();
    }

    public ExternalCameraPhotoListAdapter(Activity activity, List<String> filePaths, PhotoListAdapterDelegate delegateIn)
    {
        // Copied so changes to the caller's list can't alter rows without notifyDataSetChanged.
        mFilePaths = new ArrayList<>(filePaths);

        mActivity = activity;

        delegate = delegateIn;

        thumbRefs = new ArrayList<>();
    }

    public void refreshFilePaths(List<String> filePaths)
    {
        mFilePaths = new ArrayList<>(filePaths);
        notifyDataSetChanged();
    }


    @Override
    public int getCount()
    {
        int count = mFilePaths.size();
        if (needsBackButton)
        {
            ++ count;
        }
        return count;
    }

    @Override
    public Object getItem(int position)
    {
        // Example with the back row: position 0 maps to -1 and returns kBackButtonID, position 3
        // returns mFilePaths index 2.
        int myPos = (int)getItemId(position);
        return myPos < 0 ? kBackButtonID : mFilePaths.get(myPos);
    }

    @Override
    public long getItemId(int position)
    {
        // Returns an index into mFilePaths, or -1 for the back row.
        int myPos = position;
        if (needsBackButton)
        {
            -- myPos;
        }
        return myPos;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        TextView textView = null;
        DownloadingThumbView imageView = null;

        if (convertView != null)
        {
            imageView = (DownloadingThumbView) convertView.findViewById(R.id.flashFile_image);
            textView = (TextView) convertView.findViewById(R.id.flashFile_text);
        }

        // A recycled view is reused only if both child views are found; otherwise a fresh row is
        // inflated.
        if (convertView == null || imageView == null || textView == null)
        {
            LayoutInflater inflater = (LayoutInflater)mActivity.getSystemService((Context.LAYOUT_INFLATER_SERVICE));
            convertView = inflater.inflate(R.layout.flashair_file_row, null);
            convertView.setMinimumHeight((int)mActivity.getResources().getDimension(R.dimen.flash_file_list_entry_height));

            imageView = (DownloadingThumbView) convertView.findViewById(R.id.flashFile_image);
            thumbRefs.add(new WeakReference(imageView));
            textView = (TextView) convertView.findViewById(R.id.flashFile_text);

            if (placeholderThumbDrawable == null)
            {
                placeholderThumbDrawable = imageView.getDrawable();
            }
        }

        final int myPos = (int)getItemId(position);
        if (needsBackButton && myPos < 0)
        {
            // back button
            textView.setText(mActivity.getString(R.string.back));
            // Cancelled so a thumbnail still queued from the file this recycled row showed earlier
            // can't replace the chevron.
            imageView.cancelLineup();
            imageView.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.back_chevron));
        }
        else
        {
            final String filePath = mFilePaths.get(myPos);

            textView.setText(filePath);

            // Reset first so a recycled row never shows the previous file's thumbnail while the
            // new one is pending.
            imageView.setImageDrawable(placeholderThumbDrawable);

            // The view is allowed to download only when the delegate reports that the list is not
            // scrolling.
            imageView.setCanDownload(!delegate.isScrolling());

            // Paths ending in "/" are treated as folders: they get no thumbnail and any queued
            // download is cancelled.
            if (!filePath.endsWith("/"))
            {
                imageView.lineupNewDownload(new DownloadingThumbView.Downloader()
                {
                    @Override
                    public Bitmap downloadThumb()
                    {
                        return delegate.getThumbnail(filePath);
                    }
                });
            }
            else
            {
                imageView.cancelLineup();
            }
        }

        return convertView;
    }
}
