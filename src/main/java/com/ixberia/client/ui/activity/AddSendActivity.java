/*
 * Screen for composing a new market listing or editing an existing one (an OrmMarket passed in the
 * intent) with photos, text fields, a location, a category and an optional voice note. Publishing
 * runs as a chain: uploadImg validates the form and uploads the photos, uploadRecordData then
 * uploads a fresh recording if there is one, and send finally creates the post with POST or
 * updates it with PUT. The recording buffer, audioRecord_key and the photo lists are shared by the
 * recorder callbacks, the playback helpers and that chain. initView must run before bindData and
 * refreshText, since both write into the views and adapters it creates.
 */
package com.ixberia.client.ui.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;
import com.ixberia.client.R;
import com.ixberia.client.adapter.AddSendCommunityAdapter;
import com.ixberia.client.adapter.PhotoSendAdapter;
import com.ixberia.client.base.App;
import com.ixberia.client.chat.LoginInfo;
import com.ixberia.client.model.CityData;
import com.ixberia.client.model.CommonItem;
import com.ixberia.client.model.DataWD;
import com.ixberia.client.model.DoListener;
import com.ixberia.client.ormlite.location.LocationeHelper;
import com.ixberia.client.ormlite.location.OrmArea;
import com.ixberia.client.ormlite.location.OrmChildren;
import com.ixberia.client.ormlite.location.OrmCity;
import com.ixberia.client.ormlite.location.OrmCommunity;
import com.ixberia.client.ormlite.market.OrmMarket;
import com.ixberia.client.player.MusicTrack;
import com.ixberia.client.player.PlayerEngineListener;
import com.ixberia.client.player.PlayerManager;
import com.ixberia.client.player.Playlist;
import com.ixberia.client.record.DoresoRecord;
import com.ixberia.client.record.DoresoRecordListener;
import com.ixberia.client.ui.view.HorizontalGridView;
import com.ixberia.client.utils.AddSendLocation;
import com.ixberia.client.utils.InfoCacheUtils;
import com.ixberia.client.utils.Logger;
import com.ixberia.client.utils.MRadarRestClient;
import com.ixberia.client.utils.Pcm2Amr;
import com.ixberia.client.utils.Utils;
import com.ixberia.client.utils.upload.UploadImgAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also receives recorder callbacks (DoresoRecordListener) and player callbacks
 * (PlayerEngineListener); it registers itself as the player listener in onCreate and unregisters
 * in onDestroy.
 */
public class AddSendActivity extends BaseActivity implements View.OnClickListener,PhotoSendAdapter.PhotoSendClickedListener,DoresoRecordListener,PlayerEngineListener{

	private Button btn_left,btn_right;
	
	private HorizontalGridView mHori_photo,mHori_location;
	
	private AddSendCommunityAdapter mAddSendCommunityAdapter;
	
	private PhotoSendAdapter mPhotoSendAdapter;
	/**
	 * Photos shown in the grid: local file paths for new picks, and URLs starting with "http" for
	 * photos already on the server when editing.
	 */
	private ArrayList<String> list_img;
	
	/**
	 * list_img_url holds the final image URLs sent by send(); list_img_url_old collects the "http"
	 * entries of list_img before each upload.
	 */
	private List<String> list_img_url,list_img_url_old;
	
	/**
	 * Communities of the selected children area, filled asynchronously by notifyCommunityAdapter
	 * and shown in mHori_location.
	 */
	private List<OrmCommunity> mOrmCommunities;
	
	//录音
	private DoresoRecord mDoresoRecord;
	/**
	 * Raw audio delivered by onRecording; its size drives getDuration and decides whether the
	 * record button plays or records.
	 */
	private ByteArrayOutputStream  mByteArrayOutputStream;
	private Button btn_record;
	/**
	 * Server key of the voice note. It is empty once a new recording starts or the recording is
	 * deleted, set to the returned primaryKey after an upload, and set to the listing's record URL
	 * when editing.
	 */
	private String audioRecord_key;
	
	/**
	 * True between onRecordStart and onRecordEnd, so a tap on the record button stops the
	 * recording instead of playing or starting one.
	 */
	private boolean record;
	/**
	 * Set when a recording ends; it names the cached AMR file, so each new recording gets its own
	 * cache path.
	 */
	private long record_end_time;
	
	//输入框
	private EditText		mEditText_title,mEditText_content,mEditText_money,mEditText_phone;
	
	//列表选择
	private TextView tv_location,tv_sort;
	/**
	 * Shared location selection (city, area, children, community), read by refreshText and
	 * uploadImg and written by bindData and the community grid.
	 */
	private AddSendLocation mAddSendLocation;
	/**
	 * Selected category; starts as DataWD.getCurrentData(1), and is replaced by bindData when
	 * editing and by the result from AddSortActivity.
	 */
	private CommonItem mCommonItem;
	
	private ImageView iv_del_record;
	
	private UploadImgAsyncTask mUploadTask;
	
	private ProgressBar			mProgressBar;
	private ProgressDialog mProgressDialog;
	
	/**
	 * Listing being edited, or null for a new post; null switches send() from PUT to POST.
	 */
	private OrmMarket mOrmMarket;
	
	/**
	 * Users without a UID are sent to login instead; otherwise an analytics event is logged and an
	 * empty form opens.
	 */
	public static void toActivity(Context pContext){
		if (TextUtils.isEmpty(LoginInfo.UID)) {
			LoginActivity.toActivity(pContext);
		}else {
			MobclickAgent.onEvent(pContext,"goods_publish");
			Intent mIntent = new Intent(pContext, AddSendActivity.class);
			pContext.startActivity(mIntent);
		}
	}
	/**
	 * Opens the form prefilled from pOrmMarket for editing, again only for a logged-in user.
	 */
	public static void toActivity(Context pContext, OrmMarket pOrmMarket) {
		if (TextUtils.isEmpty(LoginInfo.UID)) {
			LoginActivity.toActivity(pContext);
		} else {
			Intent mIntent = new Intent(pContext, AddSendActivity.class);
			mIntent.putExtra("ormmarket", pOrmMarket);
			pContext.startActivity(mIntent);
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addsend);
		mCommonItem = DataWD.getCurrentData(1);
		mAddSendLocation = AddSendLocation.getIntance(true);
		mOrmMarket = getIntent().getParcelableExtra("ormmarket");
		initView();
		PlayerManager.getInstance().setPlayEngineListener(AddSendActivity.this);
		bindData();
		refreshText();
	}
	@Override
	protected void initView() {
		super.initView();
		list_img = new ArrayList<String>();
		list_img_url = new ArrayList<String>();
		list_img_url_old = new ArrayList<String>();
		mOrmCommunities = new ArrayList<OrmCommunity>();
		
		mAddSendCommunityAdapter = new AddSendCommunityAdapter(AddSendActivity.this, mOrmCommunities);
		
		mByteArrayOutputStream = new ByteArrayOutputStream();
		
		btn_left = (Button)findViewById(R.id.topbar_left_btn);
		btn_left.setOnClickListener(mOnClickListener);
		btn_left.setBackgroundResource(R.drawable.sel_send_back);
		
		mProgressBar = (ProgressBar)findViewById(R.id.progressbar);
		
		
		btn_right = (Button)findViewById(R.id.topbar_right_btn);
		btn_right.setText(R.string.addsend_title);
		btn_right.setOnClickListener(this);
		btn_right.setVisibility(View.VISIBLE);
		
		//录音
		btn_record = (Button)findViewById(R.id.btn_record);
		btn_record.setOnClickListener(this);
		
		iv_del_record = (ImageView)findViewById(R.id.iv_del_record);
		iv_del_record.setOnClickListener(this);
		
		//商区选择
		mHori_location = (HorizontalGridView)findViewById(R.id.hori_location);
		mHori_location.setHorizontalSpacing(getResources().getDimensionPixelSize(R.dimen.addsend_community_hori_space));
		mHori_location.setColumnWidth(getResources().getDimensionPixelSize(R.dimen.addsend_community_width));
		
		mProgressDialog = new ProgressDialog(AddSendActivity.this);
		mProgressDialog.setMessage(getResources().getString(R.string.common_load_more));
		
		mHori_location.setAdapter(mAddSendCommunityAdapter);
		mHori_location.refreshGridView();
		// Tapping a community stores it in the shared selection and highlights that position.
		mHori_location.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mAddSendLocation.setOrmCommunity(mOrmCommunities.get(position));
				mAddSendCommunityAdapter.setCurrentStatus(position);
				mHori_location.refreshGridView();
			}
		});
		//photo
		mHori_photo = (HorizontalGridView)findViewById(R.id.hori_photo);
		
		mEditText_title = (EditText)findViewById(R.id.edit_name);
		mEditText_content = (EditText)findViewById(R.id.edit_content);
		mEditText_money = (EditText)findViewById(R.id.edit_money);
		mEditText_phone = (EditText)findViewById(R.id.edit_phone);
		
		findViewById(R.id.linear_sort).setOnClickListener(this);
		findViewById(R.id.linear_location).setOnClickListener(this);
		
		tv_location = (TextView)findViewById(R.id.tv_location);
		tv_sort = (TextView)findViewById(R.id.tv_sort);
		
		// The adapter keeps the list_img reference, so later changes to list_img only need a
		// notify and a grid refresh.
		mPhotoSendAdapter = new PhotoSendAdapter(AddSendActivity.this, list_img);
		mHori_photo.setAdapter(mPhotoSendAdapter);
		mPhotoSendAdapter.setListener(AddSendActivity.this);
	}
	/**
	 * Builds the location label by joining city, area and children names in that order, skipping
	 * any that are null, then reloads the communities and shows the category name.
	 */
	private void refreshText(){
		String pStr_location = "";
		if (mAddSendLocation.getOrmCity() != null) {
			pStr_location += mAddSendLocation.getOrmCity().getName();
		}
		if (mAddSendLocation.getOrmArea() != null) {
			pStr_location += mAddSendLocation.getOrmArea().getName();
		}
		if (mAddSendLocation.getOrmChildren() != null) {
			pStr_location += mAddSendLocation.getOrmChildren().getName();
		}
		tv_location.setText(pStr_location);
		notifyCommunityAdapter();
		if (mCommonItem != null) {
			tv_sort.setText(mCommonItem.getNickName());
		}
		int pInt_duration = 0;
		// For a new post mOrmMarket is null; the exception is caught and the duration stays 0,
		// which makes the check below fail before mOrmMarket is dereferenced again.
		try {
			pInt_duration = Integer.parseInt(mOrmMarket.getDuration());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Only while the original recording is still attached (not deleted or replaced).
		if (pInt_duration > 0 && !TextUtils.isEmpty(mOrmMarket.getRecordUrl())
				&& mOrmMarket.getRecordUrl().equals(audioRecord_key)) {
			btn_record.setBackgroundResource(R.drawable.addsend_record_end);
			btn_record.setText(Utils.secondsToString(getDuration()));
			iv_del_record.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * 刷新选择适配器
	 */
	private void notifyCommunityAdapter(){
		// Runs only once a children area is chosen; the old list and selection are cleared first
		// so stale communities never stay visible while loading.
		if (mAddSendLocation.getOrmChildren() != null) {
			mOrmCommunities.clear();
			mAddSendCommunityAdapter.setCurrentStatus(-1);
			mHori_location.refreshGridView();
			mProgressBar.setVisibility(View.VISIBLE);
			CityData.getCommunityFromChildren(mAddSendLocation.getOrmChildren(), new DoListener() {
				
				@Override
				public void onSuccess() {
				}
				
				@Override
				public void onFailed() {
				}
				
				@Override
				public void onEnd(boolean hasData) {
					mProgressBar.setVisibility(View.GONE);
					if (hasData) {
						try {
							mOrmCommunities.addAll(LocationeHelper.getHelper().getOrmCommunityDao().queryBuilder().where().eq("pid_name", mAddSendLocation.getOrmChildren().getPid_name()).query());
							if (mAddSendLocation.getOrmCommunity() != null) {
								for (int i = 0; i < mOrmCommunities.size(); i++) {
									if (mAddSendLocation.getOrmCommunity().getId() == mOrmCommunities.get(i).getId()) {
										mAddSendCommunityAdapter.setCurrentStatus(i);
										break;
									}
								}
							}
							mHori_location.refreshGridView();
							mAddSendCommunityAdapter.notifyDataSetChanged();
						} catch (SQLException e) {
							e.printStackTrace();
						}
					}
				}
			});
		}
	}
	/**
	 * Any recorder still alive is cancelled before a new one is made, and the buffer and key are
	 * cleared so the new take replaces the old one.
	 */
	private void startRecord(){
		MobclickAgent.onEvent(AddSendActivity.this, "add_record");
		mByteArrayOutputStream.reset();
		audioRecord_key = "";
		if (mDoresoRecord != null) {
			mDoresoRecord.reqCancel();
			mDoresoRecord = null;
		}
		mDoresoRecord = new DoresoRecord(AddSendActivity.this);
		mDoresoRecord.setDuration(1024 * 30);
		mDoresoRecord.start();
	}
	/**
	 * Only asks the recorder to stop; record flips to false later in onRecordEnd.
	 */
	private void stopRecord(){
		if (mDoresoRecord != null) {
			mDoresoRecord.reqStop();
		}
	}
	
	/**
	 * 获取音频时长
	 */
	private long getDuration(){
		
		if (mOrmMarket != null && audioRecord_key.equals(mOrmMarket.getRecordUrl())) {
			
			try {
				int pInt_duration = Integer.parseInt(mOrmMarket.getDuration());
				return pInt_duration * 1000;
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			
		}
		return mByteArrayOutputStream.size() / 16384 * 1000;
	}
	/**
	 * Converts the buffer to AMR only when the cache file for this recording is missing, so
	 * repeated plays and the later upload reuse one file.
	 */
	private void playAmr(){
		String path = Pcm2Amr.getHumPath("" + record_end_time);
		
		File pFile_cache = new File(path);
		if (!pFile_cache.exists()) {
			byte[] humByte = Pcm2Amr.pcm2amr(mByteArrayOutputStream.toByteArray());
			Utils.saveFile(path, humByte);
		}
		
		MusicTrack mMusicTrack = new MusicTrack();
		mMusicTrack.setMusicPath(path);
		Playlist playlist = PlayerManager.getInstance().getPlaylist();
		// The shared playlist is emptied so play() starts this track alone.
		playlist.clear();
		playlist.addTrack(mMusicTrack);
		try {  
			App.getInstance().getIPlayerService().play();  
		} catch (Exception e) {  
			e.printStackTrace();  
		}
	}
	
	//upload
	private void uploadImg(){
		
		if (list_img.size()==0) {
			Utils.toast(R.string.addsend_hint_img);
		}else{
			String product_name = mEditText_title.getText().toString();
			String price = mEditText_money.getText().toString();
			String content = mEditText_content.getText().toString();
			String phone = mEditText_phone.getText().toString();
			mProgressDialog.dismiss();
			if (TextUtils.isEmpty(product_name)) {
				Utils.toast(R.string.addsend_hint_name);
				return;
			}
			if (TextUtils.isEmpty(price)) {
				Utils.toast(R.string.addsend_hint_money);
				return;
			}
			if (TextUtils.isEmpty(content)) {
				Utils.toast(R.string.addsend_hint_content);
				return;
			}
			// The community is not required here; city, area and children all are.
			if (mAddSendLocation.getOrmCity() == null || mAddSendLocation.getOrmArea() == null || mAddSendLocation.getOrmChildren() == null) {
				Utils.toast(R.string.addsend_hint_location);
				return;
			}
			if (TextUtils.isEmpty(phone)) {
				Utils.toast(R.string.addsend_hint_phone);
				return;
			}
			if (mCommonItem == null) {
				Utils.toast(R.string.addsend_hint_sort);
				return;
			}
			// Server URLs already in the list are kept aside, so after the upload they are placed
			// ahead of the newly returned URLs.
			list_img_url_old.clear();
			for (int i = 0; i < list_img.size(); i++) {
				String path = list_img.get(i);
				Logger.e(TAG, list_img.size() + "path11111111:" + path);
				if (path.startsWith("http")) {
					list_img_url_old.add(path);
				}
			}
			if(list_img.size()==0){
				list_img_url.clear();
				list_img_url.addAll(list_img_url_old);
				uploadRecordData();
			}else{
				mProgressDialog.show();
				mUploadTask = new UploadImgAsyncTask(new TextHttpResponseHandler() {
					
					@Override
					public void onSuccess(int pInt_code, Header[] pHeader, String pStr_response) {
						Logger.e(TAG, "onSuccess:" + pStr_response);
						try {
							// The response is expected to be a JSON array of URLs; a parse failure
							// is reported like an upload failure and the chain stops.
							JSONArray pJsonArray = new JSONArray(pStr_response);
							list_img_url.clear();
							list_img_url.addAll(list_img_url_old);
							for (int i = 0; i < pJsonArray.length(); i++) {
								list_img_url.add(pJsonArray.optString(i));
							}
							uploadRecordData();
						} catch (JSONException e) {
							e.printStackTrace();
							Utils.toast(R.string.logininfo_upload_img_failed);
							mProgressDialog.dismiss();
						}
					}
					
					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
						Logger.e(TAG, "onFailure22222222:" + responseString);
						Utils.toast(R.string.logininfo_upload_img_failed);
						mProgressDialog.dismiss();
					}
				});
				mUploadTask.execute(list_img);
			}
		}
	}
	/**
	 * Uploads audio only for a recording made on this screen that has no key yet; an edited
	 * listing with its original voice note, or no recording at all, goes straight to send().
	 */
	private void uploadRecordData(){
		if (mByteArrayOutputStream.size() != 0 && TextUtils.isEmpty(audioRecord_key)) {
			if(!mProgressDialog.isShowing())mProgressDialog.show();
			String path = Pcm2Amr.getHumPath("" + record_end_time);
			
			File pFile_cache = new File(path);
			if (!pFile_cache.exists()) {
				byte[] humByte = Pcm2Amr.pcm2amr(mByteArrayOutputStream.toByteArray());
				Utils.saveFile(path, humByte);
			}
			RequestParams pRequestParams = new RequestParams();
			try {
				// If the file cannot be opened the error is only logged and the post is still
				// sent.
				pRequestParams.put("audio", pFile_cache);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			MRadarRestClient.post("https://api.market.example/audios/upload", pRequestParams, new JsonHttpResponseHandler(){
				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					super.onFailure(statusCode, headers, responseString, throwable);
					Logger.e(TAG, "onfail:" + responseString);
					Utils.toast(R.string.logininfo_upload_record_failed);
					mProgressDialog.dismiss();
				}
				
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject pJsonObject) {
					super.onSuccess(statusCode, headers, pJsonObject);
					Logger.e(TAG, "onSuccess:" + pJsonObject.toString());
					int pInt_status = pJsonObject.optInt("status", 0);
					// Only status 200 in the body counts as success; its primaryKey becomes the
					// audio path that send() posts.
					if (pInt_status == 200) {
						audioRecord_key = pJsonObject.optString("primaryKey");
						send();
					}else{
						Utils.toast(getResources().getString(R.string.logininfo_upload_record_failed) + pInt_status);
						mProgressDialog.dismiss();
					}
				}
			});
		}else {
			send();
		}
	
	}
	
	/**
	 * Copies the edited listing into the form, the shared location, the category and the photo
	 * list; it does nothing for a new post.
	 */
	private void bindData(){
		if (mOrmMarket != null) {
			mEditText_title.setText(mOrmMarket.getTitle());
			mEditText_content.setText(mOrmMarket.getContent());
			mEditText_money.setText(mOrmMarket.getMoney());
			mEditText_phone.setText(mOrmMarket.getPhone());
			
			OrmCity pOrmCity = OrmCity.getOrmCity(mOrmMarket.getCity_info());
			OrmArea pOrmArea = OrmArea.getOrmArea(mOrmMarket.getArea_info());
			OrmChildren pOrmChildren = OrmChildren.getOrmChildren(mOrmMarket.getChildren_info());
			OrmCommunity pOrmCommunity = OrmCommunity.getOrmCommunity(mOrmMarket.getCommontify_info());
			
			mAddSendLocation.setOrmCity(pOrmCity);
			mAddSendLocation.setOrmArea(pOrmArea);
			mAddSendLocation.setOrmChildren(pOrmChildren);
			mAddSendLocation.setOrmCommunity(pOrmCommunity);
			
			mCommonItem = new CommonItem();
			mCommonItem.setId(mOrmMarket.getCategory_cid());
			mCommonItem.setNickName(mOrmMarket.getCategory_name());
			
			// Marks the original recording as attached; refreshText, getDuration and the record
			// button compare against this value.
			audioRecord_key = mOrmMarket.getRecordUrl();
			
			list_img.addAll(OrmMarket.getImageUrl(mOrmMarket.getList_imgs()));
			mPhotoSendAdapter.notifyDataSetChanged();
			mHori_photo.refreshGridView();
		}
	}
	/**
	 * Last step of the chain. It builds the form parameters and finishes the screen on success; on
	 * failure the form stays so the user can retry.
	 */
	private void send(){
		String product_name = mEditText_title.getText().toString();
		String price = mEditText_money.getText().toString();
		String area_info = mAddSendLocation.getRegistRarea();
		String content = mEditText_content.getText().toString();
		String phone = mEditText_phone.getText().toString();
		mProgressDialog.dismiss();
		if(!mProgressDialog.isShowing()) mProgressDialog.show();
		
		RequestParams pRequestParams = new RequestParams();
		pRequestParams.put("area_info", area_info);
		pRequestParams.put("exchange_type", "1");
		pRequestParams.put("category_1_cid", mCommonItem.getId()+"");
		pRequestParams.put("product_name", product_name);
		pRequestParams.put("introduction", content);
		pRequestParams.put("price", price);
		pRequestParams.put("content_type", "1");
		pRequestParams.put("text_summary", content);
		// An empty key sends an empty path, which is the case after the recording was deleted.
		pRequestParams.put("audio_summary_path", TextUtils.isEmpty(audioRecord_key)?"":audioRecord_key);
		pRequestParams.put("audio_summary_duration", (getDuration() / 1000) + "");
		pRequestParams.put("phone_num", phone);
		pRequestParams.put("lat", LoginInfo.LAT);
		pRequestParams.put("lng", LoginInfo.LNG);
		// Always sends six image slots; with two URLs, img_1_path and img_2_path are filled and
		// img_3_path to img_6_path are empty strings.
		for (int i = 0; i < 6; i++) {
			if (i > list_img_url.size() - 1) {
				pRequestParams.put("img_" + (i + 1) + "_path", "");
			} else{
				pRequestParams.put("img_" + (i + 1) + "_path", list_img_url.get(i));
			}
		}
		if (mOrmMarket == null) {
			MRadarRestClient.post("https://api.market.example/postss", pRequestParams, new TextHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, String responseString) {
					Logger.e(TAG, "on success:" + responseString);
					mProgressDialog.dismiss();
					Utils.toast(R.string.dosuccess);
					finish();
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					Logger.e(TAG, "on fail:" + responseString);
					mProgressDialog.dismiss();
					Utils.toast(R.string.dofail);
				}
			});
		}else {
			// Editing updates the existing post by its id and records the edit time.
			MRadarRestClient.put("https://api.market.example/postss/" + mOrmMarket.getPostId(), pRequestParams, new TextHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, String responseString) {
					Logger.e(TAG, "on success:" + responseString);
					InfoCacheUtils.saveEditTime(mContext);
					mProgressDialog.dismiss();
					Utils.toast(R.string.dosuccess);
					finish();
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					Logger.e(TAG, "on fail:" + responseString);
					mProgressDialog.dismiss();
					Utils.toast(R.string.dofail);
				}
			});
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Logger.e(TAG, "onNewIntent");
		ArrayList<String> paths = intent.getStringArrayListExtra("paths");
		if (paths != null) {
			list_img.clear();
			list_img.addAll(paths);
			mPhotoSendAdapter.notifyDataSetChanged();
			mHori_photo.refreshGridView();
		}
	}
	
	
	/**
	 * Plays the original recording, using a cache file named after its record URL and downloading
	 * it once by key when the file is missing.
	 */
	private void playRecord(){
		String path = Pcm2Amr.getHumPath("" + mOrmMarket.getRecordUrl());

		File pFile_cache = new File(path);
		if (pFile_cache.exists()) {
			MusicTrack mMusicTrack = new MusicTrack();
			mMusicTrack.setMusicPath(path);
			Playlist playlist = PlayerManager.getInstance().getPlaylist();
			playlist.clear();
			playlist.addTrack(mMusicTrack);
			try {
				App.getInstance().getIPlayerService().play();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// Only reached when audioRecord_key equals the listing's record URL, so the downloaded
			// file is saved under that same cache name.
			MRadarRestClient.get("https://api.market.example/audios/download/" + audioRecord_key, null, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					String path = Pcm2Amr.getHumPath("" + mOrmMarket.getRecordUrl());

					File pFile_cache = new File(path);
					if (!pFile_cache.exists()) {
						Utils.saveFile(path, responseBody);
					}
					MusicTrack mMusicTrack = new MusicTrack();
					mMusicTrack.setMusicPath(path);
					Playlist playlist = PlayerManager.getInstance().getPlaylist();
					playlist.clear();
					playlist.addTrack(mMusicTrack);
					try {
						App.getInstance().getIPlayerService().play();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					Utils.toast(R.string.dofail);
				}
			});
		}
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.topbar_right_btn:
			uploadImg();
			break;
		case R.id.linear_sort:
			AddSortActivity.toActivity(AddSendActivity.this, mCommonItem != null ? mCommonItem.getId() : -1);
			break;
		case R.id.linear_location:
			AddLocationActivity.toActivity(AddSendActivity.this);
			break;
		// One button with four roles, checked in this order: stop while recording, play a local
		// take, play the original server recording, or start recording; to record again the user
		// must delete first.
		case R.id.btn_record:
			if(record){
				stopRecord();
			}else {
				if (mByteArrayOutputStream.size() > 0) {
					playAmr();
				}else if (mOrmMarket != null && !TextUtils.isEmpty(audioRecord_key) && audioRecord_key.equals(mOrmMarket.getRecordUrl())) {
					playRecord();
				}else{
					startRecord();
				}
			}
			break;
		// Clears both the local take and the server key, so getDuration returns 0 and send() posts
		// no audio.
		case R.id.iv_del_record:
			btn_record.setBackgroundResource(R.drawable.addsend_record_nor);
			btn_record.setText("");
			mByteArrayOutputStream.reset();
			audioRecord_key = "";
			iv_del_record.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
		case AddSortActivity.REQUEST_CODE://SortAdd
			// Missing extras give id -1 and a null name.
			int currentId = data.getIntExtra("selIndex", -1);
			String name = data.getStringExtra("selName");
			
			mCommonItem = new CommonItem();
			mCommonItem.setId(currentId);
			mCommonItem.setNickName(name);
			
			tv_sort.setText(mCommonItem.getNickName());
			
			Logger.e(TAG, "currentId:" + currentId + "////name:" + name);
			break;
		case AddLocationActivity.REQUEST_CODE://add Location
			// The location screen's choice is read back through mAddSendLocation.
			refreshText();
			break;
		default:
			break;
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		try {  
			App.getInstance().getIPlayerService().stop();  
		}  
		catch (Exception e) {  
			e.printStackTrace();  
		}  
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A recording still running is cancelled, and the player drops this screen.
		if (mDoresoRecord != null) {
			mDoresoRecord.reqCancel();
		}
		PlayerManager.getInstance().setPlayEngineListener(null);
	}
	
	@Override
	public void onPhotoClicked(int position) {
		JSONArray pJsonArray = new JSONArray();
		for (String path : list_img) {
			pJsonArray.put(path);
		}
		ImageInfoActivity.toActivity(AddSendActivity.this, pJsonArray.toString(), position);
	}
	@Override
	public void onAddClicked() {
		Intent pIntent = new Intent(AddSendActivity.this, PhotoWallActivity.class);
		// The current list is handed over, so a selection that comes back can replace it as a
		// whole.
		pIntent.putStringArrayListExtra("paths", list_img);
		startActivity(pIntent);
	}
	@Override
	public void onDelClicked(int position) {
		// Only the grid list changes; list_img_url is rebuilt from list_img on the next publish.
		list_img.remove(position);
		mPhotoSendAdapter.notifyDataSetChanged();
		mHori_photo.refreshGridView();
	}
	@Override
	public void onRecordStart() {
		record = true;
		btn_record.setBackgroundResource(R.drawable.addsend_record_pre);
	}
	@Override
	public void onRecording(byte[] audioData) {
		try {
			mByteArrayOutputStream.write(audioData);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onRecordError(int pInt_errorcode, String pStr_msg) {
		btn_record.setBackgroundResource(R.drawable.addsend_record_nor);
		mByteArrayOutputStream.reset();
		audioRecord_key = "";
		Utils.toast(getResources().getString(R.string.dofail) + "\n" + pStr_msg);
	}
	@Override
	public void onRecordEnd() {
		record = false;
		if (mByteArrayOutputStream.size() > 0) {
			record_end_time = System.currentTimeMillis();
			btn_record.setBackgroundResource(R.drawable.addsend_record_end);
			btn_record.setText(Utils.secondsToString(getDuration()));
			iv_del_record.setVisibility(View.VISIBLE);
		}
	}
	@Override
	public void onTrackPreparing(MusicTrack musicTrack) {
		
	}
	@Override
	public void onTrackStart(MusicTrack musicTrack) {
		
	}
	@Override
	public void onTrackCached(MusicTrack musicTrack) {
		
	}
	@Override
	public void onTrackPrepared(MusicTrack musicTrack) {
		
	}
	@Override
	public void onTrackPause(MusicTrack musicTrack) {
		
	}
	@Override
	public void onTrackStop(MusicTrack musicTrack) {
		
	}
	@Override
	public void onTrackResume(MusicTrack musicTrack) {
		
	}
	@Override
	public void onTrackBuffering(int percent) {
		
	}
	@Override
	public void onTrackProgress(long miliSeconds) {
		
	}
	@Override
	public boolean onTrackError(int errorCode, MusicTrack musicTrack) {
		Utils.toast(getResources().getString(R.string.dofail) + errorCode);
		return false;
	}
}
