/*
 * Searches communities by typed text within the user's current city and lets the user pick one.
 * Each entry in the JSON array response becomes one city, area, sub-area and community, added at
 * the same index of four parallel lists. The adapter shows three of these lists, and onItemSel
 * reads all four by position to save the choice through UserUtils. It then returns result 1004 to
 * the caller that started the screen with toActivity. A search runs from the keyboard search
 * action or Enter, from the search button, or from a tap on the empty view.
 */
package com.ixberia.client.ui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;
import com.ixberia.client.R;
import com.ixberia.client.adapter.SearchAdapter;
import com.ixberia.client.ormlite.location.OrmArea;
import com.ixberia.client.ormlite.location.OrmChildren;
import com.ixberia.client.ormlite.location.OrmCity;
import com.ixberia.client.ormlite.location.OrmCommunity;
import com.ixberia.client.utils.MRadarRestClient;
import com.ixberia.client.utils.UserUtils;
import com.ixberia.client.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 搜索小区
 */
public class SearchActivity extends BaseActivity implements SearchAdapter.OnItemSelListener, View.OnClickListener {

	private EditText mEditText;
	private ListView mListView;
	private View empty_view;
	private ProgressDialog mProgressDialog;
	/**
	 * These four lists stay the same length, so index i in each one describes the same search
	 * result.
	 */
	private List<OrmCommunity> mOrmCommunities;
	private List<OrmCity> mOrmCities;
	private List<OrmArea> mOrmAreas;
	private List<OrmChildren> mOrmChildrens;
	/**
	 * The adapter receives these list objects once, in initView. search refills them in place and
	 * then calls notifyDataSetChanged.
	 */
	private SearchAdapter mSearchAdapter;

	/**
	 * Records an analytics event, then starts the screen for a result with request code 1004.
	 */
	public static void toActivity(Activity activity) {
		MobclickAgent.onEvent(activity, "search_community");
		Intent intent = new Intent(activity, SearchActivity.class);
		activity.startActivityForResult(intent, 1004);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		initView();
	}

	@Override
	protected void initView() {
		super.initView();
		mOrmCommunities = new ArrayList<OrmCommunity>();
		mOrmCities = new ArrayList<OrmCity>();
		mOrmAreas = new ArrayList<OrmArea>();
		mOrmChildrens = new ArrayList<OrmChildren>();
		mSearchAdapter = new SearchAdapter(this, mOrmAreas, mOrmChildrens, mOrmCommunities);
		mSearchAdapter.setListener(this);
		mEditText = (EditText) findViewById(R.id.edit);
		empty_view = findViewById(R.id.empty_view);
		empty_view.setVisibility(View.GONE);
		empty_view.setOnClickListener(this);
		mEditText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				boolean handled = false;
				// The search action comes from the soft keyboard, and Enter comes from a key
				// event. keyEvent can be null for IME actions, hence the null check. Returning
				// true consumes the event.
				if (actionId == EditorInfo.IME_ACTION_SEARCH || (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					search();
					handled = true;
				}
				return handled;
			}
		});
		mListView = (ListView) findViewById(R.id.listview);
		mListView.setAdapter(mSearchAdapter);
		findViewById(R.id.btn_search).setOnClickListener(this);

	}

	private void search() {
		String content = mEditText.getText().toString();
		// Empty text only shows a toast, and no request or dialog is started.
		if (TextUtils.isEmpty(content)) {
			Utils.toast(R.string.edit_not_empty);
		} else {
			// Hides the "no results" view left by a previous empty search before the new one runs.
			empty_view.setVisibility(View.GONE);
			mProgressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.common_load_more), true);
			// The path is the current city's getJiancheng value followed by the typed text, encoded
			// as one path segment.
			String url = "https://api.service.example/locations/search/" + UserUtils.getCurrentCity().getJiancheng() + "/" + Uri.encode(content);
			MRadarRestClient.get(url, null, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
					super.onSuccess(statusCode, headers, response);
					// All four lists are cleared together so results from an earlier search cannot
					// mix with the new ones.
					mOrmCommunities.clear();
					mOrmAreas.clear();
					mOrmChildrens.clear();
					mOrmCities.clear();
					for (int i = 0; i < response.length(); i++) {
						JSONObject object = response.optJSONObject(i);
						OrmCity city = OrmCity.parseJsonCity(object.optJSONObject("city"), true);
						OrmCommunity community = OrmCommunity.parseJson(object);
						JSONObject area_json = object.optJSONObject("area_level_1");
						JSONObject children_json = object.optJSONObject("area_level_2");
						OrmArea area;
						// A missing area_level_1 gives a blank OrmArea, so the area list still
						// gains one item for this entry.
						if (area_json == null) {
							area = new OrmArea();
						} else {
							// The area is parsed with the city's cid, and the sub-area below is
							// parsed with both the area and the city.
							area = OrmArea.parshJson(area_json, city.getCid());
						}
						OrmChildren children;
						if (children_json == null) {
							children = new OrmChildren();
						} else {
							children = OrmChildren.parshJson(children_json, area, city);
						}
						mOrmCommunities.add(community);
						mOrmAreas.add(area);
						mOrmChildrens.add(children);
						mOrmCities.add(city);
					}
					mSearchAdapter.notifyDataSetChanged();
					// The empty view appears only after a zero-result response, and tapping it
					// runs the same search again.
					if (mSearchAdapter.getCount() == 0) {
						empty_view.setVisibility(View.VISIBLE);
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					super.onFailure(statusCode, headers, throwable, errorResponse);
					// On failure the lists and adapter are left as they were, and only a toast is
					// shown.
					Utils.toast(R.string.dofail);
				}

				@Override
				public void onFinish() {
					super.onFinish();
					// onFinish runs after success or failure. A new dialog is created by every search
					// call.
					mProgressDialog.dismiss();
				}
			});
		}

	}

	@Override
	public void onItemSel(int position) {
		try {
			// Each record is stored as its toString form. Any exception while saving, such as a
			// bad index, shows a failure toast and keeps the screen open.
			UserUtils.saveCityInfo(mOrmCities.get(position).toString());
			UserUtils.saveAreaInfo(mOrmAreas.get(position).toString());
			UserUtils.saveChildrenInfo(mOrmChildrens.get(position).toString());
			UserUtils.saveCommunityInfo(mOrmCommunities.get(position).toString());
			Intent intent = new Intent();
			// The result intent carries no data, so the caller gets the choice from what UserUtils
			// stored.
			setResult(1004, intent);
			finish();
		} catch (Exception e) {
			e.printStackTrace();
			Utils.toast(R.string.dofail);
		}

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btn_search:
			// The button and the empty view both fall through to the same search.
			case R.id.empty_view:
				search();
				break;
		}
	}
}
