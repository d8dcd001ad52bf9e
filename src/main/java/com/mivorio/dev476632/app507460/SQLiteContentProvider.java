/*
 * Declares an abstract ContentProvider base holding a per-thread Boolean field.
 */
package com.mivorio.dev476632.app507460;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> mInTransaction = new ThreadLocal<Boolean>();

}
