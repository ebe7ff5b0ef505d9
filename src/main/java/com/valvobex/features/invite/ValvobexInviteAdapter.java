/*
 * Builds each invite row from the shared list item layout. getView picks a background and
 * placeholder visibility by position, refills the content container with a word-number item, sets
 * its label and attaches a click listener that starts a chooser through the owning activity. The
 * row count is fixed at three, so positions 0 to 2 are the only ones drawn, and rows hold no data
 * objects.
 */
package com.valvobex.features.invite;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvobex.general.ValvobexProperties;
import com.valvobex.general.ValvobexResources;

/**
 * A fixed three-row menu: Facebook post, email and text message. Each row opens a share chooser
 * whose text comes from ValvobexProperties.
 */
public class ValvobexInviteAdapter extends BaseAdapter {
	
	Handler handler = new Handler();
	
	private LayoutInflater		inflater;
	/**
	 * Activity used to start the chooser from the click listeners; it is held for the adapter's
	 * lifetime.
	 */
	private ValvobexInviteActivity activity;
	/**
	 * Reassigned on each getView call and used only within that call.
	 */
	private ViewGroup							contentView;
	
	public ValvobexInviteAdapter(ValvobexInviteActivity activity) {
		inflater = LayoutInflater.from(activity);
		this.activity = activity;	
	}

	public int getCount() {
		return 3;
	}

	/**
	 * Rows carry no item objects and no ids; getView works from the position alone.
	 */
	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row may have been drawn for another position, so every branch below resets
		// both placeholders, the background, the content and the listener.
		if (convertView == null) convertView = inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_list_item"), null);
		
		contentView = (ViewGroup)convertView.findViewById(ValvobexResources.getResourceId("id/valvobexListItemContent"));
		
		// Looks up the same id as contentView, so the background drawable and zero padding go on
		// the content container itself.
		RelativeLayout background = (RelativeLayout)convertView.findViewById(ValvobexResources.getResourceId("id/valvobexListItemContent"));
		if (position == 0) {
			background.setBackgroundResource(ValvobexResources.getResourceId("drawable/valvobex_item_top"));
			convertView.findViewById(ValvobexResources.getResourceId("id/valvobexListItemTopPlaceholder")).setVisibility(View.VISIBLE);
			convertView.findViewById(ValvobexResources.getResourceId("id/valvobexListItemBottomPlaceholder")).setVisibility(View.GONE);
		} else if (position == 1) {
			background.setBackgroundResource(ValvobexResources.getResourceId("drawable/valvobex_item_middle"));
			convertView.findViewById(ValvobexResources.getResourceId("id/valvobexListItemTopPlaceholder")).setVisibility(View.GONE);
			convertView.findViewById(ValvobexResources.getResourceId("id/valvobexListItemBottomPlaceholder")).setVisibility(View.GONE);
		} else if (position == 2) {
			background.setBackgroundResource(ValvobexResources.getResourceId("drawable/valvobex_item_bottom"));
			convertView.findViewById(ValvobexResources.getResourceId("id/valvobexListItemTopPlaceholder")).setVisibility(View.GONE);
			convertView.findViewById(ValvobexResources.getResourceId("id/valvobexListItemBottomPlaceholder")).setVisibility(View.VISIBLE);
		}
		// Padding is cleared after setBackgroundResource, which can apply the drawable's own
		// padding.
		background.setPadding(0,0,0,0);
		
		// Clears the previous word-number item so a recycled row does not stack a second copy
		// under the new one.
		contentView.removeAllViewsInLayout();
		inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_word_number_item"), contentView);
		
		if (position == 0) {
			((TextView)contentView.findViewById(ValvobexResources.getResourceId("id/valvobexItemWord"))).setText("Post on Facebook");
			((TextView)contentView.findViewById(ValvobexResources.getResourceId("id/valvobexItemNumber"))).setText("");
			// Each row's listener replaces any left from the row's earlier position. The share
			// text is read at click time, so a missing property key puts null in the extra.
			contentView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent sharingIntent = new Intent(Intent.ACTION_SEND);
					sharingIntent.setType("text/plain");
					String shareBody = ValvobexProperties.instance.properties.getProperty("valvobex.invite.facebookText");
					sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
					activity.startActivity(Intent.createChooser(sharingIntent, "Share with"));
				}
			});
		} else if (position == 1) {
			((TextView)contentView.findViewById(ValvobexResources.getResourceId("id/valvobexItemWord"))).setText("Send an email");
			((TextView)contentView.findViewById(ValvobexResources.getResourceId("id/valvobexItemNumber"))).setText("");			
			contentView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);  
					emailIntent.setType("plain/text");  
					
					String emailSubject = ValvobexProperties.instance.properties.getProperty("valvobex.invite.emailSubject");
					String emailText = ValvobexProperties.instance.properties.getProperty("valvobex.invite.emailText");
					
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSubject);  
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailText); 
					activity.startActivity(Intent.createChooser(emailIntent, "Invite friends")); 					
				}
			});
		} else if (position == 2) {
			((TextView)contentView.findViewById(ValvobexResources.getResourceId("id/valvobexItemWord"))).setText("Send a text message");
			((TextView)contentView.findViewById(ValvobexResources.getResourceId("id/valvobexItemNumber"))).setText("");
			contentView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Opens the messaging app through a view of the empty sms: URI, with the body
					// passed in the sms_body extra rather than EXTRA_TEXT.
					Intent messageIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"));
					String smsBody = ValvobexProperties.instance.properties.getProperty("valvobex.invite.smsBody");
					messageIntent.putExtra("sms_body", smsBody);
					activity.startActivity(Intent.createChooser(messageIntent, "Invite friends"));
				}
			});
		}
		
		return convertView;
	}
}
