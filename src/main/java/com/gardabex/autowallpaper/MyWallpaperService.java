package com.gardabex.autowallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Live wallpaper that cycles through picked images, or through four bundled drawables, redrawing
 * every delaytime ms and optionally looping a chosen sound.
 */
public class MyWallpaperService extends WallpaperService {
	/**
	 * Static so the settings activity in the same process edits the list this service draws.
	 */
	static ArrayList<String> imglist = new ArrayList<String>();
	int delaytime;
	String music;
	boolean sound;
	MediaPlayer mp;
	int albums;

	public void get(Context c) {
		SharedPreferences shp = c.getSharedPreferences(getResources()
				.getString(R.string.app_name), Context.MODE_PRIVATE);
		// "pascode_size" serves only as a first-run marker. 0 means nothing is stored yet, and the
		// defaults write 1.
		int siz = shp.getInt("pascode_size", 0);
		if (siz == 0) {
			// first run: store the default settings
			SharedPreferences.Editor edit = shp.edit();
			edit.putInt("pascode_size", 1);
			edit.putBoolean("sound", true);
			edit.putString("music", "null");
			edit.putInt("time", 1000);
			edit.putInt("ALBUMS", 0);
			edit.commit();
			// reads the defaults just stored back into the fields
			get(c);
		} else {
			sound = shp.getBoolean("sound", true);
			music = shp.getString("music", "null");
			delaytime = shp.getInt("time", 1000);
			albums = shp.getInt("ALBUMS", 0);
		}
	}

	@Override
	public WallpaperService.Engine onCreateEngine() {

		return new DemoWallpaperEngine();
	}

	private class DemoWallpaperEngine extends Engine {
		private final Handler mHandler = new Handler();
		private Bitmap imm;
		int i = 0, j = 0;
		private boolean mVisible = false;
		BitmapFactory.Options option;
		/**
		 * Cycled in order by i, which wraps at the array's length.
		 */
		int pirates[] = { R.drawable.b1, R.drawable.b2, R.drawable.b3,
				R.drawable.b4 };
		private float xcor;
		private float ycor;

		/**
		 * Screen size is taken once, when the engine is created, and every frame is scaled to it.
		 */
		WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = window.getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();

		private final Runnable mUpdateDisplay = new Runnable() {
			public void run() {
				draw();
			}
		};

		@Override
		public Bundle onCommand(String action, int x, int y, int z,
				Bundle extras, boolean resultRequest) {
			return null;
		}

		private void draw() {
			SurfaceHolder holder = getSurfaceHolder();
			Canvas c = null;
			try {
				c = holder.lockCanvas();

				if (c != null) {

					SharedPreferences shp = getApplicationContext()
							.getSharedPreferences(
									getApplicationContext().getResources()
											.getString(R.string.app_name),
									Context.MODE_PRIVATE);
					// Stored images are reloaded from "album0" whenever any are stored, also when the
					// static list starts empty in a new process. With none, the bundled drawables show.
					if (imglist.size() != 0 || shp.getInt("album0_size", 0) != 0) {
						imglist.clear();
						String st = "album0";
						int siz = shp.getInt(st + "_size", 0);
						for (int i = 0; i < siz; i++) {
							imglist.add(shp.getString(st + "_" + i, "sam"));
						}
						// A removal can shrink the list below j, so the index is taken modulo its size.
						Bitmap im = BitmapFactory.decodeFile(imglist.get(j % imglist.size()));
						// An image that no longer decodes leaves the last frame in imm.
						if (im != null)
							imm = Bitmap.createScaledBitmap(im, width, height, true);
						j++;
						// j wraps after the last image; with 3 images it goes 0, 1, 2, 0.
						if (j == imglist.size()) {
							j = 0;
						}
						Matrix matrix = new Matrix();
						if (imm != null)
							c.drawBitmap(imm, matrix, null);
					} else {
						Bitmap imm1 = BitmapFactory.decodeResource(
								getResources(), pirates[i]);
						imm = Bitmap.createScaledBitmap(imm1, width, height,
								true);
						i++;
						if (i == pirates.length) {
							i = 0;
						}
						Matrix matrix = new Matrix();

						c.drawBitmap(imm, matrix, null);
					}

				}
			} finally {
				if (c != null)
					holder.unlockCanvasAndPost(c);
			}
			// Any pending redraw is cleared first, so only one is ever queued, and nothing is
			// queued while the wallpaper is hidden.
			mHandler.removeCallbacks(mUpdateDisplay);
			if (mVisible)
				mHandler.postDelayed(mUpdateDisplay, delaytime);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			mVisible = visible;
			if (visible) {
				get(getApplicationContext());
				draw();
				if (sound) {
					mp = new MediaPlayer();
					mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
					if (music != null) {
						try {
							mp.setDataSource(getApplicationContext(), Uri.parse(music));
						} catch (IllegalArgumentException e1) {
							e1.printStackTrace();
						} catch (SecurityException e1) {
							e1.printStackTrace();
						} catch (IllegalStateException e1) {
							e1.printStackTrace();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						// Starts only once prepared, so a sound that fails to open stays silent.
						try {
							mp.prepare();
							mp.start();
							mp.setLooping(true);
						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			} else {
				mHandler.removeCallbacks(mUpdateDisplay);
				// sound changes only in get, which runs on show, so mp was created during that
				// same show. Releasing stops it in any state and frees it; the next show makes a new
				// one.
				if (sound) {
					mp.release();
				}
			}
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format,
				int width, int height) {
			draw();
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			mVisible = false;
			mHandler.removeCallbacks(mUpdateDisplay);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			mVisible = false;
			mHandler.removeCallbacks(mUpdateDisplay);
		}
	}
}
