/*
 * Shows one conversation with the user passed in the "user" intent extra. onCreate builds the
 * list, title and buttons, then updateData empties the adapter and asks
 * ValvobexProtocolWrapper.getChat for the chat, whose gotChat callback fills the adapter. Text
 * from the compose screen arrives in onComposeResult, is sent with sendMessage and is appended
 * locally once onDone fires. After onStart registers the observer, onNewMessages inserts this
 * user's incoming messages. Each path shares the adapter's object list, which is null while the
 * chat is loading.
 */
package com.valvobex.features.inbox;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.valvobex.api.ValvobexChat;
import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexMessage;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexUser;
import com.valvobex.features.ValvobexComposeActivity;
import com.valvobex.features.ValvobexListActivity;
import com.valvobex.features.profile.ValvobexProfileActivity;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.service.ValvobexMessagesObserver;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ValvobexChatActivity extends ValvobexListActivity<ValvobexMessage>
		implements ValvobexMessagesObserver {

	private ValvobexUser user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new ValvobexChatAdapter(this);
		// Every later step (getChat, sendMessage and sender matching in onNewMessages) uses this
		// user.
		user = (ValvobexUser) getIntent().getSerializableExtra("user");

		listView.setAdapter(adapter);

		inflater.inflate(
				ValvobexResources.getResourceId("layout/valvobex_chat_title"),
				titleLayout);
		titleLayout.findViewById(
				ValvobexResources.getResourceId("id/valvobexCompose"))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(ValvobexChatActivity.this,
								ValvobexComposeActivity.class);
						// Only the profile code is handled in onActivityResult below; every other
						// code goes to the superclass.
						startActivityForResult(intent, VALVOBEX_COMPOSE_REQUEST_CODE);
					}
				});
		setCloseButton();

		Button signInButton = (Button) mainLayout
				.findViewById(ValvobexResources
						.getResourceId("id/valvobexSignInButton"));
		signInButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ValvobexChatActivity.this,
						ValvobexProfileActivity.class);
				// The profile result is handled in onActivityResult below, which rechecks sign-in
				// visibility.
				startActivityForResult(intent, VALVOBEX_PROFILE_REQUEST_CODE);
			}
		});
		signInButton.setText("Sign in to chat");

		updateSignInVisibility();
		updateData();
	}

	@Override
	protected void onComposeResult(final String message) {
		// A null or empty message sends nothing and leaves the progress bar off.
		if (message != null && !message.equals("")) {
			new ValvobexProtocolWrapper(new ValvobexEventListener() {
				@Override
				public void onDone() {
					// The adapter is changed inside runOnUiThread, so the update lands on the UI
					// thread whichever thread calls onDone.
					runOnUiThread(new Runnable() {
						public void run() {
							ValvobexMessage messageObj = new ValvobexMessage();
							messageObj.sender = ValvobexPreferences.instance.user;
							messageObj.message = message;
							// The time is the local clock minus the stored timeDiff; for example,
							// local 1,000,000 ms with timeDiff 3,000 gives 997,000 ms.
							messageObj.time = new Date(
									System.currentTimeMillis()
											- ValvobexPreferences.instance.timeDiff);
							// While the chat loads the adapter has no list yet.
							if (adapter.getObjects() == null)
								adapter.setObjects(new ArrayList<ValvobexMessage>());
							// Sent messages go to the end of the list, while onNewMessages inserts
							// at the front.
							adapter.addObject(messageObj);
							adapter.notifyDataSetChanged();
							setProgressBar(false);
						}
					});
				}
			}).sendMessage(user, message);
			// The bar turns on after the send starts and turns off in the onDone runnable.
			setProgressBar(true);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		valvobexAgent.registerMessageObserver(this);
	}

	@Override
	public boolean onNewMessages(List<ValvobexMessage> messages) {
		List<ValvobexMessage> curMessages = adapter.getObjects();
		// While the chat loads the adapter has no list; the fetched chat replaces this one.
		if (curMessages == null) {
			curMessages = new ArrayList<ValvobexMessage>();
			adapter.setObjects(curMessages);
		}
		// Matching messages are inserted at 0, 1, 2 and so on, so the batch keeps its order ahead
		// of older items. For example, list [A, B] and batch [x, y] give [x, y, A, B]. Messages
		// from other senders are skipped.
		int i = 0;
		ValvobexMessage lastMessage = null;
		for (ValvobexMessage message : messages) {
			if (user.equals(message.sender)) {
				if (lastMessage == null) {
					// This holds the first matching message in the batch, which is the one marked
					// as viewed below.
					lastMessage = message;
				}
				curMessages.add(i, message);
				i++;
			}
		}

		// The method returns true only when at least one message in the batch belonged to this
		// chat.
		boolean returnValue = false;
		if (lastMessage != null) {
			returnValue = true;
			ValvobexPreferences.instance.userInfo.setChatViewed(this,
					lastMessage);
		}
		updateList();
		return returnValue;
	}

	private void updateData() {
		setProgressBar(true);
		// Setting the list to null is what the null checks in onComposeResult and onNewMessages
		// detect while the fetch runs.
		adapter.setObjects(null);
		adapter.notifyDataSetChanged();
		new ValvobexProtocolWrapper(new ValvobexEventListener() {
			@Override
			public void gotChat(ValvobexChat chat) {
				ValvobexPreferences.instance.userInfo.setChatViewed(
						ValvobexChatActivity.this, chat);
				adapter.setObjects(chat.messages);
				updateList();
			}
		}).getChat(user);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Profile results only refresh the sign-in button. Every other request code, compose
		// included, goes to the superclass.
		if (requestCode == VALVOBEX_PROFILE_REQUEST_CODE) {
			updateSignInVisibility();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

}
