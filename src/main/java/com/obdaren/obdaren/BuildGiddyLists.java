/*
 * Builds one ordered image list for each entry of GlobalVar.menuImageList on a background thread.
 * It turns the entry's title into a prefix and finds by reflection every R.drawable field named
 * "<prefix>_<number>". The matching resource ids are sorted by that number and stored as the keys
 * of an insertion-ordered map, with null bitmaps. That map and the entry's default colour go into
 * GlobalVar.giddyList under the same key. The scratch table giddyImages_unordered is shared across
 * entries and cleared at the start of each one.
 */
package com.obdaren.obdaren;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BuildGiddyLists extends AsyncTask<Void, Void, Boolean> {

    /**
     * Scratch map from a drawable's numeric name suffix to its resource id, reused for each menu
     * entry.
     */
    private Hashtable<Integer, Integer> giddyImages_unordered = new Hashtable<>();

    @Override
    protected Boolean doInBackground(Void... v) {

        // Field.getInt needs an object argument, but R.drawable fields are static, so any instance
        // serves.
        R.drawable resources = new R.drawable();
        Class res = R.drawable.class;
        Field[] drawables = res.getDeclaredFields();

        for (Map.Entry<Integer, GlobalVar.giddydata> entry : GlobalVar.menuImageList.entrySet()) {

            giddyImages_unordered.clear();

            LinkedHashMap<Integer, Bitmap> giddyImages = new LinkedHashMap<>();
            Integer key = entry.getKey();
            GlobalVar.giddydata obj = entry.getValue();

            String giddyTitle = obj.getTitle().toLowerCase();

            // Titles equal to these two constants, ignoring case, get fixed prefixes; any other
            // title is used lowercased as the prefix.
            if (giddyTitle.compareTo(GlobalVar.GIDDYOLOGYPLUS.toLowerCase()) == 0) giddyTitle = "giddyologyplus";
            else if (giddyTitle.compareTo(GlobalVar.EMOJI.toLowerCase()) == 0) giddyTitle = "emoji";

            for (int count = 0, max = drawables.length; count < max; count++) {
                try {
                    String refName = drawables[count].getName();
                    // For "emoji_12", the prefix is "emoji" and the suffix is 12. A name with no
                    // "_" or a non-numeric suffix throws, and the empty catch skips it. Suffixes
                    // like "07" and "7" both parse to 7, so the later field overwrites the earlier
                    // one.
                    if (giddyTitle.compareTo( refName.substring(0,refName.indexOf("_")) ) == 0) {
                        giddyImages_unordered.put(Integer.valueOf(refName.substring(refName.indexOf("_") + 1)), drawables[count].getInt(resources));
                    }
                }catch(Exception e){ }

            }

            // Numeric sort, so suffixes 10, 2, 1 come out as 1, 2, 10 rather than in string order.
            List<Integer> filelist = new ArrayList<>(giddyImages_unordered.keySet());
            Collections.sort(filelist);

            for (Integer filename : filelist) {
                giddyImages.put(giddyImages_unordered.get(filename), null);
            }

            GlobalVar.giddyList.put(key, new GlobalVar.giddylistdata(giddyImages, obj.getDefaultColour()));

        }

        return true;

    }
}
