/*
 * Returns a new ProgressDialog with nothing set on it and not yet shown.
 */
package com.mivario.dev.util;

import android.app.ProgressDialog;
import android.content.Context;

public class AlertDialogHelper {
	public static ProgressDialog loadingProgressDialog(Context context) {
		return new ProgressDialog(context);
	}
}
