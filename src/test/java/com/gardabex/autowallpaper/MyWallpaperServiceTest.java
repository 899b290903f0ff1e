/*
 * Checks the wallpaper service and its engines under Robolectric. Each test seeds the shared
 * preferences, creates an engine, flips its visibility and advances the main looper clock. It then
 * reads every drawn frame back from the shadow canvas description to see which image showed when.
 * MyPreferencesActivityTest reuses the static helpers here, so both suites meet in the same
 * preferences file and the same static imglist.
 */
package com.gardabex.autowallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MyWallpaperServiceTest {
	MyWallpaperService service;

	@Before
	public void setUp() {
		MyWallpaperService.imglist.clear();
		// Android's part: as on a device, a player call that its state does not allow is an error.
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			// Registered before the service exists, so every player it creates later gets these
			// checks.
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
			}
		});
		service = Robolectric.setupService(MyWallpaperService.class);
	}

	static SharedPreferences prefs() {
		Context c = org.robolectric.RuntimeEnvironment.getApplication();
		// Named by the app_name string resource; both suites seed and read settings only through
		// this.
		return c.getSharedPreferences(c.getString(R.string.app_name), Context.MODE_PRIVATE);
	}

	/** The settings as a later show finds them, after the first show stored its defaults. */
	static void settings(boolean sound, String music, int time) {
		// A pascode_size of 1 is what the first show stores, so any show after this is a later
		// show.
		prefs().edit().putInt("pascode_size", 1).putBoolean("sound", sound)
				.putString("music", music).putInt("time", time).commit();
	}

	/** An engine on a surface that allows drawing, as the system attaches it. */
	WallpaperService.Engine engine() {
		WallpaperService.Engine e = service.onCreateEngine();
		// The engine's holder hands out a canvas only while this hidden field is true; without it
		// neither the service nor frames() could draw.
		ReflectionHelpers.setField(e, "mDrawingAllowed", true);
		return e;
	}

	/** Every frame drawn on the engine's surface so far, one line each. */
	static String[] frames(WallpaperService.Engine e) {
		SurfaceHolder holder = e.getSurfaceHolder();
		Canvas c = holder.lockCanvas();
		String drawn = ((ShadowLegacyCanvas) Shadow.extract(c)).getDescription();
		holder.unlockCanvasAndPost(c);
		// An empty description means nothing was drawn; split would give one empty element, so
		// zero frames is returned explicitly.
		return drawn.isEmpty() ? new String[0] : drawn.split("\n");
	}

	static void assertLastFrame(WallpaperService.Engine e, int count, String image) {
		String[] f = frames(e);
		assertEquals(count, f.length);
		// Every frame is drawn scaled to 320 x 470; count also fixes how many frames were drawn in
		// total.
		assertTrue(f[count - 1], f[count - 1].startsWith("Bitmap for " + image + " scaled to 320 x 470"));
	}

	static void idle(int ms) {
		// Advances the paused main looper clock by ms and runs every task due by then, so delays
		// are checked to the millisecond.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void pickerFindsTheServiceAndItsSettingsScreen() throws Exception {
		Context c = org.robolectric.RuntimeEnvironment.getApplication();
		// Parses the first service answering the wallpaper action, with its meta-data, from which
		// WallpaperInfo reads the settings activity.
		WallpaperInfo info = new WallpaperInfo(c, c.getPackageManager().queryIntentServices(
				new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA).get(0));
		assertEquals(MyWallpaperService.class.getName(), info.getServiceName());
		assertEquals(MyPreferencesActivity.class.getName(), info.getSettingsActivity());
	}

	@Test
	public void bundledImagesCycleEveryDelayAndWrap() {
		settings(false, "null", 1000);
		WallpaperService.Engine e = engine();
		e.onVisibilityChanged(true);
		// With no picked images, the bundled drawables b1 to b4 cycle once per second: frame 5, at
		// 4000 ms, wraps back to b1.
		assertLastFrame(e, 1, "resource:com.gardabex.autowallpaper:drawable/b1");
		idle(999);
		assertEquals(1, frames(e).length);
		idle(1);
		assertLastFrame(e, 2, "resource:com.gardabex.autowallpaper:drawable/b2");
		idle(2000);
		assertLastFrame(e, 4, "resource:com.gardabex.autowallpaper:drawable/b4");
		idle(1000);
		assertLastFrame(e, 5, "resource:com.gardabex.autowallpaper:drawable/b1");
	}

	@Test
	public void pickedImagesReloadFromAlbum0AndWrap() {
		settings(false, "null", 1000);
		prefs().edit().putInt("album0_size", 3).putString("album0_0", "/sdcard/a.jpg")
				.putString("album0_1", "/sdcard/b.jpg").putString("album0_2", "/sdcard/c.jpg").commit();
		// imglist starts empty, as in a new process
		WallpaperService.Engine e = engine();
		e.onVisibilityChanged(true);
		assertLastFrame(e, 1, "file:/sdcard/a.jpg");
		assertEquals(3, MyWallpaperService.imglist.size());
		idle(2000);
		assertLastFrame(e, 3, "file:/sdcard/c.jpg");
		idle(1000);
		assertLastFrame(e, 4, "file:/sdcard/a.jpg");
		// the list shrinks while the cycle stands past its new end
		idle(1000);
		// Frame 5 showed b.jpg at index 1; with album0_size now 2, the next index, 2, is past the
		// end, so frame 6 wraps to a.jpg.
		prefs().edit().putInt("album0_size", 2).commit();
		idle(1000);
		assertLastFrame(e, 6, "file:/sdcard/a.jpg");
		idle(1000);
		assertLastFrame(e, 7, "file:/sdcard/b.jpg");
		// an image that no longer decodes leaves the last frame shown
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		idle(1000);
		// a.jpg fails to decode, yet frame 8 is still drawn, with b.jpg again.
		assertLastFrame(e, 8, "file:/sdcard/b.jpg");
	}

	@Test
	public void firstShowStoresDefaultsLaterShowsReadThem() {
		WallpaperService.Engine e = engine();
		e.onVisibilityChanged(true);
		// the stored delay holds from the first show on
		assertEquals(1000, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis()
				- SystemClock.uptimeMillis());
		// the default sound "null" opens nothing, so the player is neither started nor left in error
		MediaPlayer first = service.mp;
		assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(first).getState());
		SharedPreferences p = prefs();
		assertEquals(1, p.getInt("pascode_size", 0));
		assertTrue(p.getBoolean("sound", false));
		assertEquals("null", p.getString("music", null));
		assertEquals(1000, p.getInt("time", 0));
		assertEquals(0, p.getInt("ALBUMS", -1));
		e.onVisibilityChanged(false);
		// Changed while hidden, so the next show must read them: frame 2 at once, frame 3 only
		// after 3000 ms.
		p.edit().putBoolean("sound", false).putInt("time", 3000).commit();
		e.onVisibilityChanged(true);
		idle(2999);
		assertEquals(2, frames(e).length);
		idle(1);
		assertEquals(3, frames(e).length);
		// The instance first read is now in END, and service.mp has not been swapped for a new
		// one.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		assertSame(first, service.mp);
	}

	@Test
	public void soundLoopsWhileShownAndStopsWhenHidden() {
		String song = "content://media/external/audio/media/7";
		settings(true, song, 1000);
		// Without media info for this source, the shadow player would reject setDataSource.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song), new ShadowMediaPlayer.MediaInfo());
		WallpaperService.Engine e = engine();
		e.onVisibilityChanged(true);
		ShadowMediaPlayer player = shadowOf(service.mp);
		// a content URI is opened through the content resolver, not as a path
		assertEquals(Uri.parse(song), player.getSourceUri());
		assertTrue(service.mp.isPlaying());
		assertTrue(service.mp.isLooping());
		e.onVisibilityChanged(false);
		assertEquals(ShadowMediaPlayer.State.END, player.getState());
	}

	@Test
	public void noRedrawStaysQueuedOnceHiddenOrDestroyed() {
		settings(false, "null", 1000);
		// Each pass uses a fresh engine and surface and stops it a different way: hidden, surface
		// destroyed, engine destroyed.
		for (int k = 0; k < 3; k++) {
			WallpaperService.Engine e = engine();
			e.onVisibilityChanged(true);
			if (k == 0)
				e.onVisibilityChanged(false);
			else if (k == 1)
				e.onSurfaceDestroyed(e.getSurfaceHolder());
			else
				e.onDestroy();
			// Sixty times the 1000 ms delay: any redraw still queued would add frames after the
			// first.
			idle(60000);
			assertEquals(1, frames(e).length);
		}
	}
}
