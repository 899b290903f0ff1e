/*
 * Runs the settings screen for the slideshow wallpaper. It edits the static image list in
 * MyWallpaperService along with the sound flag, the picked audio Uri and the delay between slides.
 * get loads the saved values and the album0 list before the screen is built. Each later change
 * (toggle, delay choice, image pick or removal, audio pick) updates a field or the list and then
 * calls save, which rewrites everything to the same preferences file the service reads. The
 * gallery adapter reads the static list directly and is rebuilt on resume and after a removal. An
 * interstitial ad is requested on create and shown as soon as it loads.
 */
package com.gardabex.autowallpaper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;

public class MyPreferencesActivity extends Activity {
	Button gall;
	Gallery imggal;
	Button btntime, btnsong, btndone;
	ToggleButton toggle;
	boolean sound;
	ArrayList<String> ary = new ArrayList<String>();
	String music;
	InterstitialAd mInterstitial;
	/**
	 * Never changes from 0 in this class, so save always writes the list under the album0 keys
	 * that get and the service read back.
	 */
	int albums = 0;
	/**
	 * Milliseconds between slides; the timer dialog sets it to one of 1000, 3000, 5000, 10000,
	 * 30000, 60000 or 120000.
	 */
	int delaytime;

	/**
	 * Missing keys fall back to no delay and sound off, and music falls back to the string "null".
	 * A missing list entry becomes "sam".
	 */
	public void get(Context c) {
		SharedPreferences shp = c.getSharedPreferences(c.getResources()
				.getString(R.string.app_name), Context.MODE_PRIVATE);
		music = shp.getString("music", "null");
		delaytime = shp.getInt("time", 0);
		sound = shp.getBoolean("sound", false);
		// The static list starts empty in a new process, so it is loaded from "album0", as the
		// service does.
		MyWallpaperService.imglist.clear();
		// The count is stored under album0_size and each path under album0_<index>, so two images
		// are read from album0_0 and album0_1.
		int siz = shp.getInt("album0_size", 0);
		for (int i = 0; i < siz; i++) {
			MyWallpaperService.imglist.add(shp.getString("album0_" + i, "sam"));
		}
	}

	/**
	 * Writes every setting and the whole list on each call, so saving one change also keeps the
	 * others. After a removal from three images to two, album0_size becomes 2; album0_2 stays in
	 * the file but is not read, because readers stop at the size.
	 */
	public void save(Context c) {
		SharedPreferences sh = c.getSharedPreferences(getResources().getString(
				R.string.app_name), Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sh.edit();
		edit.putBoolean("sound", sound);
		edit.putString("music", music);
		edit.putInt("time", delaytime);
		String st = "album" + albums;
		edit.putInt(st + "_size", MyWallpaperService.imglist.size());
		for (int i = 0; i < MyWallpaperService.imglist.size(); i++) {
			edit.putString(st + "_" + i, MyWallpaperService.imglist.get(i));
		}
		edit.commit();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		get(getApplicationContext());
		// The fields and the shared list are already loaded at this point. The toggle below takes
		// its state from sound, and onResume builds the adapter from the list.
		setContentView(R.layout.perfer);
		// loading ad and showing ad
		mInterstitial = new InterstitialAd(this);
		mInterstitial.setAdUnitId(getResources().getString(
				R.string.InterstitialAd_id));
		AdRequest r = new AdRequest.Builder().build();
		mInterstitial.loadAd(r);
		// The listener is attached right after loadAd. A load that completes shows the ad over
		// this screen at once, and a failed load only prints a line.
		mInterstitial.setAdListener(new ToastAdListener(this) {
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				if (mInterstitial.isLoaded()) {
					mInterstitial.show();

				}
				System.out.println("ad show in block");

			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
				System.out.println("ad failed");

			}
		});
		// These lookups only work after setContentView has inflated the perfer layout.
		gall = (Button) findViewById(R.id.gal);
		btntime = (Button) findViewById(R.id.btntime);
		btndone = (Button) findViewById(R.id.btndone);
		imggal = (Gallery) findViewById(R.id.imggal);
		toggle = (ToggleButton) findViewById(R.id.toggle);
		btnsong = (Button) findViewById(R.id.btnsong);
		btndone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});
		btnsong.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent iv = new Intent(Intent.ACTION_PICK,
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
				// The request code 7777 routes the result to the music branch of onActivityResult.
				startActivityForResult(iv, 7777);
			}
		});
		// The initial state is set before the listener is attached, so this setChecked does not
		// call save.
		if (sound)
			toggle.setChecked(true);
		else
			toggle.setChecked(false);
		toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Each flip is saved at once, and the service picks it up through its own get the
				// next time the wallpaper becomes visible.
				if (isChecked) {
					sound = true;
					save(getApplicationContext());

				} else {
					sound = false;
					save(getApplicationContext());

				}
			}
		});
		// position is an index into MyWallpaperService.imglist, because the adapter maps positions
		// one to one onto the list.
		imggal.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				AlertDialog.Builder adt = new AlertDialog.Builder(
						MyPreferencesActivity.this);
				adt.setTitle("Conform");
				adt.setMessage("Do You Want To Remove the image");
				adt.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

								// Removes the image from the static list that the service draws
								// from, and saves the list, since the service reloads it from
								// album0. The adapter is rebuilt so the gallery shows the new list.
								MyWallpaperService.imglist.remove(position);
								save(getApplicationContext());
								imggal.setAdapter(new ListimageAdapter());

								Toast.makeText(getApplicationContext(),
										"image Deleted", 1000).show();

							}
						});
				adt.setNegativeButton("No",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}

						});

				AlertDialog alert = adt.create();
				alert.show();
			}

		});
		btntime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each option stores its delay in milliseconds, saves and closes the dialog. The
				// cancel row only closes it and leaves delaytime unchanged.
				final Dialog dia = new Dialog(MyPreferencesActivity.this);
				dia.setContentView(R.layout.popuptimer);
				LinearLayout timer1sec = (LinearLayout) dia
						.findViewById(R.id.ltimer1sec);
				LinearLayout timer3sec = (LinearLayout) dia
						.findViewById(R.id.ltimer3sec);
				LinearLayout timer5sec = (LinearLayout) dia
						.findViewById(R.id.ltimer5sec);
				LinearLayout timer10sec = (LinearLayout) dia
						.findViewById(R.id.ltimer10sec);
				LinearLayout timer30sec = (LinearLayout) dia
						.findViewById(R.id.ltimer30sec);

				LinearLayout timer1min = (LinearLayout) dia
						.findViewById(R.id.ltimer1min);
				LinearLayout timer2min = (LinearLayout) dia
						.findViewById(R.id.ltimer2min);
				LinearLayout lsoundcancel = (LinearLayout) dia
						.findViewById(R.id.lsoundcancel);

				lsoundcancel.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dia.cancel();

					}
				});
				timer1sec.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						delaytime = 1000;
						save(getApplicationContext());
						dia.cancel();
					}
				});
				timer3sec.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						delaytime = 3000;
						save(getApplicationContext());
						dia.cancel();
					}
				});
				timer5sec.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						delaytime = 5000;
						save(getApplicationContext());
						dia.cancel();
					}
				});
				timer10sec.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						delaytime = 10000;
						save(getApplicationContext());
						dia.cancel();
					}
				});
				timer30sec.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						delaytime = 30000;
						save(getApplicationContext());
						dia.cancel();
					}
				});
				timer1min.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						delaytime = 60000;
						save(getApplicationContext());
						dia.cancel();
					}
				});
				timer2min.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						delaytime = 120000;
						save(getApplicationContext());
						dia.cancel();
					}
				});
				dia.show();
			}
		});
		gall.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(Intent.ACTION_PICK,
						android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				// Request code 2 routes the picked image to the path lookup in onActivityResult.
				startActivityForResult(intent, 2);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick returns a result other than RESULT_OK, so it changes nothing.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 2) {
				// The picked content Uri is resolved to a file path through the DATA column. The
				// adapter and the service load images by path with decodeFile.
				Uri selectedImage = data.getData();
				String[] filePath = { MediaStore.Images.Media.DATA };
				Cursor c = getContentResolver().query(selectedImage, filePath,
						null, null, null);
				c.moveToFirst();
				int columnIndex = c.getColumnIndex(filePath[0]);
				String picturePath = c.getString(columnIndex);
				MyWallpaperService.imglist.add(picturePath);
				save(getApplicationContext());
				c.close();
			} else if (requestCode == 7777 && resultCode == RESULT_OK) {
				Uri musicUri = data.getData();
				if (musicUri != null) {
					music = musicUri.toString();
					save(getApplicationContext());
				} else {
					music = null;
					save(getApplicationContext());
				}
			}
		}

	}

	@Override
	protected void onResume() {
		// onActivityResult runs before onResume, so an image added from the picker appears in the
		// new adapter here.
		imggal.setAdapter(new ListimageAdapter());
		super.onResume();
	}

	/**
	 * Reads the static list on every call rather than keeping a copy, so the positions, items and
	 * ids all follow the current list.
	 */
	public class ListimageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return MyWallpaperService.imglist.size();
		}

		@Override
		public Object getItem(int position) {
			return MyWallpaperService.imglist.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater lf = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row is inflated on every call, and convertView is not reused.
			View v = lf.inflate(R.layout.customfav, null);
			ImageView imageview = (ImageView) v.findViewById(R.id.imgfav);
			String st = MyWallpaperService.imglist.get(position);
			Bitmap bit = BitmapFactory.decodeFile(st);
			// An image that no longer decodes gets an empty thumbnail.
			if (bit == null)
				return v;
			// Every thumbnail is stretched to 125 by 125 pixels, whatever the image's aspect
			// ratio.
			Bitmap bitsca = Bitmap.createScaledBitmap(bit, 125, 125, true);
			imageview.setImageBitmap(bitsca);
			return v;
		}

	}

}
