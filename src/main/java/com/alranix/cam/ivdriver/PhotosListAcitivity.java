/*
 * Lists the camera's recordings or snapshots from the shared UFOSDK in a grid, with the "type"
 * extra choosing which (snapshots by default). Tapping an item opens it in an external viewer,
 * with the MIME type taken from the file extension. A delete request from the adapter asks for
 * confirmation, then removes the file and its paired snapshot. After the viewer returns RESULT_OK
 * the list is reloaded. mPhotos is the same list object handed to the adapter and is changed in
 * place.
 */
package com.alranix.cam.ivdriver;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import alranix.ufo.sdk.UFOSDK;

import com.android.common.view.DoubleButtonDialog;
import com.alranix.cars.iveco_cam.R;
import com.alranix.ufo.adapter.PhotosListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PhotosListAcitivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener , PhotosListAdapter.PhotosDeleteCallback{
	PhotosListAdapter mAdapter;

	DoubleButtonDialog mDeleteDialog;

	/**
	 * Recording and snapshot files are paired by swapping this for .png.
	 */
	public static final String SUFFIX_MP4 = ".mp4";
	public static final String SUFFIX_PNG = ".png";
	public static final int TYPE_PHOTO = 0;
	public static final int TYPE_VIDEO = 1;
	public static final String TYPE = "type";

	GridView mGridView = null;
	List<File> mPhotos = new ArrayList<File>();

	int mScreenW;
	int mScreenH;

	int mType;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_localfiles_layout);

		DisplayMetrics d = getResources().getDisplayMetrics();
		mScreenW = d.widthPixels;
		mScreenH = d.heightPixels;

		mType = getIntent().getIntExtra(TYPE, TYPE_PHOTO);

		initPhotos();
		initViews();
	}

	/**
	 * Clears and refills the same list object the adapter holds; a null list from the SDK leaves
	 * it empty.
	 */
	private void initPhotos() {
		mPhotos.clear();
		List<File> files;
		if (mType == TYPE_VIDEO) {
			files = UFOSDK.shareInstance().getRecordFiles();
		} else {
			files = UFOSDK.shareInstance().getPictureFiles();
		}
		if (files != null) {
			mPhotos.addAll(files);
		}
	}

	private void reSortList(List<File> datas) {
		Collections.sort(datas, new Comparator<File>() {
			@Override
			public int compare(File p1, File p2) {
				return p1.lastModified() > p2.lastModified() ? 1 : -1;
			}
		});
	}

	private void initViews() {
		findViewById(R.id.iv_back).setOnClickListener(this);
		mGridView = (GridView) findViewById(R.id.gv_photos);
		// Row spacing scales with screen height, 50 px at 640 high, so a 1280-pixel-high screen
		// gets 100.
		mGridView.setVerticalSpacing(50 * mScreenH / 640);
		mGridView.setOnItemClickListener(this);
		mAdapter = new PhotosListAdapter(this, mPhotos, this);
		mGridView.setAdapter(mAdapter);
	}

	private void updateViews() {
		initPhotos();
		mAdapter.setData(mPhotos);
	}


	/**
	 * Sets RESULT_OK and finishes before the default back handling runs.
	 */
	@Override
	public void onBackPressed() {
		exitActivity();
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			exitActivity();
			break;
		default:
			break;
		}
	}

	private void exitActivity() {
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * The first button only dismisses; the second dismisses and then deletes the file.
	 */
	@Override
	public void onFileDelete(final File f) {
		String tips = "Are you sure to delete video";
		mDeleteDialog = DoubleButtonDialog.showDoubleTextDialog(this, tips, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDeleteDialog.dismiss();
			}
		}, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDeleteDialog.dismiss();
				doDeleteFile(f);
			}
		});
	}

	/**
	 * Removes the entry from the shared list and from disk, then tells the adapter to redraw.
	 */
	private void doDeleteFile(final File f) {
		mPhotos.remove(f);
		doDelete(f);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * A .mp4 path also loses its sibling .png snapshot, found by replacing the suffix in the path.
	 */
	private void doDelete(File f) {
		f.delete();
		String absolutePath = f.getAbsolutePath();
		if (absolutePath.contains(SUFFIX_MP4)) {
			absolutePath = absolutePath
					.replace(SUFFIX_MP4, SUFFIX_PNG);
			new File(absolutePath).delete();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		String path = mPhotos.get(position).getAbsolutePath();

		Intent i = new Intent(Intent.ACTION_VIEW);
		// Any path containing ".mp4" opens as video; everything else opens as an image.
		if(path.contains(SUFFIX_MP4)) {
			i.setDataAndType(Uri.fromFile(new File(path)), "video/*");
		} else {
			i.setDataAndType(Uri.fromFile(new File(path)), "image/*");
		}
		startActivityForResult(i, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads from the SDK only when the viewer returns RESULT_OK.
		if (resultCode == RESULT_OK) {
			updateViews();
		}
	}
}
