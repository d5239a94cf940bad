package com.obdaren.obdaren;

import android.provider.BaseColumns;

/**
 * dbImageContract
 *
 * Tables and their columns that are used to store images
 */
public final class dbImageContract {

    //each 'object' inherits BaseColumns (which contains the _id column)
    public static abstract class GiddyImages implements BaseColumns{
        public static final String TABLE_NAME_GIDDY = "giddyimages";
        public static final String COLUMN_NAME_GIDDY_ID = "giddyid";
        /**
         * Holds the id of a row in giddyParentImages; the helper declares it a foreign key to
         * parentid.
         */
        public static final String COLUMN_NAME_GIDDY_PID = "giddyparentid";
        public static final String COLUMN_NAME_GIDDY_IMAGE = "giddyimage";

        public static final String TABLE_NAME_GIDDY_PARENT = "giddyParentImages";
        public static final String COLUMN_NAME_GIDDY_PARENT_ID = "parentid";
        public static final String COLUMN_NAME_GIDDY_PARENT_IMAGE = "parentimage";

    }
}
