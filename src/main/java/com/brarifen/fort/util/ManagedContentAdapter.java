/*
 * Feeds a grid or list view from one of three sources, fixed by the constructor used: plain
 * package names, web clip maps with Label and Icon entries, or managed media items. getCount,
 * getItem and getView check the lists in the same order (web clips, then media, then package
 * names), so one non-null source decides every method. getView inflates the grid or list element
 * layout and fills its label and image according to that source.
 */
package com.brarifen.fort.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarifen.fort.R;
import com.brarifen.fort.activities.ManagedMediaList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ManagedContentAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Each constructor sets exactly one of the three lists, and the other two stay null.
     */
    private List<String> mList = null;
    private ArrayList<Map<String, Object>> mWebclipsList = null;
    private ArrayList<ManagedMediaList.MediaHashMap<String, Object>> mMediaList;
    /**
     * Chooses between the grid and the list element layout in getView.
     */
    private boolean mGrid;

    public ManagedContentAdapter(Context c, List<String> list, boolean grid) {
        mContext = c;
        mList = list;
        mGrid = grid;
    }

    public ManagedContentAdapter(Context c, ArrayList<Map<String, Object>> webclipsList, boolean grid) {
        mContext = c;
        mWebclipsList = webclipsList;
        mGrid = grid;
    }

    public ManagedContentAdapter(Context c, ArrayList<ManagedMediaList.MediaHashMap<String, Object>> mediaList, boolean grid,
                                 boolean doNotRemove) {
        mContext = c;
        mMediaList = mediaList;
        mGrid = grid;
    }

    @Override
    public int getCount() {
        int count;

        if (mWebclipsList != null) {
            count = getWebclipsCount(mWebclipsList);
        } else if (mMediaList != null) {
            count = getMediaFilesCount(mMediaList);
        } else {
            // The package-name list may be null, and then the view shows no items.
            count = getStringListCount(mList);
        }

        return count;
    }

    @Override
    public Object getItem(int position) {
        if (mWebclipsList != null) {
            return mWebclipsList.get(position);
        } else if (mMediaList != null) {
            return mMediaList.get(position);
        } else {
            return mList.get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View gridView;
        TextView textView;
        ImageView imageView;

        // The two layouts use different view ids, so the label and image views are looked up
        // separately for each layout.
        if (mGrid) {
            gridView = inflater.inflate(R.layout.custom_grid_view_element, parent, false);
            textView = (TextView) gridView.findViewById(R.id.tv_custom_grid_label);
            imageView = (ImageView) gridView.findViewById(R.id.iv_custom_grid_logo);
        } else {
            gridView = inflater.inflate(R.layout.custom_list_view_element, parent, false);
            textView = (TextView) gridView.findViewById(R.id.tv_customl_list_label);
            imageView = (ImageView) gridView.findViewById(R.id.iv_custom_list_logo);
        }

        if (mWebclipsList != null) {
            Map<String, Object> entry = mWebclipsList.get(position);

            textView.setText(getLabel(entry));
            // The Icon entry must hold encoded image bytes. If BitmapFactory cannot decode them it
            // returns null, and the view then fails with a RuntimeException instead of showing an
            // empty image.
            Bitmap bitmap = BitmapFactory.decodeByteArray(getIcon(entry), 0, getIcon(entry).length);

            if (bitmap == null) {
                throw new RuntimeException("Could not decode icon.");
            }

            // Icons are always scaled to 128 by 128 pixels with filtering, whatever their source
            // size or aspect ratio.
            int width = 128;
            int height = 128;
            Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);

            imageView.setImageBitmap(resizedBitmap);

        } else if (mMediaList != null) {
            textView.setText(mMediaList.get(position).toString());
            String mediaFileName = mMediaList.get(position).toString();

            // Matching is a case-sensitive suffix test without the dot, checked in this order. For
            // example, report.docx fails the doc test and picks docx, while report.PDF matches
            // nothing and gets default_file.
            if (mediaFileName.endsWith("doc")) {
                imageView.setImageResource(R.drawable.doc);
            } else if (mediaFileName.endsWith("docx")) {
                imageView.setImageResource(R.drawable.docx);
            } else if (mediaFileName.endsWith("ppt")) {
                imageView.setImageResource(R.drawable.ppt);
            } else if (mediaFileName.endsWith("pptx")) {
                imageView.setImageResource(R.drawable.pptx);
            } else if (mediaFileName.endsWith("xls")) {
                imageView.setImageResource(R.drawable.xls);
            } else if (mediaFileName.endsWith("xlsx")) {
                imageView.setImageResource(R.drawable.xlsx);
            } else if (mediaFileName.endsWith("jpeg")) {
                imageView.setImageResource(R.drawable.jpeg);
            } else if (mediaFileName.endsWith("jpg")) {
                imageView.setImageResource(R.drawable.jpg);
            } else if (mediaFileName.endsWith("png")) {
                imageView.setImageResource(R.drawable.png);
            } else if (mediaFileName.endsWith("gif")) {
                imageView.setImageResource(R.drawable.gif);
            } else if (mediaFileName.endsWith("rtf")) {
                imageView.setImageResource(R.drawable.rtf);
            } else if (mediaFileName.endsWith("txt")) {
                imageView.setImageResource(R.drawable.txt);
            } else if (mediaFileName.endsWith("pdf")) {
                imageView.setImageResource(R.drawable.pdf);
            } else {
                imageView.setImageResource(R.drawable.default_file);
            }

        } else {
            // For package names the label comes from DataUtil and the icon from PackageManager. If
            // the package is not installed, the exception is printed and the image keeps whatever
            // the layout defines.
            textView.setText(DataUtil.getAppName(mList.get(position), mContext));
            try {
                imageView.setImageDrawable(mContext.getPackageManager().getApplicationIcon(mList.get(position)));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return gridView;
    }

    private int getStringListCount(List<String> list) {
        return (list != null) ? list.size() : 0;
    }

    private int getWebclipsCount(ArrayList<Map<String, Object>> webclipsList) {
        return webclipsList.size();
    }

    private int getMediaFilesCount(ArrayList<ManagedMediaList.MediaHashMap<String, Object>> mediaList) {
        return mediaList.size();
    }

    /**
     * The cast is not checked, and a missing Icon key yields null.
     */
    private byte[] getIcon(Map<String, Object> entry) {
        return (byte[]) entry.get("Icon");
    }

    private String getLabel(Map<String, Object> entry) {
        return (String) entry.get("Label");
    }
}
