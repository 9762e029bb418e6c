/*
 * Shows a swipeable gallery of the image urls passed in the launching intent, one ImageView per
 * url, with a page counter and, when a market item came along, a link to its detail screen.
 * initView builds the views and the pager, and onPageSelected loads each image only when its page
 * is chosen, so pages never visited keep the placeholder background.
 */
package com.ixberia.client.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.ixberia.client.R;
import com.ixberia.client.adapter.AdapterPager;
import com.ixberia.client.ormlite.market.OrmMarket;
import com.ixberia.client.utils.ImgUtils;

import java.util.ArrayList;
import java.util.List;

public class ImageInfoActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

    private ViewPager mViewPager;
    private AdapterPager mAdapterPager;
    private List<View> list;
    private TextView tv_moreinfo;
    private TextView tv_num;
    private String imgUrls;
    private List<String> list_imgs;
    private OrmMarket mOrmMarket;

    /**
     * Opens the gallery on the first image. No market item is passed, so the more-info link is
     * hidden.
     */
    public static void toActivity(Context context, String info) {
        Intent intent = new Intent(context, ImageInfoActivity.class);
        intent.putExtra("imgUrls", info);
        context.startActivity(intent);
    }

    /**
     * Same as above, but starts on the page at index, which is read back as "position".
     */
    public static void toActivity(Context context, String info, int index) {
        Intent intent = new Intent(context, ImageInfoActivity.class);
        intent.putExtra("imgUrls", info);
        intent.putExtra("position", index);
        context.startActivity(intent);
    }

    /**
     * Logs an analytics event, then passes the item's own image list along with the item itself;
     * the item is what keeps the more-info link visible.
     */
    public static void toActivity(Context context, OrmMarket info) {
    	MobclickAgent.onEvent(context, "goods_image");
        Intent intent = new Intent(context, ImageInfoActivity.class);
        intent.putExtra("imgUrls", info.getList_imgs());
        intent.putExtra("market", info);
        context.startActivity(intent);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_info);
        initView();
    }
    @Override
    protected void initView() {
        super.initView();
        mOrmMarket = getIntent().getParcelableExtra("market");
        imgUrls = getIntent().getStringExtra("imgUrls");
        // A missing "position" extra falls back to the first page.
        int position=getIntent().getIntExtra("position",0);
        mViewPager = (ViewPager) this.findViewById(R.id.viewpager);
        tv_moreinfo=(TextView)findViewById(R.id.tv_moreinfo);
        tv_moreinfo.setOnClickListener(this);
        tv_num=(TextView)findViewById(R.id.tv_num);
        list = new ArrayList<View>();
        list_imgs=new ArrayList<String>();
        // Turns the url string into the list whose size fixes the number of pages; page i later
        // loads list_imgs.get(i).
        list_imgs.addAll(OrmMarket.getImageUrl(imgUrls));
        for(int i=0;i<list_imgs.size();i++){
            ImageView imageView=new ImageView(this);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setBackgroundResource(R.drawable.photo_img_default);
            // A tap on any image closes the gallery.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            list.add(imageView);
        }
        mAdapterPager = new AdapterPager(list);
        mViewPager.setAdapter(mAdapterPager);
        mViewPager.setOnPageChangeListener(this);
        // Loads page 0 and sets the counter directly, because the pager does not report the page
        // it already sits on. With position 0 the next call would otherwise leave the first image
        // unloaded.
        onPageSelected(0);
        mViewPager.setCurrentItem(position);
        if(mOrmMarket==null){
            tv_moreinfo.setVisibility(View.GONE);
        }
    }
    @Override
    public void onPageScrolled(int location, float positionOffset, int positionOffsetPixels) {
    }
    @Override
    public void onPageSelected(int location) {
        // An index past the last image ends the activity instead of reading out of range. For
        // location 1 with 5 images, the counter reads 2/5.
        if(location<list.size()){
            ImageView imageView=(ImageView)list.get(location);
            ImgUtils.display(imageView,list_imgs.get(location));
            tv_num.setText((location+1)+"/"+list_imgs.size());
        }
        else{
            finish();
        }
    }
    @Override
    public void onPageScrollStateChanged(int state) {

    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // Reachable only with a market item, since the link is hidden otherwise.
            case R.id.tv_moreinfo:
                CommodityInfoActivity.toActivity(this,mOrmMarket);
                break;
        }

    }

}
