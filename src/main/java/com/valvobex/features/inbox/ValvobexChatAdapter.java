/*
 * Renders each chat message as one row holding a left and a right half. Messages whose sender
 * reports isMe appear in the right half, and all others appear in the left. The unused half is
 * hidden, and the message text and formatted time are written into the visible half's own views.
 */
package com.valvobex.features.inbox;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valvobex.api.ValvobexMessage;
import com.valvobex.features.ValvobexItemAdapter;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexTimeUtils;

public class ValvobexChatAdapter extends
		ValvobexItemAdapter<ValvobexMessage> {

	public ValvobexChatAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A layout is inflated only when there is no recycled row. Both branches set the
		// visibility of both halves, so a recycled row taken from the other side is put right.
		if (convertView == null) {
			convertView = inflater.inflate(
					ValvobexResources.getResourceId("layout/valvobex_chat_item"),
					null);
		}

		ValvobexMessage message = objects.get(position);

		boolean isSender = false;
		// A message with a null sender or a null userId is shown as the other party's, on the
		// left.
		if (message.sender != null && message.sender.userId != null) {
			if (message.sender.isMe()) {
				isSender = true;
			}
		}
		if (!isSender) {
			convertView.findViewById(
					ValvobexResources.getResourceId("id/valvobexChatItemLeftLayout"))
					.setVisibility(View.VISIBLE);
			convertView.findViewById(
					ValvobexResources.getResourceId("id/valvobexChatItemRightLayout"))
					.setVisibility(View.GONE);
			TextView messageText = (TextView) convertView
					.findViewById(ValvobexResources
							.getResourceId("id/scringoChatItemMessage1"));
			messageText.setText(message.message);
			TextView timeText = (TextView) convertView.findViewById(ValvobexResources
					.getResourceId("id/scringoChatItemTime1"));
			// The time is formatted by ValvobexTimeUtils.getServerTimeIntervalString. The
			// right-hand branch below does the same with its own view ids.
			timeText.setText(ValvobexTimeUtils.getServerTimeIntervalString(message.time));
		} else {
			convertView.findViewById(
					ValvobexResources.getResourceId("id/valvobexChatItemLeftLayout"))
					.setVisibility(View.GONE);
			convertView.findViewById(
					ValvobexResources.getResourceId("id/valvobexChatItemRightLayout"))
					.setVisibility(View.VISIBLE);
			TextView messageText = (TextView) convertView
					.findViewById(ValvobexResources
							.getResourceId("id/scringoChatItemMessage2"));
			messageText.setText(message.message);
			TextView timeText = (TextView) convertView.findViewById(ValvobexResources
					.getResourceId("id/scringoChatItemTime2"));
			timeText.setText(ValvobexTimeUtils.getServerTimeIntervalString(message.time));
		}

		return convertView;
	}

}
