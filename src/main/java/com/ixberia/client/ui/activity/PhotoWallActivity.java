/*
 * Lets the user pick photos for a post from the device's image store, or take a new one, and then
 * returns the whole choice to AddSendActivity. initView copies the handed-in paths into mSelList,
 * queries the images and builds the adapter. The adapter reports the ticked count through
 * onSizeChanged and asks onMax whether another pick is allowed. Done and a camera result both go
 * through getSelected and back, so the returned list always starts with whatever mSelList holds,
 * followed by the ticked photos in wall order.
 */
package com.ixberia.client.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.ixberia.client.R;
import com.ixberia.client.adapter.PhotoWallAdapter;
import com.ixberia.client.utils.ImgUtils;
import com.ixberia.client.utils.Utils;

import java.util.ArrayList;

/**
 * The device's photos with a camera tile first; at most six photos in all, handed back to
 * AddSendActivity as "paths" through onNewIntent. Photos chosen before come in as "paths" too.
 */
public class PhotoWallActivity extends BaseActivity implements PhotoWallAdapter.SizeChangeLisener, View.OnClickListener {
    /**
     * Limits mSelList plus ticked photos together; with 2 paths in mSelList and 4 photos ticked,
     * onMax sees 6 >= 6 and reports the limit as reached.
     */
    public static final int MAX = 6;

    private GridView mGridView;
    private TextView tv_title;
    private PhotoWallAdapter mPhotoWallAdapter;
    private ArrayList<String> mImagePathList;
    /**
     * The chosen paths handed in; the adapter keeps here only those not on the wall (for example
     * photos already uploaded).
     */
    private ArrayList<String> mSelList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photowall);
        initView();
    }

    @Override
    protected void initView() {
        super.initView();
        ArrayList<String> paths = getIntent().getStringArrayListExtra("paths");
        // A fresh list is built, so the adapter's removals never touch the Intent's list. A
        // missing extra gives an empty list rather than null, which getSelected and onMax rely on.
        mSelList = paths == null ? new ArrayList<String>() : new ArrayList<String>(paths);
        findViewById(R.id.topbar_left_btn).setOnClickListener(mOnClickListener);
        Button btn_right = (Button) findViewById(R.id.topbar_right_btn);
        btn_right.setText(R.string.photowall_done);
        btn_right.setVisibility(View.VISIBLE);
        btn_right.setOnClickListener(this);
        tv_title = (TextView) findViewById(R.id.topbar_title_tv);
        mImagePathList = getImagePaths();
        mGridView = (GridView) findViewById(R.id.photo_wall_grid);
        // The activity passes itself as the SizeChangeLisener, so title updates and limit checks
        // arrive through onSizeChanged and onMax.
        mPhotoWallAdapter = new PhotoWallAdapter(this, mImagePathList, mSelList, this);
        mGridView.setAdapter(mPhotoWallAdapter);
    }

    /**
     * Paths of the device's photos, newest first.
     */
    private ArrayList<String> getImagePaths() {
        ArrayList<String> list = new ArrayList<String>();
        // Only the DATA column is requested, so column 0 is the file path; a null cursor leaves
        // the wall empty.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                list.add(cursor.getString(0));
            }
            cursor.close();
        }
        return list;
    }

    /**
     * The chosen paths: those handed in that are not on the wall, then the ticked photos.
     */
    private ArrayList<String> getSelected() {
        ArrayList<String> paths = new ArrayList<String>(mSelList);
        for (int i = 0; i < mImagePathList.size(); i++) {
            // Map keys are one ahead of the list because adapter position 0 is the camera tile;
            // the third photo (i = 2) is read from key 3.
            if (mPhotoWallAdapter.getSelectionMap().get(i + 1)) {
                paths.add(mImagePathList.get(i));
            }
        }
        return paths;
    }

    private void back(ArrayList<String> paths) {
        Intent intent = new Intent(this, AddSendActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings back the existing AddSendActivity and hands the paths
        // to its onNewIntent instead of stacking a new copy; finish then drops this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putStringArrayListExtra("paths", paths);
        startActivity(intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        back(getSelected());
    }

    @Override
    public void onSizeChanged(int currentSize) {
        // currentSize is the adapter's ticked count, formatted into the title string.
        tv_title.setText(getString(R.string.photowall_title, currentSize));
    }

    @Override
    public boolean onMax(int currentSize) {
        return mSelList.size() + currentSize >= MAX;
    }

    @Override
    public void onCarmerClicked() {
        // Checked before the camera opens because a new shot goes straight into the result without
        // passing through the adapter's limit.
        if (onMax(mPhotoWallAdapter.getCurrentSize())) {
            Utils.toast(R.string.photo_sel_max);
        } else {
            Utils.toCarmer(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Anything but a successful REQUEST_IMAGE result that carries data is ignored, and the
        // wall stays open.
        if (requestCode != Utils.REQUEST_IMAGE || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        // The camera hands back either the photo's uri or a small bitmap under "data".
        String path = Utils.getImgPathFromUri(data.getData(), this);
        if (path == null && data.getExtras() != null && data.getExtras().get("data") instanceof Bitmap) {
            // The thumbnail is written to a cache file so that the result stays a list of paths
            // like the other entries.
            path = ImgUtils.savaBmp((Bitmap) data.getExtras().get("data"));
        }
        // If neither source gives a path, the wall stays open with its selection unchanged.
        if (path != null) {
            // The shot is appended after the current choice, and the screen closes at once.
            ArrayList<String> paths = getSelected();
            paths.add(path);
            back(paths);
        }
    }
}
