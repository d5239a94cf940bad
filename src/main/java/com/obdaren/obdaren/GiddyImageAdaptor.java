/*
 * List adapter that shows the images of one giddy group, read from GlobalVar.giddyList under the
 * key given to the constructor. Resource ids and bitmaps sit in two parallel lists in the map's
 * iteration order, and a null bitmap means the image is not rendered yet. For such an entry
 * getView shows a placeholder and starts an AsyncTask that renders the SVG resource with that id
 * and stores the bitmap, so later views reuse it. Each returned view carries the group's default
 * colour as its tag and the image's resource id as its view id.
 */
package com.obdaren.obdaren;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;

public class GiddyImageAdaptor extends BaseAdapter
{
    public int giddyKey = 0;

    private Context mContext;

    private int defaultColour = 0;
    private int imageSize = 150;

    private Resources mResource;

    private List<Integer> giddyImagesId = new ArrayList<Integer>();
    private List<Bitmap> giddyImagesPic = new ArrayList<Bitmap>();

    private Hashtable<Integer, Integer> giddyImages_unordered = new Hashtable<Integer,Integer>();

    public GiddyImageAdaptor(Context ct, Resources rs, int loadGiddyKey, int initialImageSize)
    {
        mContext = ct;
        mResource = rs;
        giddyKey = loadGiddyKey;
        imageSize = initialImageSize;

        // Get the giddy data if it exists
        if(GlobalVar.giddyList.containsKey(loadGiddyKey))
        {
            GlobalVar.giddylistdata items = GlobalVar.giddyList.get(loadGiddyKey);

            LinkedHashMap<Integer, Bitmap> listItems = items.getGiddys();

            // LinkedHashMap iterates in insertion order, so position i in both lists is the i-th
            // key and its bitmap; the two lists must stay the same length and order.
            for(int key : listItems.keySet()) {
                giddyImagesPic.add(listItems.get(key));
                giddyImagesId.add(key);
            }

            defaultColour = items.getDefaultColour();
        }
    }

    @Override
    public int getCount() {
        return giddyImagesId.size();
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
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ImageView imageView;

        // New views get a square imageSize cell with CENTER_CROP; recycled views keep the setup
        // they already have.
        if(convertView == null)
        {
            imageView = new ImageView(mContext);
            imageView.setLayoutParams(new AbsListView.LayoutParams(imageSize, imageSize));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        else
        {
            imageView = (ImageView)convertView;
        }

        if(giddyImagesPic.get(position) == null)
        {
            // Show a placeholder and render the SVG in the background
            imageView.setImageBitmap(BitmapFactory.decodeResource(GlobalVar.systemResources, R.drawable.icon_placeholder));

            // The task gets the resource id, the view it should update and the list position whose
            // cached bitmap it fills.
            BuildGiddyListParams buildParams = new BuildGiddyListParams(giddyImagesId.get(position), imageView, position);
            createImage createImageTask = new createImage();
            createImageTask.execute(buildParams);
        }
        else
        {
            imageView.setImageBitmap(giddyImagesPic.get(position));
            imageView.setAlpha(1.0f);
        }

        imageView.setTag(defaultColour);
        // onPostExecute compares this id with the position's id to tell whether the view still
        // shows that position when the render finishes.
        imageView.setId(giddyImagesId.get(position));

        return imageView;
    }


    /**
     * Renders one SVG resource off the UI thread; its fields carry the bitmap, the target view and
     * the position from doInBackground to onPostExecute.
     */
    private class createImage extends AsyncTask<BuildGiddyListParams, Void, Boolean>
    {
        ImageView imageView;
        Bitmap giddy = null;
        int listPosition;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(BuildGiddyListParams... buildGiddyListParams) {
            // The bitmap is drawn at the Picture's own width and height, not at imageSize; the
            // view's scale type fits it to the cell.
            SVG giddySVG = SVGParser.getSVGFromResource(GlobalVar.systemResources, buildGiddyListParams[0].giddyKey);
            PictureDrawable giddyPictureDrawable = giddySVG.createPictureDrawable();
            Picture giddyPicture = giddyPictureDrawable.getPicture();

            giddy = Bitmap.createBitmap(giddyPicture.getWidth(), giddyPicture.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas giddyCanvas = new Canvas(giddy);

            giddyCanvas.drawPicture(giddyPicture);

            imageView = buildGiddyListParams[0].giddyImage;
            listPosition = buildGiddyListParams[0].position;

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the UI thread; caching the bitmap lets later getView calls skip the render.
            // A view rebound to another image since keeps the one it shows now.
            if (imageView.getId() == giddyImagesId.get(listPosition)) imageView.setImageBitmap(giddy);
            giddyImagesPic.set(listPosition, giddy);
        }
    }

}
