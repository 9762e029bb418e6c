/*
 * Shows the user's profile header and four badge counts (unread messages, unread comments,
 * published posts, collected posts), and opens the matching screens when their areas are tapped.
 * Each time the fragment is shown, refreshInfo reads the static LoginInfo fields: an empty UID
 * means logged out, so it shows defaults and hides every badge. Otherwise it counts unread rows in
 * the local message table, shows the cached post counts, and calls refreshCountInfo to fetch fresh
 * counts, which it writes back into LoginInfo. While the view exists the fragment is registered as
 * an IM listener, and each incoming message recounts the unread-message badge.
 */
package com.ixberia.client.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMTypedMessage;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.ixberia.client.R;
import com.ixberia.client.chat.IM;
import com.ixberia.client.chat.LoginInfo;
import com.ixberia.client.ormlite.market.SalesHelperAware;
import com.ixberia.client.ui.activity.CommentActivity;
import com.ixberia.client.ui.activity.LoginActivity;
import com.ixberia.client.ui.activity.LoginInfoActivity;
import com.ixberia.client.ui.activity.MessageActivity;
import com.ixberia.client.ui.activity.MyFavActivity;
import com.ixberia.client.ui.activity.MySendActivity;
import com.ixberia.client.ui.view.SettingPop;
import com.ixberia.client.utils.ImgUtils;
import com.ixberia.client.utils.MRadarRestClient;

import java.sql.SQLException;

public class MyInfoFragment extends FragmentBase implements
		View.OnClickListener, IM.IMChatListener
{
	/**
	 * Badge views for the counts. Each one is made visible only when its count is above zero and
	 * is set to GONE otherwise.
	 */
	private TextView tv_msg_count;
	private TextView tv_comment_count;
	private TextView tv_send_count;
	private TextView tv_fav_count;

	private ImageView iv_user;
	private TextView tv_title;
	private SettingPop mSettingPop;
	private View view_shader;
	/**
	 * Built in onCreate with the UID at that moment. refreshInfo and onMessage ask it for the
	 * helper of whatever LoginInfo.UID holds when they run.
	 */
	private SalesHelperAware mSalesHelperAware;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mSalesHelperAware = new SalesHelperAware(mActivity, LoginInfo.UID);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		mRootView = inflater.inflate(R.layout.fragment_myinfo, null);
		super.onCreateView(inflater, container, savedInstanceState);
		// The listener is keyed by the class's simple name, and onDestroyView removes it by that
		// same key. This stops messages from touching badge views after the view is gone.
		IM.getInstance().addIMListener(getClass().getSimpleName(), this);
		return mRootView;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// onCreateView registers it again with the new view.
		IM.getInstance().removeIMListener(getClass().getSimpleName());
	}

	@Override
	protected void initView()
	{
		super.initView();
		// The four badge frames and the settings icon are routed to onClick by view id. The avatar
		// gets its listener once it is looked up below.
		mRootView.findViewById(R.id.frame_send).setOnClickListener(this);
		mRootView.findViewById(R.id.frame_fav).setOnClickListener(this);
		mRootView.findViewById(R.id.frame_message).setOnClickListener(this);
		mRootView.findViewById(R.id.frame_comments).setOnClickListener(this);
		mRootView.findViewById(R.id.iv_settting).setOnClickListener(this);
		tv_msg_count = (TextView) mRootView.findViewById(R.id.tv_msg_num);
		tv_comment_count = (TextView) mRootView.findViewById(R.id.tv_comment_num);
		tv_send_count = (TextView) mRootView.findViewById(R.id.tv_send_num);
		tv_fav_count = (TextView) mRootView.findViewById(R.id.tv_fav_num);
		view_shader = mRootView.findViewById(R.id.view_shader);
		iv_user = (ImageView) mRootView.findViewById(R.id.iv_user);
		iv_user.setOnClickListener(this);
		tv_title = (TextView) mRootView.findViewById(R.id.tv_title);
	}

	private void refreshInfo()
	{
		// An empty UID is treated as logged out. The default icon and the not-logged-in title are
		// shown, and all four badges are hidden.
		if (TextUtils.isEmpty(LoginInfo.UID))
		{
			iv_user.setImageResource(R.drawable.user_icon_default);
			tv_title.setText(R.string.myinfo_not_login);
			tv_fav_count.setVisibility(View.GONE);
			tv_send_count.setVisibility(View.GONE);
			tv_msg_count.setVisibility(View.GONE);
			tv_comment_count.setVisibility(View.GONE);
		} else
		{
			// No local count exists for unread comments, so this badge stays hidden until the
			// counter response in refreshCountInfo sets it.
			tv_comment_count.setVisibility(View.GONE);
			try
			{
				// Counts the message rows whose "read" column is false. For example, 3 such rows
				// show "3", while 0 rows hide the badge. On SQLException the badge keeps whatever
				// state it had before.
				long msg_count = mSalesHelperAware
						.getSalesHelper(LoginInfo.UID).getDaoSalesMsg()
						.queryBuilder()
						.where().eq("read", false)
						.countOf();
				if (msg_count > 0)
				{
					tv_msg_count.setText(msg_count + "");
					tv_msg_count.setVisibility(View.VISIBLE);
				} else
				{
					tv_msg_count.setVisibility(View.GONE);
				}
			} catch (SQLException e)
			{
				e.printStackTrace();
			}

			ImgUtils.display(iv_user, LoginInfo.ICON);
			tv_title.setText(LoginInfo.NAME);
			// The request is asynchronous, so the cached counts set just below appear first. They
			// are overwritten when the server's response arrives.
			refreshCountInfo();
			if (LoginInfo.PUBLISH_COUNT > 0)
			{
				tv_send_count.setVisibility(View.VISIBLE);
				tv_send_count.setText(LoginInfo.PUBLISH_COUNT + "");
			} else
			{
				tv_send_count.setVisibility(View.GONE);
			}

			if (LoginInfo.COLLECT_COUNT > 0)
			{
				tv_fav_count.setVisibility(View.VISIBLE);
				tv_fav_count.setText(LoginInfo.COLLECT_COUNT + "");
			} else
			{
				tv_fav_count.setVisibility(View.GONE);
			}
		}
	}

	private void refreshCountInfo()
	{
		// Asks the server for all counters without parameters. The handler below updates the
		// badges directly from the response.
		MRadarRestClient.get("https://api.market-app.example/counters/getall", null,
				new JsonHttpResponseHandler()
				{
					@Override
					public void onSuccess(int statusCode,
							org.apache.http.Header[] headers,
							org.json.JSONObject response)
					{
						super.onSuccess(statusCode, headers, response);
						// Missing keys default to 0, which hides the badge. The post counts are
						// stored in LoginInfo so the next refreshInfo can show them before the
						// network answers.
						int comment_count = response.optInt("messageboard_unreaded", 0);
						LoginInfo.COLLECT_COUNT = response
								.optInt("collect_posts", 0);
						LoginInfo.PUBLISH_COUNT = response
								.optInt("publish_posts", 0);
						if(comment_count > 0){
							tv_comment_count.setVisibility(View.VISIBLE);
							tv_comment_count.setText(comment_count + "");
						}else{
							tv_comment_count.setVisibility(View.GONE);
						}
						if (LoginInfo.COLLECT_COUNT > 0)
						{
							tv_fav_count.setVisibility(View.VISIBLE);
							tv_fav_count.setText(LoginInfo.COLLECT_COUNT + "");
						} else
						{
							tv_fav_count.setVisibility(View.GONE);
						}

						if (LoginInfo.PUBLISH_COUNT > 0)
						{
							tv_send_count.setVisibility(View.VISIBLE);
							tv_send_count.setText(LoginInfo.PUBLISH_COUNT + "");
						} else
						{
							tv_send_count.setVisibility(View.GONE);
						}
					}

					// On failure nothing changes, and the badges keep the values refreshInfo gave
					// them.
					@Override
					public void onFailure(int statusCode,
							org.apache.http.Header[] headers,
							java.lang.String responseString, java.lang.Throwable throwable)
					{

					}

					// JsonHttpResponseHandler calls this overload when the body is not a JSON
					// object or array. Such replies are ignored.
					@Override
					public void onSuccess(int statusCode,
							org.apache.http.Header[] headers,
							java.lang.String responseString)
					{
					}
				});
	}

	@Override
	protected void onShow()
	{
		super.onShow();
		refreshInfo();
	}

	@Override
	protected void onHidden()
	{
		super.onHidden();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.iv_user:
			// The avatar opens the login screen when no UID is set, and the profile info screen
			// otherwise.
			if (TextUtils.isEmpty(LoginInfo.UID))
			{
				LoginActivity.toActivity(mActivity);
			} else
			{
				LoginInfoActivity.toActivity(mActivity);
			}
			break;
		case R.id.iv_settting:
			// A new popup is built on every tap and given the shader view. Dismissing it calls
			// onShow, so the header and badges are rebuilt from whatever LoginInfo holds
			// afterwards.
			mSettingPop = new SettingPop(mActivity, view_shader);
			mSettingPop.setListener(new PopupWindow.OnDismissListener()
			{
				@Override
				public void onDismiss()
				{
					onShow();
				}
			});
			mSettingPop.show();
			break;
		case R.id.frame_message:
			MessageActivity.toActivity(mActivity);
			break;
		case R.id.frame_comments:
			CommentActivity.toActivty(mActivity);
			break;
		case R.id.frame_send:
			MySendActivity.toActivity(mActivity);
			break;
		case R.id.frame_fav:
			MyFavActivity.toActivity(mActivity);
			break;
		}
	}

	@Override
	public void onConnectionChanged(boolean connect)
	{

	}

	@Override
	public void onMessage(AVIMTypedMessage message,
			AVIMConversation conversation, AVIMClient client)
	{
		// 收到消息
		try
		{
			// Same unread count as in refreshInfo. Only the message badge is updated; the comment,
			// send and favourite badges are left as they are.
			long msg_count = mSalesHelperAware.getSalesHelper(LoginInfo.UID).getDaoSalesMsg()
					.queryBuilder().where()
					.eq("read", false).countOf();
			if (msg_count > 0)
			{
				tv_msg_count.setText(msg_count + "");
				tv_msg_count.setVisibility(View.VISIBLE);
			} else
			{
				tv_msg_count.setVisibility(View.GONE);
			}
		} catch (SQLException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onMessageReceipt(AVIMTypedMessage message,
			AVIMConversation conversation, AVIMClient client)
	{

	}

}
