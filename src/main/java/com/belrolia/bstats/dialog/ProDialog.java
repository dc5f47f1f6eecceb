/*
 * Builds an alert dialog offering the pro version. The positive button opens the market page for a
 * package, and the negative button dismisses the dialog.
 */
package com.belrolia.bstats.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.mivavan.common.utils.Intents;
import com.belrolia.bstats.R;

public class ProDialog extends AlertDialog {
	public ProDialog(Context context) {
		super(context);
		setTitle(R.string.pro_version);
		setMessage(context.getString(R.string.pro_alert));
		setButton(DialogInterface.BUTTON_POSITIVE,
				context.getString(R.string.purchase),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The package name comes from a string resource, so the button opens
						// whichever package that string holds.
						Intents.startMarketAppActivity(context,
								context.getString(R.string.pro_package));
					}
				});
		setButton(DialogInterface.BUTTON_NEGATIVE,
				context.getString(android.R.string.cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

					}
				});
	}
}
