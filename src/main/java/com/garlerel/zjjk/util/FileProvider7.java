package com.garlerel.zjjk.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * A file's Uri to hand to another app (camera, crop): from the app's FileProvider
 * (authority &lt;package&gt;.android7.fileprovider, declared in the manifest) on Android 7 and
 * later, a file:// Uri before.
 */
public class FileProvider7 {

	public static Uri getUriForFile(Context context, File file) {
		if (Build.VERSION.SDK_INT >= 24) {
			return FileProvider.getUriForFile(context, context.getPackageName() + ".android7.fileprovider", file);
		}
		return Uri.fromFile(file);
	}
}
