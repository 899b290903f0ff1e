/*
 * Drives the settings screen as a user would: each test builds a resumed MyPreferencesActivity,
 * clicks its views, answers the pickers and dialogs it opens, then checks
 * MyWallpaperService.imglist and the preferences read through MyWallpaperServiceTest.prefs().
 * Shared helpers verify and answer each started pick and dialog, so a test reads as a short
 * session. imglist is static, so it outlives one test and is emptied before every test.
 */
package com.gardabex.autowallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.service.wallpaper.WallpaperService;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MyPreferencesActivityTest {

	@Before
	public void setUp() {
		MyWallpaperService.imglist.clear();
	}

	/**
	 * setup() runs the lifecycle up to resume, so the views and any work posted at start are ready
	 * before the first click.
	 */
	static MyPreferencesActivity open() {
		return Robolectric.buildActivity(MyPreferencesActivity.class).setup().get();
	}

	/**
	 * Pops the next started-for-result intent, so each call consumes one pick; the returned intent
	 * is what receiveResult matches on to route the answer back.
	 */
	static ShadowActivity.IntentForResult picked(Activity a, Uri wanted, int request) {
		ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, r.intent.getAction());
		assertEquals(wanted, r.intent.getData());
		assertEquals(request, r.requestCode);
		return r;
	}

	/** Adds a new picture of the media store through button gal and the picker; returns its file. */
	static String addImage(MyPreferencesActivity a, String name) {
		ContentValues v = new ContentValues();
		v.put(MediaStore.Images.Media.DISPLAY_NAME, name);
		Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		// The row is inserted before the pick so the picked URI names a real entry, whose DATA
		// path is what imglist should then hold.
		Uri picture = a.getContentResolver().insert(images, v);
		a.gall.performClick();
		shadowOf(a).receiveResult(picked(a, images, 2).intent, Activity.RESULT_OK,
				new Intent().setData(picture));
		Cursor c = a.getContentResolver().query(picture,
				new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		c.moveToFirst();
		String file = c.getString(0);
		c.close();
		return file;
	}

	/**
	 * Every entry, lsoundcancel included, must close the dialog.
	 */
	static void chooseDelay(MyPreferencesActivity a, int id) {
		a.btntime.performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(id).performClick();
		assertFalse(d.isShowing());
	}

	static void answerRemoval(MyPreferencesActivity a, int button) {
		a.imggal.performItemClick(null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Runs anything the answer posted to the main looper before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void opensWithSavedSoundAndShowsTheLoadedAd() {
		assertFalse(open().toggle.isChecked());
		MyWallpaperServiceTest.prefs().edit().putBoolean("sound", true).commit();
		// Output is captured only around the second open; finally restores it even if opening
		// throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		MyPreferencesActivity a;
		try {
			a = open();
		} finally {
			System.setOut(out);
		}
		assertTrue(a.toggle.isChecked());
		assertEquals(R.id.imggal, a.imggal.getId());
		// With the stub InterstitialAd, a load reports on the next main-looper turn and show
		// reports opened and closed at once, so the whole ad path runs inside open().
		assertTrue(printed.toString().contains("ad show in block"));
		assertTrue(printed.toString().contains("ads colsed from toastAdListener"));
	}

	@Test
	public void addedImageIsListedAndSavedUnderAlbum0() {
		// an image saved before, while imglist starts empty, as in a new process
		MyWallpaperServiceTest.prefs().edit().putInt("album0_size", 1)
				.putString("album0_0", "/sdcard/a.jpg").commit();
		MyPreferencesActivity a = open();
		// A count of 1 before any pick means the screen loads album0 from preferences even though
		// imglist began empty.
		assertEquals(1, a.imggal.getAdapter().getCount());
		String file = addImage(a, "cat.jpg");
		// The new path is appended and saved with the old size as its index: album0_size goes from
		// 1 to 2 and file lands under album0_1.
		assertEquals(Arrays.asList("/sdcard/a.jpg", file), MyWallpaperService.imglist);
		assertEquals(2, MyWallpaperServiceTest.prefs().getInt("album0_size", 0));
		assertEquals(file, MyWallpaperServiceTest.prefs().getString("album0_1", null));
	}

	@Test
	public void galleryShowsThumbnailsRebuiltOnResume() {
		MyWallpaperServiceTest.prefs().edit().putInt("album0_size", 2).putString("album0_0", "/sdcard/a.jpg")
				.putString("album0_1", "/sdcard/b.jpg").commit();
		ActivityController<MyPreferencesActivity> controller = Robolectric
				.buildActivity(MyPreferencesActivity.class).setup();
		MyPreferencesActivity a = controller.get();
		SpinnerAdapter adapter = a.imggal.getAdapter();
		assertEquals(2, adapter.getCount());
		ImageView thumb = (ImageView) adapter.getView(1, null, a.imggal).findViewById(R.id.imgfav);
		Bitmap b = ((BitmapDrawable) thumb.getDrawable()).getBitmap();
		assertEquals(125, b.getWidth());
		assertEquals(125, b.getHeight());
		// Position 1 maps to album0_1; the shadow bitmap's description names the file it was
		// decoded from.
		assertTrue(shadowOf(b).getDescription().startsWith("Bitmap for file:/sdcard/b.jpg"));
		// a listed image that no longer decodes gets an empty thumbnail
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		thumb = (ImageView) adapter.getView(0, null, a.imggal).findViewById(R.id.imgfav);
		assertNull(thumb.getDrawable());
		controller.pause().resume();
		// A new adapter instance after pause and resume shows the gallery is rebuilt on every
		// resume.
		assertNotSame(adapter, a.imggal.getAdapter());
	}

	@Test
	public void removedImageStaysRemoved() {
		MyPreferencesActivity a = open();
		addImage(a, "cat.jpg");
		String kept = addImage(a, "dog.jpg");
		// Removes position 0, cat.jpg: album0_size goes from 2 to 1 and dog.jpg moves from
		// album0_1 to album0_0.
		answerRemoval(a, AlertDialog.BUTTON_POSITIVE);
		assertEquals(Arrays.asList(kept), MyWallpaperService.imglist);
		assertEquals(1, a.imggal.getAdapter().getCount());
		assertEquals(1, MyWallpaperServiceTest.prefs().getInt("album0_size", 0));
		assertEquals(kept, MyWallpaperServiceTest.prefs().getString("album0_0", null));
	}

	@Test
	public void eachDelayChoiceIsSaved() {
		MyPreferencesActivity a = open();
		int[] ids = { R.id.ltimer1sec, R.id.ltimer3sec, R.id.ltimer5sec, R.id.ltimer10sec,
				R.id.ltimer30sec, R.id.ltimer1min, R.id.ltimer2min };
		// Parallel to ids: delays are saved in milliseconds, so ltimer2min must store 120000, and
		// each choice overwrites the one before.
		int[] ms = { 1000, 3000, 5000, 10000, 30000, 60000, 120000 };
		for (int k = 0; k < ids.length; k++) {
			chooseDelay(a, ids[k]);
			assertEquals(ms[k], MyWallpaperServiceTest.prefs().getInt("time", 0));
		}
	}

	@Test
	public void pickedSoundIsSavedAsMusic() {
		MyPreferencesActivity a = open();
		a.btnsong.performClick();
		// No media row exists for id 5; only the URI string is expected under music.
		Uri song = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "5");
		shadowOf(a).receiveResult(picked(a, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 7777).intent,
				Activity.RESULT_OK, new Intent().setData(song));
		assertEquals(song.toString(), MyWallpaperServiceTest.prefs().getString("music", null));
	}

	@Test
	public void toggleSavesSoundOnAndOff() {
		MyPreferencesActivity a = open();
		a.toggle.performClick();
		// Each read uses the opposite default, so it passes only if the value was really written.
		assertTrue(MyWallpaperServiceTest.prefs().getBoolean("sound", false));
		a.toggle.performClick();
		assertFalse(MyWallpaperServiceTest.prefs().getBoolean("sound", true));
	}

	@Test
	public void doneClosesTheScreen() {
		MyPreferencesActivity a = open();
		a.btndone.performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void cancelledChoicesChangeNothing() {
		MyPreferencesActivity a = open();
		String file = addImage(a, "cat.jpg");
		// An image and a 5 s delay are set first, so each later cancel has a saved value it could
		// wrongly change.
		chooseDelay(a, R.id.ltimer5sec);
		a.gall.performClick();
		// Cancelled with a null data intent; nothing may be added, and the null must not make the
		// screen fail.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent,
				Activity.RESULT_CANCELED, null);
		answerRemoval(a, AlertDialog.BUTTON_NEGATIVE);
		// lsoundcancel must close the delay dialog without touching time, which stays at 5000.
		chooseDelay(a, R.id.lsoundcancel);
		assertEquals(Arrays.asList(file), MyWallpaperService.imglist);
		assertEquals(1, MyWallpaperServiceTest.prefs().getInt("album0_size", 0));
		assertEquals(5000, MyWallpaperServiceTest.prefs().getInt("time", 0));
	}

	@Test
	public void wallpaperShowsWhatTheScreenSaved() {
		MyWallpaperServiceTest wallpaper = new MyWallpaperServiceTest();
		wallpaper.setUp();
		WallpaperService.Engine e = wallpaper.engine();
		// The first show stores defaults; showing once beforehand makes the show after Done a
		// later one, which reads what the screen saved.
		e.onVisibilityChanged(true);
		e.onVisibilityChanged(false);
		MyPreferencesActivity a = open();
		String file = addImage(a, "cat.jpg");
		chooseDelay(a, R.id.ltimer5sec);
		a.btndone.performClick();
		e.onVisibilityChanged(true);
		// Frame 1 came from the first show, so the picked image must be frame 2, drawn at once.
		MyWallpaperServiceTest.assertLastFrame(e, 2, "file:" + file);
		// The next frame is due exactly 5000 ms later: none at 4999 ms, one at 5000.
		MyWallpaperServiceTest.idle(4999);
		assertEquals(2, MyWallpaperServiceTest.frames(e).length);
		MyWallpaperServiceTest.idle(1);
		assertEquals(3, MyWallpaperServiceTest.frames(e).length);
	}
}
