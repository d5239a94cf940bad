/*
 * Adapter that shows one icon cell per entry of GlobalVar.shareImageList, built once in the
 * constructor from the table's keys. Each cell is a RelativeLayout holding a centred 150-pixel
 * ImageView, and both the cell and its image take the icon's drawable resource id as their view
 * id. Recycled cells are updated in place rather than rebuilt.
 */
package com.obdaren.obdaren;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class ShareImageAdaptor extends BaseAdapter
{
    public int giddyKey = 0;

    private Context mContext;

    /**
     * Icon resource and title for one cell; the constructor sets every title to an empty string.
     */
    class shareData {
        public shareData() {
        }

        public int getImageResource() {
            return ImageResource;
        }
        public void setImageResource(int value) {
            ImageResource = value;
        }
        public String getTitle(){
            return title;
        }
        public void setTitle(String value) {title = value; }

        private int ImageResource;
        private String title;
    }

    private List<shareData> mShareImages = new ArrayList<shareData>();

    public ShareImageAdaptor(Context ct)
    {
        mContext = ct;

        // Keys come out in the Hashtable's enumeration order, not the order they were put in, so
        // positions follow that order.
        Enumeration<Integer> e = GlobalVar.shareImageList.keys();

        while (e.hasMoreElements()) {
            Integer currentKey = e.nextElement();

            shareData newShareData = new shareData();
            newShareData.setImageResource(currentKey);
            newShareData.setTitle("");
            mShareImages.add(newShareData);
        }
    }

    @Override
    public int getCount() {
        return mShareImages.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        RelativeLayout cell;

        if(convertView == null)
        {
            cell = new RelativeLayout(parent.getContext());

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams (
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.addRule(RelativeLayout.CENTER_IN_PARENT);

            cell.setLayoutParams(params);
            // The cell and its image share one id, and the image's id is what the title's BELOW
            // rule refers to.
            cell.setId(mShareImages.get(position).getImageResource());

            ImageView imageView = new ImageView(mContext);
            RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(
                    150,
                    150);
            // A fixed 150-pixel square, with no scaling for screen density.
            imageParams.addRule(RelativeLayout.CENTER_IN_PARENT);

            imageView.setLayoutParams(imageParams);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setImageResource(mShareImages.get(position).getImageResource());
            imageView.setId(mShareImages.get(position).getImageResource());

            TextView tv = new TextView(parent.getContext());
            tv.setText(mShareImages.get(position).getTitle());

            RelativeLayout.LayoutParams tvParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
                    tvParams.addRule(RelativeLayout.BELOW, imageView.getId());

            tv.setGravity(Gravity.CENTER);
            tv.setLayoutParams(tvParams);

            cell.addView(imageView);
        }
        else
        {
            // A recycled cell takes this position's id and icon.
            cell = (RelativeLayout)convertView;
            cell.setId(mShareImages.get(position).getImageResource());
            // Child 0 is the ImageView, the only child a new cell gets, so the cast holds for
            // cells this adapter built.
            ImageView imageView = (ImageView) cell.getChildAt(0);
            imageView.setImageResource(mShareImages.get(position).getImageResource());
            imageView.setId(mShareImages.get(position).getImageResource());
        }

        return cell;
    }

}
