/*
 * Shows a captured photo, lets the user place SVG stickers from several packs on it and recolour
 * them, then draws those stickers onto the full-size photo, saves it as a JPEG and hands the file
 * on for sharing. onStart loads the photo and builds the pack menu and colour strip once. A pack
 * icon click opens the hidden panel with that pack's grid, and a grid click adds a sticker view to
 * mRelative and closes the panel. A save copies the on-screen state into a saveImageParams and
 * runs saveImageThread, which draws the stickers onto the photo and writes the file. onPostExecute
 * then shares it. The save, the overwrite choice and the share steps all use newFileUri,
 * selectedShare and the image's edited flag.
 */
package com.obdaren.obdaren;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.RectF;
import android.graphics.drawable.PictureDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.CallbackManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

/**
 * Receives fragment callbacks through onFragmentInteraction, whose body is empty.
 */
public class activity_view_image extends Activity
        implements fragmentMakr.OnFragmentInteractionListener {
    /**
     * Progress dialog for the current save. It is made in onPreExecute and dismissed in
     * onPostExecute.
     */
    private SavingDialog mDialog = null;
    /**
     * One grid adaptor per sticker pack, keyed by the pack's resource id. addGiddyImages fills it
     * and slideUpDown puts the chosen one into mGiddyGrid.
     */
    private Hashtable<Integer, GiddyImageAdaptor> giddyAdaptors =
            new Hashtable<Integer, GiddyImageAdaptor>();
    private ImageButton mBackButton;
    private ImageView mTitleImage;
    private ImageView mShareImage;
    private TextView mPackTitle;
    /**
     * File written by the last save. When null, the next save makes a new timestamped file;
     * otherwise it overwrites this path. shareImage reads it.
     */
    public Uri newFileUri;
    /**
     * Photo path from the intent extras. When null, onStart reads the bitmap from the "data" extra
     * instead.
     */
    private String mPhotopath = null;
    private Bitmap mImage = null;
    private CustomRelativeLayout mRelative = null;
    private CustomHorizontalScrollView mHorizontalScroll;
    private LinearLayout mGiddylist;
    /**
     * Every pack icon added to the menu, kept so deselectGiddyMenuViews can clear their highlight.
     */
    private ArrayList<CustomGiddyMenuImageView> giddyMenuList =
            new ArrayList<CustomGiddyMenuImageView>();
    private LinearLayout mGiddyColourlist;
    private RelativeLayout adpanel;
    private RelativeLayout mHiddenPanel;
    private RelativeLayout mHiddenShareOptions;
    private RelativeLayout mPotentialCanvas;
    private GridView mGiddyGrid;
    private GridView mShareGrid;
    private ShareImageAdaptor mShareImageAdaptor;
    private ImageView mOkColourButton;
    /**
     * Set by decodeSampledBitmapFromBitmap and kept at 1 or more there. It stays -1 until that
     * method runs.
     */
    private int mSampleSize = -1;
    private TextView debugText;
    /**
     * Width and height in pixels of a new sticker's layout params.
     */
    private int INITIAL_IMAGE_SIZE = 300;
    private CustomImageViewMainImage mCapturedImage;
    /**
     * Chooses what shareImage does after a save; slideShareOptions sets it. While it is FB, the
     * background save does not write a file.
     */
    private shareType selectedShare;
    CallbackManager callbackManager;

    private enum shareType{
        NONE,
        INST,
        FB,
        COPY,
        SMS,
        EMAIL
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_image);
        mHiddenPanel = (RelativeLayout) findViewById(R.id.hidden_giddy_panel);
        mPotentialCanvas = (RelativeLayout) findViewById(R.id.rLayoutPotentialCanvas);
        mRelative = (CustomRelativeLayout) findViewById(R.id.rLayoutViewImage);
        mHorizontalScroll = (CustomHorizontalScrollView) findViewById(R.id.scrollview);
        // getExtras() must not be null here, so the starting intent has to carry extras even when
        // no path is given.
        mPhotopath = getIntent().getExtras().getString(GlobalVar.PHOTO_EXTRA_KEY);
        mTitleImage = (ImageView) findViewById(R.id.obdaren_title);
        mShareImage = (ImageView) findViewById(R.id.ic_share);
        mCapturedImage = (CustomImageViewMainImage) findViewById(R.id.capturedImage);
        // The layout and the main image hold references to each other, so either side can reach
        // the other when stickers are selected or moved.
        mRelative.setMainImage(mCapturedImage);
        mCapturedImage.mainImageLayout = mRelative;
        mPackTitle = (TextView) findViewById(R.id.giddypack_title);
        mGiddyGrid = (GridView) findViewById(R.id.giddy_grid);
        mBackButton = (ImageButton) findViewById(R.id.back_view_image);
        mOkColourButton = (ImageView) findViewById(R.id.okcolour);
        // The OK button shows only while the colour strip is in the scroll view (see
        // updateMenuOptions).
        mOkColourButton.setVisibility(View.GONE);
        LinearLayout scrollLinear = (LinearLayout) findViewById(R.id.scrolllinearview);
        // Raised so the menu strip is drawn above the photo and stickers.
        scrollLinear.bringToFront();
        debugText = (TextView) findViewById(R.id.db_textview);

        mGiddyGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Clears the selection on existing stickers so that only the new sticker is
                // selected after setSelected below.
                mRelative.removeAllSelected();

                // The clicked grid cell's id is also used as the SVG resource id, and its tag is
                // handed to the new sticker view.
                CustomGiddyImageViewSVG newView = new CustomGiddyImageViewSVG(mCapturedImage.getContext(), true, v.getTag());
                LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(INITIAL_IMAGE_SIZE, INITIAL_IMAGE_SIZE);
                l.gravity = Gravity.CENTER;
                newView.setLayoutParams(l);
                newView.debugText = debugText;
                // The main image and the new sticker are linked both ways, like the layout and the
                // main image in onCreate.
                mCapturedImage.setCropImage(newView);
                newView.mainImage = mCapturedImage;

                SVG svg = SVGParser.getSVGFromResource(getResources(),
                        v.getId());

                // Software layer so the PictureDrawable is drawn; hardware-accelerated canvases
                // could not draw Picture objects on older platform levels.
                newView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                newView.setImageDrawable(svg.createPictureDrawable());
                // The sticker starts at the photo's centre in parent coordinates; with left 0 and
                // width 1080, the x value passed is 0 + 540 = 540.
                newView.setImageResource(v.getId(), svg,
                        mCapturedImage.getLeft() + mCapturedImage.getWidth() / 2,
                        mCapturedImage.getTop() + mCapturedImage.getHeight() / 2);

                // addView puts the sticker above earlier children, so bringSidesToFront raises the
                // side panels over it again.
                mRelative.addView(newView);
                mCapturedImage.setImageEdited(true);
                mRelative.setSelected(newView);
                mRelative.bringSidesToFront();
                // Closing the panel also clears the pack highlight and restores the back icon and
                // title bar.
                slideDown(mHiddenPanel);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs on each return to the foreground, so the photo is decoded again at display
        // size every time.
        if (mCapturedImage != null) {
            android.util.DisplayMetrics dm = new android.util.DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            if (mPhotopath != null) {
                mPotentialCanvas.requestLayout();
                // Decodes the file sampled to the screen size, so a large camera photo is not
                // loaded at full resolution for display.
                mImage = GlobalVar.decodeSampledBitmapFromResource(mPhotopath,
                        dm.widthPixels, dm.heightPixels);
                mCapturedImage.setImageBitmap(mImage);
            } else {
                // Without a file path, the image is taken from the intent's "data" extra and
                // scaled to the display. Scaling recycles the extra, so a later start keeps the
                // picture already shown.
                mImage = (Bitmap) getIntent().getExtras().get("data");
                if (!mImage.isRecycled()) {
                    mCapturedImage.setImageBitmap(
                            decodeSampledBitmapFromBitmap(mImage, dm.widthPixels, dm.heightPixels));
                }
            }
            // init builds the menus on the first start only, because it checks whether mGiddylist
            // is still null.
            init();
            System.gc();
            // The four side panels are created after the photo has been set on the main view.
            mRelative.createLeftPanel();
            mRelative.createRightPanel();
            mRelative.createBottomPanel();
            mRelative.createTopPanel();
        }
    }

    /**
     * Builds the pack menu and colour strip once. Any exception is logged, and the steps after the
     * failing one are skipped.
     */
    private void init() {
        try {
            if (mGiddylist == null) {
                // Marks the image as edited, so the first save composites and writes a file even
                // when no sticker has been placed.
                mCapturedImage.setImageEdited(true);
                mGiddylist = new LinearLayout(this);

                initiateHorizontalScrollers(mGiddylist);
                // Only the pack list goes into the scroll view now; the colour list is built but
                // is added later by updateMenuOptions(false).
                mHorizontalScroll.addView(mGiddylist);
                addGiddyImages();
                mGiddyColourlist = new LinearLayout(this);
                initiateHorizontalScrollers(mGiddyColourlist);
                addGiddyColourImages();
            }
        } catch (Exception e) {
            Log.e("Giddy", e.toString());
        }
    }

    private void initiateHorizontalScrollers(LinearLayout l) {
        l.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        l.setOrientation(LinearLayout.HORIZONTAL);
        // Top padding of 50 px leaves a gap above the icons in both horizontal lists.
        l.setPadding(0, 50, 0, 0);
    }

    /**
     * Makes one pack icon. A click highlights only that icon and opens or switches the panel using
     * the icon's id, which addGiddyImages sets to the pack key.
     */
    private CustomGiddyMenuImageView setUpGiddy() {
        CustomGiddyMenuImageView temp = new CustomGiddyMenuImageView(this);
        RelativeLayout.LayoutParams r = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        temp.setPadding(20, 0, 20, 20);
        temp.setLayoutParams(r);
        temp.setClickable(true);
        temp.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                deselectGiddyMenuViews();
                ((CustomGiddyMenuImageView) v).setGiddySelected(true);
                slideUpDown(mHiddenPanel, v.getId());
            }
        });
        return temp;
    }

    private void addGiddyImages() {
        android.util.DisplayMetrics dm = new android.util.DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // For each pack, the icon is a square one tenth of the screen width (1080 px gives 108)
        // and the grid cells are one seventh (1080 gives 154).
        for (Map.Entry<Integer, GlobalVar.giddydata> entry : GlobalVar.menuImageList.entrySet())
        {
            Integer key = entry.getKey();
            CustomGiddyMenuImageView temp = setUpGiddy();


            // If loading a pack fails, the exception is swallowed; that pack gets no icon and no
            // adaptor, and the loop goes on.
            try {
                SVG svg = SVGParser.getSVGFromResource(getResources(),
                        key);

                temp.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

                PictureDrawable pd = new PictureDrawable(svg.resizePicture(dm.widthPixels/10, dm.widthPixels/10));
                temp.setImageDrawable(pd);


                // The icon id is the pack key, so its click handler and showPack can find the
                // matching adaptor and title.
                temp.setId(key);
                // Each adaptor is built once here and reused every time its pack is opened.
                giddyAdaptors.put(key, new GiddyImageAdaptor(mRelative.getContext(), getResources(), key, dm.widthPixels / 7));
                giddyMenuList.add(temp);
                mGiddylist.addView(temp);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Builds the colour swatches. Each swatch's image is the map key's drawable, scaled to one
     * tenth of the screen width, and its id is the map value, which a click passes to the selected
     * sticker's changeColour.
     */
    private void addGiddyColourImages() {
        // The OK button copies the colour list's left and top padding so that it lines up with the
        // swatches.
        mOkColourButton.setPadding(
                mGiddyColourlist.getPaddingLeft(),
                mGiddyColourlist.getPaddingTop(), 20, 5);
        android.util.DisplayMetrics dm = new android.util.DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        for(Map.Entry<Integer, Integer> entry : GlobalVar.giddyColours.entrySet())
        {
            ImageView temp = new ImageView(this);
                    RelativeLayout.LayoutParams r = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT);
            Bitmap bm = BitmapFactory.decodeResource(getResources(), entry.getKey());
            temp.setImageBitmap(Bitmap.createScaledBitmap(bm, dm.widthPixels/10, dm.widthPixels/10, true));
            temp.setPadding(20, 0, 20, 20);
            temp.setLayoutParams(r);
            temp.setId(entry.getValue());
            temp.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    // A swatch click does nothing while no sticker is selected.
                    if(mRelative.getSelectedImage() != null) {
                        CustomGiddyImageViewSVG selectedImage = mRelative.getSelectedImage();
                        selectedImage.changeColour(v.getId());
                    }
                }
            });
            mGiddyColourlist.addView(temp);
        }
    }

    private void deselectGiddyMenuViews() { for(CustomGiddyMenuImageView view : giddyMenuList){ view.setGiddySelected(false); } }

    private boolean isPanelShown() {
        return mHiddenPanel.getVisibility() == View.VISIBLE;
    }

    /**
     * Hides the panel at once after starting the slide animation, and shows the back arrow and the
     * title bar again. The view argument is not read.
     */
    public void slideDown(View view) {
        Animation bottomDown = AnimationUtils.loadAnimation(this,
                R.anim.bottom_down);

        mHiddenPanel.startAnimation(bottomDown);
        mHiddenPanel.setVisibility(View.GONE);
        deselectGiddyMenuViews();
        mBackButton.setImageBitmap(
                BitmapFactory.decodeResource(getResources(), R.drawable.back));
        showPack(-1);
    }

    /**
     * An id of -1 shows the share icon and logo. Any other id hides them and shows the pack title
     * from GlobalVar.menuImageList: a clickable link for the emoji pack, fixed text for the SAYIT
     * pack, and the stored title otherwise.
     */
    private void showPack(int id) {
        if (id == -1) {
            mShareImage.setVisibility(View.VISIBLE);
            mTitleImage.setVisibility(View.VISIBLE);
            mPackTitle.setVisibility(View.GONE);
        }
        else {
            mShareImage.setVisibility(View.GONE);
            mTitleImage.setVisibility(View.GONE);
            mPackTitle.setVisibility(View.VISIBLE);
            if (GlobalVar.menuImageList.get(id).getTitle().equals(GlobalVar.EMOJI)) {
                mPackTitle.setClickable(true);
                // LinkMovementMethod is what makes the link in the HTML text respond to taps.
                mPackTitle.setMovementMethod(LinkMovementMethod.getInstance());
                String text= "<a href='http://emojione.com'>Emoji One</a>";
                mPackTitle.setText(Html.fromHtml(text));
            }
            else if (GlobalVar.menuImageList.get(id).getTitle().equals(GlobalVar.SAYIT)){
                mPackTitle.setClickable(false);
                String text = "Say it";
                mPackTitle.setText(text);
            }
            else {
                mPackTitle.setClickable(false);
                mPackTitle.setText(GlobalVar.menuImageList.get(id).getTitle());
            }
        }
    }

    /**
     * The scroll view is emptied first so that it holds only one list at a time: the pack list
     * when showGiddy is true, and the colour list with its OK button otherwise.
     */
    public void updateMenuOptions(boolean showGiddy) {
        mHorizontalScroll.removeAllViews();
        if (showGiddy) {
            mOkColourButton.setVisibility(View.GONE);
            mHorizontalScroll.addView(mGiddylist);
        }
        else {
            mOkColourButton.setVisibility(View.VISIBLE);
            mHorizontalScroll.addView(mGiddyColourlist);
        }
    }

    /**
     * Deselects every sticker and switches back from the colour strip to the pack list.
     */
    public void okColourOnClick(View v){
        mRelative.removeAllSelected();
        updateMenuOptions(true);
    }

    /**
     * When the panel is hidden, it sets the pack's adaptor, slides the panel up, shows the dismiss
     * icon and shows the pack title. When the panel is already open, -1 closes it and any other id
     * swaps the grid and title without animating.
     */
    public void slideUpDown(View view, int giddyId) {
        if (!isPanelShown()) {
            Animation bottomUp = AnimationUtils.loadAnimation(this,
                    R.anim.bottom_up);
            mGiddyGrid.setAdapter(giddyAdaptors.get(giddyId));
            mHiddenPanel.startAnimation(bottomUp);
            mHiddenPanel.setVisibility(View.VISIBLE);
            mBackButton.setImageBitmap(
                    BitmapFactory.decodeResource(getResources(), R.drawable.dismisscrop));
            showPack(giddyId);
        } else {
            if (giddyId == -1) {
                slideDown(view);
            }
            else {
                mGiddyGrid.setAdapter(giddyAdaptors.get(giddyId));

                showPack(giddyId);
            }
        }
    }

    /**
     * Share requests are always treated as the INST type; the share itself runs only after the
     * save finishes, in onPostExecute.
     */
    public void slideShareOptions(View view) {
        selectedShare = shareType.INST;
        saveImage(view);
    }

    /**
     * Sends the saved file as a stream with a caption through a system chooser, so the user picks
     * the receiving app.
     */
    private void createInstagramIntent(String type, String mediaPath, String caption){

        // Create the new Intent using the 'Send' action.
        Intent share = new Intent(Intent.ACTION_SEND);

        // Set the MIME type
        share.setType(type);

        // Create the URI from the media
        File media = new File(mediaPath);
        Uri uri = Uri.fromFile(media);

        // Add the URI to the Intent.
        share.putExtra(Intent.EXTRA_STREAM, uri);

        // Add the caption and let the user pick the target app.
        share.putExtra(Intent.EXTRA_TEXT, caption);
        startActivity(Intent.createChooser(share, "Share to"));
    }

    /**
     * A reqHeight of 0 means the display size is used. The result comes from
     * GlobalVar.createScaledBitmap at the target size. The source is recycled, so callers must not
     * use it afterwards, which is why onStart checks isRecycled.
     */
    protected Bitmap decodeSampledBitmapFromBitmap(Bitmap source,
                                                   int reqWidth, int reqHeight) {
        int hpx, wpx;

        if (reqHeight == 0) {
            android.util.DisplayMetrics dm = new android.util.DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            hpx = dm.heightPixels;
            wpx = dm.widthPixels;
        }
        else {
            hpx = reqHeight;
            wpx = reqWidth;
        }

        mSampleSize = GlobalVar.calculateSampleSize(source.getWidth(),
                source.getHeight(), wpx, hpx);
        // The sample size is kept at 1 or more, so a smaller source than the target gives 1.
        if (mSampleSize < 1)
            mSampleSize = 1;
        Bitmap scaledBitmap = GlobalVar.createScaledBitmap(source, wpx, hpx);
        source.recycle();
        return scaledBitmap;
    }

    /**
     * Deselects every sticker, then starts the save.
     */
    public void saveImage(View view) {
        mRelative.removeAllSelected();
        executeSave();
    }

    /**
     * Copies the photo path, the view's measured size, its screen position, the sticker list and
     * the edited flag into params before the task starts. The sticker list is passed by reference.
     */
    public void executeSave() {
        int[] screenLocation = new int[2];
        mCapturedImage.getLocationOnScreen(screenLocation);

        saveImageParams params = new saveImageParams(
                mPhotopath,
                mCapturedImage.getMeasuredWidth(),
                mCapturedImage.getMeasuredHeight(),
                mRelative.mImages,
                screenLocation[0],
                screenLocation[1],
                mCapturedImage.getImageEdited());

        saveImageThread myTask = new saveImageThread();
        try {
            myTask.execute(params);
            // Clearing the flag means a second save with no new edits skips compositing.
            // onPostExecute sets it again if the save fails.
            mCapturedImage.setImageEdited(false);
        }
        catch(Exception e)
        {
            Log.d("giddydebug", e.getMessage());
        }
    }

    /**
     * Dialog that shows the activity_saving layout during a save.
     */
    public static class SavingDialog extends DialogFragment {
        View mView = null;
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            mView = getActivity().getLayoutInflater().inflate(R.layout.activity_saving, null);
            builder.setView(mView);
            return builder.create();
        }
    }

    /**
     * Draws the stickers onto the full photo off the UI thread. mainImage is a field so that
     * onPostExecute can recycle it.
     */
    private class saveImageThread extends AsyncTask<saveImageParams, Void, Boolean> {
        Bitmap mainImage;
        @Override
        protected Boolean doInBackground(saveImageParams... params) {
            mainImage = null;
            // When nothing has been edited, no drawing or writing happens, and the task returns
            // true, so shareImage uses the previous newFileUri.
            if (params[0].imageHasBeenEdited) {
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Decoded at full resolution as a mutable ARGB_8888 bitmap.
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    options.inJustDecodeBounds = false;
                    options.inMutable = true;
                    Bitmap b = BitmapFactory.decodeFile(
                            params[0].photopath, options);
                    mainImage = GlobalVar.getRotatedBitmap(b, params[0].photopath);
                    Canvas canvas = new Canvas(mainImage);
                    // Ratio of photo pixels to on-screen pixels. A 3000 px wide photo shown 1000
                    // px wide gives 3.0, so a 300 px sticker becomes 900 px.
                    float widthScale = mainImage.getWidth() / params[0].capturedWidth;
                    float heightScale = mainImage.getHeight() / params[0].capturedHeight;
                    canvas.drawBitmap(mainImage, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
                    for(CustomGiddyImageViewSVG s : params[0].images) {

                        int imageColour = s.getCurrentColour();
                        int orgImage = s.getOriginalColour();
                        SVG svg;
                        // The recolouring overload is used only when both colour values are
                        // positive; otherwise the SVG is loaded with its own colours.
                        if (orgImage > 0 && imageColour > 0) {
                            svg = SVGParser.getSVGFromResource(getResources(),
                                    s.getResourceId(),
                                    orgImage,
                                    imageColour);
                        }
                        else {
                            svg = SVGParser.getSVGFromResource(getResources(),
                                    s.getResourceId());
                        }
                        // The sticker is rasterised at its scaled size, and the bitmap below uses
                        // the same size truncated to int.
                        Picture pic = svg.resizePicture(
                                (int)(s.getGiddyWidth()*widthScale),
                                (int)(s.getGiddyHeight()*heightScale));

                        Bitmap giddy = Bitmap.createBitmap(
                                (int)(s.getGiddyWidth()*widthScale),
                                (int)(s.getGiddyHeight() * heightScale),
                                Bitmap.Config.ARGB_8888);

                        Canvas giddyCanvas = new Canvas(giddy);
                        giddyCanvas.drawPicture(pic);

                        // Square side equal to the diagonal, so the rotated image always fits
                        double canvasWidth = Math.sqrt((s.getGiddyWidth()*widthScale) *
                                (s.getGiddyWidth()*widthScale)
                                + (s.getGiddyHeight()*heightScale) *
                                (s.getGiddyHeight()*heightScale));
                        // A 900 x 600 sticker gives sqrt(810000 + 360000), about 1081.7, so the
                        // square is 1081 px on each side.
                        Bitmap giddyScale = Bitmap.createBitmap((int)canvasWidth, (int)canvasWidth,
                                Bitmap.Config.ARGB_8888);
                        Canvas scaleCanvas = new Canvas(giddyScale);
                        Matrix matrix = new Matrix();

                        // These offsets centre the sticker in the square; for 900 x 600 they are
                        // about 90.8 and 240.8.
                        double positionOffsetWidth = canvasWidth/2 - (s.getGiddyWidth()*widthScale)/2;
                        double positionOffsetHeight = canvasWidth/2 - (s.getGiddyHeight()*heightScale)/2;

                        // Maps the sticker bitmap onto the centred rectangle. CENTER keeps its
                        // aspect ratio, and the rectangle's corners are truncated to whole pixels.
                        matrix.setRectToRect(
                                new RectF(0, 0, giddy.getWidth(), giddy.getHeight()),
                                new RectF((int)positionOffsetWidth, (int)positionOffsetHeight,
                                        (int)((s.getGiddyWidth()*widthScale) + positionOffsetWidth),
                                        (int)((s.getGiddyHeight()*heightScale) + positionOffsetHeight)),
                                Matrix.ScaleToFit.CENTER);

                        // Rotates by the sticker's angle in degrees around the square's centre, so
                        // the sticker's centre does not move.
                        matrix.postRotate(s.getGiddyRotation(),
                                giddyScale.getWidth()/2, giddyScale.getHeight()/2);
                        scaleCanvas.drawBitmap(giddy, matrix,
                                new Paint(Paint.FILTER_BITMAP_FLAG));
                        double[] position = s.getGiddyPosition();

                        // This turns screen coordinates into coordinates relative to the captured
                        // image view's top-left corner.
                        position[0] -= params[0].screenLocation[0];
                        position[1] -= params[0].screenLocation[1];

                        // The square is moved back by the centring offsets so that the sticker
                        // inside it lands on its scaled position. Position (100, 200) at scale 3
                        // gives (300, 600), which less offsets (90.8, 240.8) is (209.2, 359.2).
                        canvas.drawBitmap(giddyScale,
                                (float)((position[0] *widthScale) - positionOffsetWidth),
                                (float)((position[1]*heightScale) - positionOffsetHeight),
                                new Paint(Paint.FILTER_BITMAP_FLAG));
                        // The temporary square is freed after every sticker, so only one square is
                        // held at a time.
                        if (giddyScale != null) {
                            giddyScale.recycle();
                        }
                    }

                    if (selectedShare != shareType.FB) {
                        FileOutputStream fos = null;
                        File file;
                        try {
                            // With no previous file, the name is "GIDDYD_" plus a yyyyMMdd_HHmmss
                            // timestamp; otherwise the same file is written again.
                            if (newFileUri == null){
                                String timeStamp =
                                        new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                                String filename = "GIDDYD_" + timeStamp + ".jpg";

                                file = createImageFile(filename);
                            } else {
                                file = new File(newFileUri.getPath());
                            }
                            fos = new FileOutputStream(file);
                            if (null != fos) {
                                // Written as JPEG at quality 100.
                                mainImage.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                fos.close();
                                // Kept so that later saves overwrite this file until
                                // confirmOverwrite clears it.
                                newFileUri = Uri.fromFile(file);
                                // Scans the file and broadcasts it so that gallery apps list the
                                // new or changed image.
                                MediaScannerConnection.scanFile(getApplicationContext(),
                                        new String[]{file.getAbsolutePath()}, null,
                                        new MediaScannerConnection.OnScanCompletedListener() {
                                            public void onScanCompleted(String path, Uri uri) {
                                            }
                                        });
                                Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, newFileUri);
                                sendBroadcast(scanFileIntent);
                            }
                        } catch (Exception e) {
                            // A failure while writing the file reports false without reaching the
                            // outer catch.
                            e.printStackTrace();
                            return false;
                        }
                    }
                } catch(Exception e){
                    Log.d("giddydebug", e.getMessage());
                    return false;
                }
            }
            // A caught failure reports false. onPostExecute always dismisses the dialog, and shares
            // only after a success.
            return true;
        }

        /**
         * Returns a file in a subfolder of the public Pictures directory, creating the folder if
         * it is missing. An existing file with that name is deleted first.
         */
        private File createImageFile(String imageFileName) throws IOException {
            File storageDir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES);

            File location = new File(storageDir +"/Obdaren/");
            if(!location.exists())
                location.mkdirs();
                File image = new File(location.toString(),
                        imageFileName);
                if(image.exists())
                    image.delete();
            return image;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the dialog is up for the whole save.
            mDialog = new SavingDialog();
            mDialog.show(getFragmentManager(), "giddy");
        }

        @Override
        protected void onPostExecute(Boolean result){
            mDialog.dismiss();
            if (result) {
                shareImage();
            } else {
                // executeSave cleared the edited flag, so a failed save sets it again.
                mCapturedImage.setImageEdited(true);
            }
            // The full-size photo is freed after sharing; by then the saved file holds the result.
            if (mainImage != null) {
                mainImage.recycle();
            }
            System.gc();
        }
    }

    @Override
    public void onBackPressed() {
        // The system back key is handled the same way as the on-screen back button.
        backPressed(null);
    }

    /**
     * An open sticker panel is closed first. Otherwise a start-over dialog asks the user, and OK
     * finishes the activity while cancel leaves everything as it is.
     */
    public void backPressed(View view) {
        if (mHiddenPanel.getVisibility() == View.VISIBLE) {
            slideDown(mHiddenPanel);
        } else {
            try {
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this);
                builder.setTitle(R.string.startover)
                        .setMessage(R.string.startoverconf)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                finish();
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });
                builder.show();
            } catch (Exception e1) {
                Log.d("giddydebug", e1.getMessage());
            }
        }
    }

    /**
     * Asks whether to overwrite. The positive button keeps newFileUri, so the save rewrites the
     * same file. The negative button clears it, so the save makes a new timestamped file.
     */
    public void confirmOverwrite() {
        try {
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(this);
            builder.setTitle(R.string.overwriteimage)
                    .setPositiveButton(R.string.noimfine, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            executeSave();
                        }
                    })
                    .setNegativeButton(R.string.yesstartover, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            newFileUri = null;
                            executeSave();
                        }
                    });
            builder.show();
        } catch (Exception e1) {
            Log.d("giddydebug", e1.getMessage());
        }
    }

    /**
     * Runs only when a file has been written. INST opens the chooser with the file, COPY puts the
     * file URI on the clipboard, and SMS starts a send intent with the image and fixed body text.
     * The other share types do nothing.
     */
    private void shareImage() {
        if (newFileUri != null) {
            if (selectedShare == shareType.INST) {
                String type = "image/*";
                String mediaPath = newFileUri.getPath();
                String captionText = "#obdarenApp @sampleaccount";

                createInstagramIntent(type, mediaPath, captionText);
            }
            else if(selectedShare == shareType.COPY)
            {
                ClipboardManager c = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
                // newUri is given the content resolver so that it can read the URI's MIME type for
                // the clip description.
                ClipData cd = ClipData.newUri(getContentResolver(), "URI", newFileUri);
                c.setPrimaryClip(cd);
            } else if (selectedShare == shareType.SMS) {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.putExtra("sms_body", "This is a test");
                sendIntent.putExtra(Intent.EXTRA_STREAM, newFileUri);
                sendIntent.setType("Image/jpeg");
                startActivity(sendIntent);
            }
        }
    }


    /**
     * Copy of the view state that doInBackground needs. The sizes are floats, so the scale
     * division in doInBackground is a float division.
     */
    private class saveImageParams {
        public String photopath = null;
        public float capturedWidth = 0;
        public float capturedHeight = 0;
        /**
         * Screen coordinates of the main image's top-left corner, which are subtracted from each
         * sticker's position.
         */
        public int[] screenLocation = new int[2];

        public ArrayList<CustomGiddyImageViewSVG> images = null;
        public boolean imageHasBeenEdited;

        saveImageParams(String photopath, float w, float h, ArrayList<CustomGiddyImageViewSVG> images,
                        int left, int top, boolean imageEdited) {
            this.photopath = photopath;
            capturedWidth = w;
            capturedHeight = h;
            this.images = images;
            screenLocation[0] = left;
            screenLocation[1] = top;
            imageHasBeenEdited = imageEdited;
        }
    }
}
