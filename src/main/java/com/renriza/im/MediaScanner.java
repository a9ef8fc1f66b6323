package com.renriza.im;

import android.media.MediaScannerConnection;
import android.net.Uri;

import com.renriza.mobilesdk.LogUtils;
import com.renriza.mobilesdk.SdkConfig;

/**
 * Adds a saved snapshot or clip to the media store, so it shows in the gallery, then tells the
 * listener with the message the caller chose.
 */
public class MediaScanner {

	private MediaScanListener listener = null;

	public void setMediaScanListener(MediaScanListener listener) {
		this.listener = listener;
	}

	public void scanMediaByName(String path, final int stringResId) {
		if (SdkConfig.getAppContext() == null) {
			LogUtils.println("MediaScanner: no app context, cannot scan " + path);
			return;
		}

		MediaScannerConnection.scanFile(SdkConfig.getAppContext(), new String[] { path }, null,
				new MediaScannerConnection.OnScanCompletedListener() {
					@Override
					public void onScanCompleted(String scannedPath, Uri uri) {
						LogUtils.println("MediaScanner: scanned " + scannedPath + " -> " + uri);
						if (listener != null) {
							listener.scanCompleted(scannedPath, stringResId);
						}
					}
				});
	}
}
