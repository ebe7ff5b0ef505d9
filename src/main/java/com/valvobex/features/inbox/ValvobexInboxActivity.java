/*
 * Lists the signed-in user's chats, one per other user, each showing its first message. Every
 * onResume calls getInbox, and the shared eventListener's gotChats replaces the adapter list.
 * Tapping a row opens ValvobexChatActivity for that chat's user. As a registered message observer,
 * onNewMessages merges incoming messages into existing chats or new ones and re-sorts them.
 * onPause clears the new-message flag, saves preferences and lets the controller decide about a
 * notification.
 */
package com.valvobex.features.inbox;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.valvobex.api.ValvobexChat;
import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexMessage;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexUser;
import com.valvobex.controller.ValvobexController;
import com.valvobex.features.ValvobexListActivity;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.service.ValvobexMessagesObserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ValvobexInboxActivity extends ValvobexListActivity<ValvobexChat>
		implements ValvobexMessagesObserver {

	/**
	 * One listener is reused for every getInbox call, and each result replaces the whole list.
	 */
	private ValvobexEventListener eventListener = new ValvobexEventListener() {
		@Override
		public void gotChats(List<ValvobexChat> chats) {
			adapter.setObjects(chats);
			updateList();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new ValvobexInboxAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent(ValvobexInboxActivity.this,
						ValvobexChatActivity.class);
				// ValvobexChatActivity reads this same "user" extra.
				intent.putExtra("user", adapter.getObjects().get(position).user);
				startActivityForResult(intent, VALVOBEX_GENERAL_REQUEST_CODE);
			}
		});
		inflater.inflate(
				ValvobexResources.getResourceId("layout/valvobex_default_title"),
				titleLayout);
		setFeatureTitle("Inbox");

		setCloseButton();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This runs on every resume, so the inbox refreshes when returning from a chat or a
		// profile.
		updateData();
	}

	@Override
	protected void onStart() {
		super.onStart();
		valvobexAgent.registerMessageObserver(this);
	}

	@Override
	public boolean onNewMessages(List<ValvobexMessage> messages) {

		List<ValvobexChat> curChats = adapter.getObjects();

		List<ValvobexChat> newChats = new ArrayList<ValvobexChat>();
		Set<ValvobexUser> updatedUsers = new HashSet<ValvobexUser>();

		if (curChats == null) {
			curChats = new ArrayList<ValvobexChat>();
		}

		synchronized (curChats) {
			// For each sender, listed or new, the first message in the batch replaces that chat's
			// messages or starts a chat. Later messages from the same sender are skipped.
			for (ValvobexMessage message : messages) {
				boolean found = false;
				for (ValvobexChat chat : curChats) {
					if (chat.user.equals(message.sender)) {
						if (!updatedUsers.contains(chat.user)) {
							chat.messages.clear();
							chat.messages.add(message);
							updatedUsers.add(chat.user);
						}
						found = true;
						break;
					}
				}
				if (!found && !updatedUsers.contains(message.sender)) {
					ValvobexChat chat = new ValvobexChat();
					chat.user = message.sender;
					chat.messages.add(message);
					newChats.add(chat);
					updatedUsers.add(chat.user);
				}
			}

			// New chats are put in front before the sort. For example, [A, B] plus new [C] gives
			// [C, A, B], then the list is ordered by time.
			curChats.addAll(0, newChats);
			// Sorts newest first by each chat's first message, so every chat needs at least one
			// message. Chats with equal times keep their order.
			Collections.sort(curChats, new Comparator<ValvobexChat>() {
				public int compare(ValvobexChat object1, ValvobexChat object2) {
					return object2.messages.get(0).time.compareTo(
							object1.messages.get(0).time);
				}
			});
		}

		updateList();
		// Unlike the chat screen, this always reports true, even when the batch is empty.
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clearing the flag and writing preferences comes before the controller check, so the
		// check reads the saved value.
		ValvobexPreferences.instance.userInfo.displayNewMessage = false;
		ValvobexPreferences.instance.write();
		ValvobexController.instance.displayNewMessageNotificationIfNecessary();
	}

	private void updateData() {
		// The progress bar and cleared list appear only when nothing is listed yet. Otherwise the
		// current chats stay visible until gotChats replaces them.
		if (adapter.getObjects() == null || adapter.getObjects().size() == 0) {
			setProgressBar(true);
			adapter.setObjects(null);
			adapter.notifyDataSetChanged();
		}

		ValvobexProtocolWrapper protocolWrapper = new ValvobexProtocolWrapper(
				eventListener);
		protocolWrapper.getInbox();
	}
}
