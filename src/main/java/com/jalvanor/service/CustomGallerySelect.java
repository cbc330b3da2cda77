/*
 * Lists every image path from the device's MediaStore, newest first, in a grid where each tap
 * flips a selection flag on the matching item. The list pictures is filled once in onCreate and
 * shared by the adapter, the click listener and the OK button. After each tap the adapter redraws
 * from those flags. OK gathers the flagged paths in list order, or shows a notice when none is
 * flagged.
 */
package com.jalvanor.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Picks pictures from the device (MediaStore.Images, newest first). A tap toggles a picture; OK
 * returns the chosen paths as the ArrayList extra "all_path".
 */
public class CustomGallerySelect extends Activity {

	/**
	 * Position in this list is both the grid position and the item id, so the query's order is
	 * also the order of the returned paths.
	 */
	private final ArrayList<CustomGallery> pictures = new ArrayList<CustomGallery>();
	private BaseAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_gallery_select);

		// Only the DATA column is requested, so cursor.getString(0) is the file path. A null
		// cursor leaves the list empty.
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null,
				MediaStore.Images.Media.DATE_ADDED + " DESC");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				CustomGallery item = new CustomGallery();
				item.sdcardPath = cursor.getString(0);
				pictures.add(item);
			}
			cursor.close();
		}
		// An empty list still gets a grid, just with no cells, after the toast.
		if (pictures.isEmpty()) {
			Toast.makeText(this, getResources().getString(R.string.no_image), Toast.LENGTH_SHORT).show();
		}

		GridView grid = (GridView) findViewById(R.id.gallery_grid);
		adapter = new BaseAdapter() {
			public int getCount() {
				return pictures.size();
			}

			public Object getItem(int position) {
				return pictures.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				// Recycled cells are reused as they are, so every property below is set again for
				// each position, including the background that marks the selection.
				ImageView cell = convertView == null ? new ImageView(CustomGallerySelect.this) : (ImageView) convertView;
				cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 200));
				cell.setScaleType(ImageView.ScaleType.CENTER_CROP);
				cell.setPadding(8, 8, 8, 8);
				BitmapFactory.Options options = new BitmapFactory.Options();
				// A sample size of 4 decodes a quarter of each side, a sixteenth of the pixels.
				// For example, an 800x600 picture is read as 200x150, which fits the
				// 200-pixel-high cell.
				options.inSampleSize = 4;
				cell.setImageBitmap(BitmapFactory.decodeFile(pictures.get(position).sdcardPath, options));
				cell.setBackgroundColor(getResources().getColor(
						pictures.get(position).isSeleted ? R.color.olt_green : R.color.olt_tranparent));
				return cell;
			}
		};
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// notifyDataSetChanged redraws the visible cells, so the green or transparent
				// background follows the flipped flag.
				pictures.get(position).isSeleted = !pictures.get(position).isSeleted;
				adapter.notifyDataSetChanged();
			}
		});

		findViewById(R.id.gallery_ok_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ArrayList<String> paths = new ArrayList<String>();
				// Walking the whole list keeps the newest-first order in the returned paths, not
				// the order of tapping.
				for (CustomGallery item : pictures) {
					if (item.isSeleted) {
						paths.add(item.sdcardPath);
					}
				}
				if (paths.isEmpty()) {
					new AlertDialog.Builder(CustomGallerySelect.this).setTitle(getResources().getString(R.string.notifications))
							.setMessage(getResources().getString(R.string.no_select_image))
							.setPositiveButton(getResources().getString(R.string.ok), null).create().show();
				} else {
					setResult(RESULT_OK, new Intent().putStringArrayListExtra("all_path", paths));
					finish();
				}
			}
		});
	}
}
