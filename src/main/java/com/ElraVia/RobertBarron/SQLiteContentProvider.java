/*
 * Declares an abstract ContentProvider base holding a per-thread Boolean flag.
 */
package com.ElraVia.RobertBarron;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
	private final ThreadLocal<Boolean> transactionActive = new ThreadLocal<>();
}
