/*
 * Holds the signed-in user's identity, social-network tokens and message counters, and tracks, for
 * each chat partner, the newest message ID the user has viewed. That per-sender map lives in
 * memory and is mirrored to a private serialized file. setChatViewed() updates the map and
 * rewrites the whole file, and readChangeNumberMap() reloads it. hasNewMessages() and
 * isNewMessage() compare incoming message IDs against the map.
 */
package com.valvobex.general;

import android.content.Context;

import com.valvobex.api.ValvobexChat;
import com.valvobex.api.ValvobexMessage;
import com.valvobex.api.ValvobexUser;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ValvobexUserInfo 
{
	/**
	 * Kept in the app's private internal storage; MODE_PRIVATE replaces the file on each write.
	 */
	private static final String USER_MESSAGES_MAP_FILE_NAME = "userMessagesMap.dat";


	public String userId;
	public boolean wantFeed;
	public long facebookId;
	public long twitterId;

	public String facebookAuthToken;
	public long facebookAuthExpires;
	
	public String twitterAuthToken;
	public String twitterAuthSecret;
	
	public boolean displayNewMessage;
	
	public int messagesChangeNumber = 0;
	public int feedChangeNumber = 0;

	/**
	 * Lookups use freshly built keys, so ValvobexUserIdentifier needs value-based equals and
	 * hashCode, and it must be Serializable to be written to the file.
	 */
	public Map<ValvobexUserIdentifier, Integer> lastViewedChangeNumberMap = new HashMap<ValvobexUserIdentifier, Integer>();
	
	/**
	 * Serializes the whole map on each call. On failure the stack trace is printed and the
	 * in-memory map stays as it was.
	 */
	public void writeChangeNumberMap(Context context) {
		try (FileOutputStream fos = context.openFileOutput(USER_MESSAGES_MAP_FILE_NAME, Context.MODE_PRIVATE);
				ObjectOutputStream oos = new ObjectOutputStream(fos)) {
			oos.writeObject(lastViewedChangeNumberMap);
			oos.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the map with the file's contents. A missing file, as on first run, is ignored
	 * silently; other failures are printed and leave the current map unchanged.
	 */
	public void readChangeNumberMap(Context context) {
		try (FileInputStream fis = context.openFileInput(USER_MESSAGES_MAP_FILE_NAME);
				ObjectInputStream ois = new ObjectInputStream(fis))
        {
			@SuppressWarnings("unchecked")
			Map<ValvobexUserIdentifier, Integer> changeNumberMap =
				(Map<ValvobexUserIdentifier, Integer>) ois.readObject();
			lastViewedChangeNumberMap = changeNumberMap;
        }
		catch (StreamCorruptedException e)
        {
			e.printStackTrace();
        }
        catch (java.io.FileNotFoundException e)
        {
        }
        catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A missing partner or an empty message list returns early, which also keeps
	 * getLastUserMessage from indexing an empty list.
	 */
	public void setChatViewed(Context context, ValvobexChat chat) {
		if (chat.user == null || chat.user.userId == null || 
				chat.messages == null || chat.messages.size() == 0)
			return;
		ValvobexMessage msg = getLastUserMessage(chat);
		if (msg != null) {
			setChatViewed(context, msg);
		}

	}
	
	/**
	 * Keys the entry by the sender of msg and stores its messageId, even if that ID is lower than
	 * the one already stored.
	 */
	public void setChatViewed(Context context, ValvobexMessage msg) {
		int newChangeNumber = msg.messageId;
		ValvobexUserIdentifier userIdentifier = getUserIdentifier(msg.sender);
		lastViewedChangeNumberMap.put(userIdentifier, newChangeNumber);
		writeChangeNumberMap(context);
	}

	private ValvobexUserIdentifier getUserIdentifier(ValvobexUser sender) {
		ValvobexUserIdentifier userIdentifier = new ValvobexUserIdentifier();
		userIdentifier.appId = sender.appId;
		userIdentifier.userId = sender.userId;
		return userIdentifier;
	}

	/**
	 * Scans from index 0 and returns the first message whose sender equals chat.user by
	 * ValvobexUser.equals, or null when none does; the list must be non-empty.
	 */
	private ValvobexMessage getLastUserMessage(ValvobexChat chat) {
		ValvobexMessage msg = null;
		int msgIdx = 0;
		for (;;) {
			msg = chat.messages.get(msgIdx);
			if (msg.sender.equals(chat.user)) // message sent by the chat's user
				break;
			msgIdx++;
			if (msgIdx == chat.messages.size()) {
				msg = null;
				break;
			}
		}
		return msg;
	}
	
	/**
	 * Only messages from the partner count. For example, a stored 40 and a partner message of 42
	 * gives true, a stored 42 gives false, and no stored entry gives true.
	 */
	public boolean hasNewMessages(ValvobexChat chat) {
		if (chat.user == null || chat.user.userId == null || 
				chat.messages == null || chat.messages.size() == 0)
			return false;
		boolean hasNewMessages = false;
		ValvobexMessage msg = getLastUserMessage(chat);
		if (msg != null) {
    		int currentChangeNumber = msg.messageId;
    		ValvobexUserIdentifier userIdentifier = getUserIdentifier(chat.user);
    		Integer knownChangeNumber = lastViewedChangeNumberMap.get(userIdentifier);
    		if (knownChangeNumber == null)
    			hasNewMessages = true;
    		else if (knownChangeNumber < currentChangeNumber)
    			hasNewMessages = true;
		}
		return hasNewMessages;
	}
	
	/**
	 * True as soon as any message's sender has no stored ID, or has one below that message's ID;
	 * an empty list yields false.
	 */
	public boolean isNewMessage(List<ValvobexMessage> messages) {
		boolean isNewMessages = false;
		for (ValvobexMessage msg : messages) {
    		ValvobexUserIdentifier sender = getUserIdentifier(msg.sender);
    		Integer lastChatChangeNumber = lastViewedChangeNumberMap.get(sender);
    		if (null == lastChatChangeNumber || lastChatChangeNumber < msg.messageId) 
    		{
    			isNewMessages = true;
    			break;
    		}
    	}
		return isNewMessages;
	}
	
}
