/*
 * Shows a full-screen, focusable popup for choosing a photo from the camera or the gallery, with a
 * shader view made visible while it is open and hidden again in onDismiss. Either choice starts an
 * activity for result with request code PHOTO and closes the popup, while a tap on the linear
 * background just closes it. The context must be an Activity, since both launches cast it.
 */
package com.ixberia.client.ui.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;

import com.ixberia.client.R;

@SuppressLint("InflateParams")
@SuppressWarnings("deprecation")
public class PopupWindowPhoto implements OnClickListener, OnDismissListener {
	public static final int CROP = 100;
	public static final int PHOTO = 101;

	private Context context;
	private View view_shader;

	private PopupWindow pop;
	private View view;

	public PopupWindowPhoto(Context context, View view_shader) {
		this.context = context;
		this.view_shader = view_shader;

		view = LayoutInflater.from(context).inflate(R.layout.pop_photo, null);
		pop = new PopupWindow(view, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, true);
		pop.setAnimationStyle(R.style.AnimationFade);
		pop.setOutsideTouchable(true);
		// Setting a background drawable lets outside touches and back presses close the popup on
		// platform versions that need one for this.
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setOnDismissListener(this);
		
		view.findViewById(R.id.btn_carmer).setOnClickListener(this);
		view.findViewById(R.id.btn_pics).setOnClickListener(this);
		view.findViewById(R.id.linear).setOnClickListener(this);
	}

	public void show() {
		view_shader.setVisibility(View.VISIBLE);
		pop.showAtLocation(view_shader, Gravity.BOTTOM, 0, 0);
	}

	@Override
	public void onDismiss() {
		view_shader.setVisibility(View.GONE);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.linear:
			if (pop.isShowing()) pop.dismiss();
			break;
		case R.id.btn_carmer:
			toCarmer();
			pop.dismiss();
			break;
		case R.id.btn_pics:
			toPic();
			pop.dismiss();
			break;
		default:
			break;
		}
	}
	
	private void toCarmer () {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		((Activity) context).startActivityForResult(intent, PHOTO);
	}

	private void toPic () {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setDataAndType(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				"image/*");
		// Only the gallery launch is guarded; if starting it fails, the error is printed and the
		// popup still closes.
		try {
			((Activity) context).startActivityForResult(intent, PHOTO);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
