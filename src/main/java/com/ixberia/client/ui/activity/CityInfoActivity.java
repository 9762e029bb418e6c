/*
 * Shows a fast-scrolling list of cities from CityData.getSampleContactList and finishes with
 * result code RESULT_CODE once one is tapped. When started through toActivityFromSend, it writes
 * the city into AddSendLocation for the location picker. When started through toActivity, it logs
 * a "change_city" analytics event and saves the city through UserUtils instead.
 */
package com.ixberia.client.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.ixberia.client.R;
import com.ixberia.client.adapter.CityAdapter;
import com.ixberia.client.model.CityData;
import com.ixberia.client.ormlite.location.OrmCity;
import com.ixberia.client.ui.view.ContactItemInterface;
import com.ixberia.client.ui.view.ContactListViewImpl;
import com.ixberia.client.utils.AddSendLocation;
import com.ixberia.client.utils.UserUtils;

import java.util.List;

public class CityInfoActivity extends BaseActivity {

    /**
     * 1005 serves as both request and result code; AddLocationActivity checks resultCode for it.
     */
    public static final int RESULT_CODE = 1005;
    private TextView tv_title;
    private AddSendLocation mAddSendLocation;
    /**
     * 1 when opened through toActivityFromSend, otherwise 0 from the default value.
     */
    private int status;
    private ContactListViewImpl listview;
    List<ContactItemInterface> contactList;

    public static void toActivity(Activity context) {
        MobclickAgent.onEvent(context, "change_city");
        Intent intent = new Intent(context, CityInfoActivity.class);
        context.startActivityForResult(intent, CityInfoActivity.RESULT_CODE);
    }

    public static void toActivityFromSend(Activity context) {
        Intent intent = new Intent(context, CityInfoActivity.class);
        intent.putExtra("send", 1);
        context.startActivityForResult(intent, CityInfoActivity.RESULT_CODE);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cityinfo);
        initView();

        status = this.getIntent().getIntExtra("send", 0);
        if (status == 1) {
            // Fetched only in send mode, and read only in the send branch of the click handler.
            mAddSendLocation = AddSendLocation.getIntance(false);
        }

        contactList = CityData.getSampleContactList(this);
        tv_title = (TextView) findViewById(R.id.topbar_title_tv);
        tv_title.setText("城市列表");
        CityAdapter adapter = new CityAdapter(this, R.layout.item_city, contactList);
        listview = (ContactListViewImpl) findViewById(R.id.listview);
        listview.setFastScrollEnabled(true);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                // Every list item must be an OrmCity or this cast throws; position indexes
                // contactList directly because the adapter was built from the same list.
                OrmCity mOrmCity = (OrmCity) contactList.get(position);
                if (status == 1)
                    mAddSendLocation.setOrmCity(mOrmCity);
                else {
                    // Outside send mode the city is persisted as its toString text.
                    UserUtils.saveCityInfo(mOrmCity.toString());
                }
                Intent intent = new Intent();
                // Only a tap sets this result; leaving with back returns the default canceled
                // result, so callers do not refresh.
                setResult(RESULT_CODE, intent);
                finish();
            }
        });

    }
}
