/*
 * Row adapter for users. Each row shows the display name, a photo or a placeholder, an optional
 * distance and a follow toggle. Tapping the row opens ValvobexProfileActivity for that user with
 * the general request code. Tapping the button sends an add-following or remove-following request,
 * and its completion flips the user's isFavorite and redraws the list. Row content is inflated
 * fresh on each getView, so no child view state carries over between users.
 */
package com.valvobex.features;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexUser;
import com.valvobex.features.profile.ValvobexProfileActivity;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexLocationUtils;

public class ValvobexUserAdapter extends ValvobexItemAdapter<ValvobexUser>
{
	private boolean displayDistance;
	private Activity activity;
	Handler handler= new Handler();	//This handler is used to perform updates of the views from the correct thread
	
	public ValvobexUserAdapter(Activity activity)
	{
		super(activity);
		this.activity=activity;
	}
	
	public View getView (final int position, View convertView, ViewGroup parent)
	{
		// super.getView sets contentView and the background for this row; the user layout is then
		// inflated into contentView.
		View view= super.getView(position, convertView, parent);
		// Clears content left from a recycled row before the user layout is inflated, so a row
		// never holds two layouts.
		contentView.removeAllViewsInLayout();
		inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_user_item"), contentView);
		contentView.setOnClickListener(new View.OnClickListener()
		{
			
			public void onClick(View clickedView)
			{
				Intent intent= new Intent(activity, ValvobexProfileActivity.class);
				// The user is put in the intent as an extra, which works only because ValvobexUser
				// is Serializable or Parcelable.
				intent.putExtra("user", objects.get(position));
				activity.startActivityForResult(intent, ValvobexFeatureActivity.VALVOBEX_GENERAL_REQUEST_CODE);
			}
			
		
		});
		final ValvobexUser user= objects.get(position);
		
		//Set the name		
		TextView userNameText = (TextView)contentView.findViewById(ValvobexResources.getResourceId("id/valvobexUserItemUserName"));
		userNameText.setText(ValvobexDisplayUtils.getDisplayName(user));			
		
		//Set the image
		Bitmap userBitmap= imageRepository.getImage(user.photoUrl);
		ImageView userImage=(ImageView)contentView.findViewById(ValvobexResources.getResourceId("id/valvobexUserItemUserImage"));				
		if (userBitmap!=null)
		{
			userImage.setImageBitmap(userBitmap);				
		}
		else
		{
			userImage.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_user_empty"));
		}
		
		//Set distance if needed
		if (displayDistance)
		{
			TextView distanceView= (TextView) contentView.findViewById(ValvobexResources.getResourceId("id/valvobexUserItemDistance"));
			// A distance of exactly zero is hidden, the same as a missing location.
			if (user.location==null || user.location.distance==0)
			{
				distanceView.setVisibility(View.GONE);
			}
			else
			{
				distanceView.setVisibility(View.VISIBLE);
				String distanceString= ValvobexLocationUtils.getDistanceString(user.location.distance);
				distanceView.setText(distanceString);
			}
		}
		
		//set button
		Button followButton= (Button) contentView.findViewById(ValvobexResources.getResourceId("id/valvobexUserFollow"));
		// The text and colors follow isFavorite: white text on the following background, or myBlue
		// text on the follow background.
		if (user.isFavorite)
		{
			followButton.setText("Following");
			followButton.setTextColor(context.getResources().getColor(android.R.color.white));
			followButton.setBackgroundResource(ValvobexResources.getResourceId("drawable/valvobex_following_button"));
		}
		else
		{
			followButton.setText("Follow");
			followButton.setTextColor(context.getResources().getColor(ValvobexResources.getResourceId("color/myBlue")));
			followButton.setBackgroundResource(ValvobexResources.getResourceId("drawable/valvobex_follow_button"));
		}
		
		// The button is hidden only for the current user; because the layout is inflated fresh
		// each time, other rows still show it.
		if (user.isMe())
		{
			followButton.setVisibility(View.GONE);
		}
	
		followButton.setOnClickListener(new View.OnClickListener()
		{
			
			public void onClick(View v)
			{
				// For system users, an explanatory dialog is shown and no request is sent.
				if (user.isSystem())
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				       builder.setMessage("Hi, I am "+user.firstName+" and I am a test user (I don't really exist :-)). You can see me only because you are working in test mode, and you cannot follow me")
				              .setPositiveButton("OK", null).show();
				}
				else
				{
					final boolean follow = !user.isFavorite;
					ValvobexProtocolWrapper protocolWrapper= new ValvobexProtocolWrapper(new ValvobexEventListener()
					{
						public void onDone()
						{
							// The state changes only in onDone, to the one asked for, so the button
							// keeps showing the old state until the request finishes, and a second
							// tap meanwhile asks the same again.
							user.isFavorite=follow;
							// The redraw is posted through this class's handler, which was created
							// on the thread that built the adapter.
							handler.post(new Runnable()
							{
								
								public void run()
								{
									notifyDataSetChanged();								
								}
							});
							
						}
					});
					
					// The request follows the current state: a user already followed is removed,
					// and any other user is added.
					if (user.isFavorite)
					{
						protocolWrapper.removeFollowing(user);
					}
					else
					{
						protocolWrapper.addFollowing(user);				
					}
				}
			}
		});
		
		return view;
	}

	/**
	 * Rows read this flag only in getView, so it takes effect on the next redraw.
	 */
	public void displayDistance(boolean value)
	{
		this.displayDistance=value;		
	}

}
