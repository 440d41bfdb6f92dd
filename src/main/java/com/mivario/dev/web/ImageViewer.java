/*
 * Downloads a bitmap from a URL on a helper thread and sets it on an ImageView from the calling
 * thread.
 */
package com.mivario.dev.web;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.IOException;
import java.net.URL;

public class ImageViewer {
	/**
	 * Loads the picture on a worker thread and waits for it, so it is set before this returns;
	 * a picture that can't be loaded leaves the view with no drawable.
	 */
	public static void showImageWithURL(ImageView imageView, final String url) {
		// A one-slot array, since the inner Runnable can capture only final locals but must hand
		// back its result.
		final Bitmap[] bitmap = new Bitmap[1];
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// decodeStream returns null for bytes it can't decode, which the check below
					// treats like a failed download.
					bitmap[0] = BitmapFactory.decodeStream(new URL(url).openStream());
				} catch (IOException e) {
				}
			}
		});
		thread.start();
		try {
			thread.join();
		} catch (InterruptedException e) {
		}
		if (bitmap[0] != null)
			imageView.setImageBitmap(bitmap[0]);
		else
			imageView.setImageDrawable(null);
	}
}
