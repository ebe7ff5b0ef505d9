/*
 * Builds each inbox row. super.getView supplies the row and its contentView, whose children are
 * swapped for a fresh feed-item layout. The row shows the chat user's display name, the first
 * message's text and time, a new-message badge decided by userInfo.hasNewMessages, and the user's
 * photo from imageRepository or a placeholder drawable. Tapping the photo opens that user's
 * profile through the owning activity.
 */
package com.valvobex.features.inbox;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvobex.api.ValvobexChat;
import com.valvobex.api.ValvobexMessage;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.ValvobexItemAdapter;
import com.valvobex.features.profile.ValvobexProfileActivity;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexTimeUtils;

public class ValvobexInboxAdapter extends ValvobexItemAdapter<ValvobexChat> {

	/**
	 * The adapter keeps the activity so the photo click can call startActivityForResult on it.
	 */
	private ValvobexInboxActivity activity;

	public ValvobexInboxAdapter(ValvobexInboxActivity activity) {
		super(activity);
		this.activity = activity;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);

		// Old children are removed and the layout is inflated on every call, so a recycled row
		// never shows a previous chat's views.
		contentView.removeAllViewsInLayout();
		inflater.inflate(
				ValvobexResources.getResourceId("layout/valvobex_feed_item"),
				contentView);

		final ValvobexChat chat = objects.get(position);

		TextView userNameText = (TextView) contentView
				.findViewById(ValvobexResources
						.getResourceId("id/valvobexFeedItemUserName"));
		userNameText.setText(ValvobexDisplayUtils.getDisplayName(chat.user));

		TextView messageText = (TextView) contentView
				.findViewById(ValvobexResources
						.getResourceId("id/valvobexFeedItemMessage"));
		// The chat must hold at least one message. After onNewMessages, this is the incoming
		// message that replaced the list.
		ValvobexMessage message = chat.messages.get(0);
		messageText.setText(message.message);

		TextView timeText = (TextView) contentView.findViewById(ValvobexResources
				.getResourceId("id/valvobexFeedItemTime"));
		timeText.setText(ValvobexTimeUtils.getServerTimeIntervalString(message.time));
		Bitmap userBitmap = imageRepository.getImage(chat.user.photoUrl);

		// The badge is set both ways, because a recycled or re-inflated row must not keep a stale
		// state.
		if (ValvobexPreferences.instance.userInfo.hasNewMessages(chat)) {
			contentView
					.findViewById(
							ValvobexResources
									.getResourceId("id/valvobexNewMessageNotification"))
					.setVisibility(View.VISIBLE);
		} else {
			contentView
					.findViewById(
							ValvobexResources
									.getResourceId("id/valvobexNewMessageNotification"))
					.setVisibility(View.GONE);
		}

		ImageView userImage = (ImageView) contentView
				.findViewById(ValvobexResources
						.getResourceId("id/valvobexFeedItemUserImage"));
		userImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(activity,
						ValvobexProfileActivity.class);
				intent.putExtra("user", chat.user);
				activity.startActivityForResult(intent, ValvobexFeatureActivity.VALVOBEX_GENERAL_REQUEST_CODE);
			}
		});
		// A null bitmap from the repository falls back to the valvobex_user_empty drawable.
		if (userBitmap != null) {
			userImage.setImageBitmap(userBitmap);
		} else {
			userImage.setImageResource(ValvobexResources
					.getResourceId("drawable/valvobex_user_empty"));
		}

		return view;
	}

}
