/*
 * Lets the user pick an area within the current city, or use the device location, and reports the
 * choice back to the caller through setResult. Areas come from a local ORMLite table keyed by city
 * id. When none are stored for the city, refreshArea fetches them from the server, saves them, and
 * runs again to read them from the table. Tapping the title opens city selection, and on return
 * refreshArea reloads the list for the newly read city.
 */
package com.ixberia.client.ui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;
import com.ixberia.client.R;
import com.ixberia.client.adapter.LocationAdapter;
import com.ixberia.client.model.CityData;
import com.ixberia.client.ormlite.location.LocationeHelper;
import com.ixberia.client.ormlite.location.OrmArea;
import com.ixberia.client.utils.LocationUtil;
import com.ixberia.client.utils.Logger;
import com.ixberia.client.utils.MRadarRestClient;
import com.ixberia.client.utils.UserUtils;
import com.ixberia.client.utils.Utils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class LocationActivity extends BaseActivity implements View.OnClickListener {

    private ListView mListView;
    private LocationAdapter mLocationAdapter;
    private List<OrmArea> mAreaItems;
    private ProgressDialog mProgressDialog;
    private TextView tv_title;
    /**
     * Serves both as the request code that starts this screen and as the result code it returns
     * with any choice.
     */
    public static final int RESULT_CODE = 1004;

    /**
     * Logs an analytics event and starts the screen for a result, so the caller receives
     * RESULT_CODE once an area or the current location is chosen.
     */
    public static void toActivity(Activity activity) {
    	MobclickAgent.onEvent(activity, "change_district");
        Intent intent = new Intent(activity, LocationActivity.class);
        activity.startActivityForResult(intent, RESULT_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);
        initView();
    }

    @Override
    protected void initView() {
        super.initView();
        tv_title = (TextView) findViewById(R.id.topbar_title_tv);
        tv_title.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.main_title_arrow, 0);
        tv_title.setOnClickListener(this);
        mAreaItems = new ArrayList<OrmArea>();
        findViewById(R.id.linear_location).setOnClickListener(this);
        mListView = (ListView) findViewById(R.id.listview);
        mLocationAdapter = new LocationAdapter(this, mAreaItems);
        mListView.setAdapter(mLocationAdapter);
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getResources().getString(R.string.common_load_more));
        refreshArea();
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped area is stored in its string form through UserUtils. The returned
                // intent carries no data, so callers must read the choice from there.
                OrmArea area = mAreaItems.get(position);
                UserUtils.saveAreaInfo(area.toString());
                Intent intent = new Intent();
                setResult(RESULT_CODE, intent);
                finish();
            }
        });
    }

    private void refreshArea() {
        // Does nothing when there is no current city or no city id, leaving the list and the title
        // as they were.
        if (UserUtils.getCurrentCity() != null && !TextUtils.isEmpty(UserUtils.getCurrentCity().getCid())) {
            tv_title.setText(UserUtils.getCurrentCity().getName());
            long count = 0;
            try {
                // A failed count leaves count at 0, which sends the code down the network path.
                count = LocationeHelper.getHelper().getOrmAreaDao().queryBuilder().where()
                        .eq("cid", UserUtils.getCurrentCity().getCid()).countOf();
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
            // The list is cleared before either source is read, so while a download runs it stays
            // empty; it is filled only by the later call to refreshArea.
            mAreaItems.clear();
            if (count > 0) {
                try {
                    mAreaItems.addAll(LocationeHelper.getHelper().getOrmAreaDao().queryBuilder().where()
                            .eq("cid",
                                    UserUtils.getCurrentCity().getCid()).query());
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            } else {
                getAreaInfoFromHttp(UserUtils.getCurrentCity().getCid());
            }
            // Scrolls back to the top whenever there is at least one area, for example after
            // switching city.
            if (mAreaItems.size() > 0) {
                mListView.setSelection(0);
            }
            mLocationAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows the progress dialog until the server answers. mCid is final so the handler can pass it
     * on to CityData.saveArea.
     */
    private void getAreaInfoFromHttp(final String mCid) {
    	mProgressDialog.show();
        String url = "https://api.appserver.example/locations/area/" + mCid;
        MRadarRestClient.get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
            }
            // Both failure forms close the dialog and show the same failure toast.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                mProgressDialog.dismiss();
                Utils.toast(R.string.dofail);
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                mProgressDialog.dismiss();
                Utils.toast(R.string.dofail);
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
            }
            
            // An array reply is the one that gets stored: the areas are saved under mCid and the
            // current city, and refreshArea then finds them in the table and fills the list.
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {  
                super.onSuccess(statusCode, headers, response);
                mProgressDialog.dismiss();
                CityData.saveArea(response, mCid, UserUtils.getCurrentCity());
                // An empty reply stores nothing, and refreshArea would ask again without end.
                if (response.length() > 0) {
                    refreshArea();
                }
            }
            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.linear_location:
            	MobclickAgent.onEvent(this, "location");
                // Asks LocationUtil for a location with true as its argument. Any non-null result
                // returns RESULT_CODE without data; a null result shows a failure toast and keeps
                // the screen open.
                AMapLocation location = LocationUtil.getInstance(this).getLocation(true);
                if (location != null) {
                    Intent intent = new Intent();
                    setResult(RESULT_CODE, intent);
                    finish();
                } else {
                    Utils.toast(R.string.location_fail);
                }
                break;
            case R.id.topbar_title_tv:
                CityInfoActivity.toActivity(this);
                break;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reacts only to CityInfoActivity's result code, whatever the request code was. It reads
        // the current city again and rebuilds the title and the list for it.
        if (resultCode == CityInfoActivity.RESULT_CODE) {
            Logger.e(TAG, "NAME:" + UserUtils.getCurrentCity().getName() + "//cid:"
                    + UserUtils.getCurrentCity().getCid());
            refreshArea();
        }
    }

}
