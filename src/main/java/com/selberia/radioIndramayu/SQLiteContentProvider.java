/*
 * Abstract ContentProvider base keeping a per-thread batch-mode flag.
 */
package com.selberia.radioIndramayu;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> batchModeFlag = new ThreadLocal<Boolean>();
   
}
