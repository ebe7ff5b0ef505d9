/*
 * Draws two rows from the shared list item layout, styled as top and bottom, each with a
 * word-number item whose number is blank. Clicking a row starts
 * ValvobexSocialNetworkFriendsActivity for a result through the owning activity, passing the
 * network name in the network extra.
 */
package com.valvobex.features.profile;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.general.ValvobexResources;

/**
 * A two-row menu that opens ValvobexSocialNetworkFriendsActivity for Facebook or Twitter.
 */
public class ValvobexFindFriendsAdapter extends BaseAdapter {
	
	private LayoutInflater			inflater;
	/**
	 * Owning activity; it is the context of the started intent and receives its result.
	 */
	private ValvobexFindFriendsActivity activity;
	private ViewGroup							contentView;
	
	public ValvobexFindFriendsAdapter(ValvobexFindFriendsActivity activity) {
		inflater = LayoutInflater.from(activity);
		this.activity = activity;	
	}

	public int getCount() {
		return 2;
	}

	/**
	 * No item objects or ids; rows are identified only by position.
	 */
	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows come from either position, so both branches set the background and both
		// placeholders, and the content and listener are rebuilt on each call.
		if (convertView == null) convertView = inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_list_item"), null);
		
		contentView = (ViewGroup)convertView.findViewById(ValvobexResources.getResourceId("id/valvobexListItemContent"));
		
		// Same id as contentView, so the background and cleared padding apply to the content
		// container.
		RelativeLayout background = (RelativeLayout)convertView.findViewById(ValvobexResources.getResourceId("id/valvobexListItemContent"));
		if (position == 0) {
			background.setBackgroundResource(ValvobexResources.getResourceId("drawable/valvobex_item_top"));
			convertView.findViewById(ValvobexResources.getResourceId("id/valvobexListItemTopPlaceholder")).setVisibility(View.VISIBLE);
			convertView.findViewById(ValvobexResources.getResourceId("id/valvobexListItemBottomPlaceholder")).setVisibility(View.GONE);
		} else if (position == 1) {
			background.setBackgroundResource(ValvobexResources.getResourceId("drawable/valvobex_item_bottom"));
			convertView.findViewById(ValvobexResources.getResourceId("id/valvobexListItemTopPlaceholder")).setVisibility(View.GONE);
			convertView.findViewById(ValvobexResources.getResourceId("id/valvobexListItemBottomPlaceholder")).setVisibility(View.VISIBLE);
		}
		// Clearing padding after setting the background drops any padding the drawable brings.
		background.setPadding(0,0,0,0);
		
		// Empties the container before inflating, so a reused row holds one word-number item, not
		// two.
		contentView.removeAllViewsInLayout();
		inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_word_number_item"), contentView);
		
		if (position == 0) {
			((TextView)contentView.findViewById(ValvobexResources.getResourceId("id/valvobexItemWord"))).setText("Facebook friends");
			((TextView)contentView.findViewById(ValvobexResources.getResourceId("id/valvobexItemNumber"))).setText("");
			contentView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The extra value, facebook here and twitter below, is the only difference
					// between the two rows' intents.
					Intent intent = new Intent(activity, ValvobexSocialNetworkFriendsActivity.class);
					intent.putExtra("network", "facebook");
					// Both rows use the general request code, so a returned result does not show
					// which network was opened.
					activity.startActivityForResult(intent, ValvobexFeatureActivity.VALVOBEX_GENERAL_REQUEST_CODE);
				}
			});
		} else if (position == 1) {
			((TextView)contentView.findViewById(ValvobexResources.getResourceId("id/valvobexItemWord"))).setText("Twitter friends");
			((TextView)contentView.findViewById(ValvobexResources.getResourceId("id/valvobexItemNumber"))).setText("");			
			contentView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(activity, ValvobexSocialNetworkFriendsActivity.class);
					intent.putExtra("network", "twitter");
					activity.startActivityForResult(intent, ValvobexFeatureActivity.VALVOBEX_GENERAL_REQUEST_CODE);
				}
			});
		}
		
		return convertView;
	}
}
