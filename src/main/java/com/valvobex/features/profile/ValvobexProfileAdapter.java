/*
 * Fills a profile list with either a single login row or five rows about one user: a header with
 * photo, name, gender, location and chat and follow buttons, then Followers, Following and Posts
 * counts and a Find friends row. getCount and getView apply the same test on the shown user, the
 * activity's relogin flag and the stored preferences to pick between the two layouts, so the two
 * tests must stay in step. Each call reuses a list item and replaces its content area with a
 * freshly inflated layout. Results that arrive later, such as a Facebook login, a fetched image or
 * a follow change, post notifyDataSetChanged through the shared Handler so the whole list is
 * rebuilt.
 */
package com.valvobex.features.profile;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexUser;
import com.valvobex.facebook.ValvobexFacebookAgent;
import com.valvobex.facebook.ValvobexFacebookListener;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.feed.ValvobexFeedActivity;
import com.valvobex.features.inbox.ValvobexChatActivity;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.twitter.ValvobexTwitterActivity;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexImageRepository;
import com.valvobex.utils.ValvobexImageRepositoryListener;

public class ValvobexProfileAdapter extends BaseAdapter implements ValvobexImageRepositoryListener
{

	private LayoutInflater inflater;
	private ValvobexProfileActivity activity;
	private ValvobexUser user;
	/**
	 * Built with the adapter, so posted runnables run on the looper of the thread that created it;
	 * each callback below that may come from elsewhere goes through it before touching the list.
	 */
	Handler handler = new Handler();
	
	public ValvobexProfileAdapter(ValvobexProfileActivity activity)
	{
		inflater = LayoutInflater.from(activity);
		this.activity = activity;
		// The repository gets this adapter as its listener, so a finished photo download calls
		// onImageFetched, which redraws the rows.
		imageRepository = new ValvobexImageRepository(activity, this);
	}
	
	/**
	 * Reassigned at the start of every getView call, so it only ever holds the content area of the
	 * row being built.
	 */
	private ViewGroup contentView;
	ValvobexImageRepository imageRepository;
	public View getView(int position, View convertView, ViewGroup parent)
	{

		boolean me = false;
		if (convertView == null)
		{
			convertView = inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_list_item"), null);
		}
		contentView = (ViewGroup) convertView.findViewById(ValvobexResources.getResourceId("id/valvobexListItemContent"));
		// The same content view as a RelativeLayout; it carries the card background for the row.
		RelativeLayout background = (RelativeLayout) convertView.findViewById(ValvobexResources.getResourceId("id/valvobexListItemContent"));
		
		// Positions map to card shapes: 0 and 4 are single cards with spacing above and below, and
		// 1 to 3 form one grouped card (top, middle, bottom). For example, the Followers row at
		// position 1 gets the top drawable and only the top spacer.
		if (position == 0)
		{
			background.setBackgroundResource(ValvobexResources.getResourceId("drawable/valvobex_item_single"));
			convertView.findViewById(ValvobexResources.getResourceId("id/valvobexListItemTopPlaceholder")).setVisibility(View.VISIBLE);
			convertView.findViewById(ValvobexResources.getResourceId("id/valvobexListItemBottomPlaceholder")).setVisibility(View.VISIBLE);
		}
		else if (position == 1)
		{
			background.setBackgroundResource(ValvobexResources.getResourceId("drawable/valvobex_item_top"));
			convertView.findViewById(ValvobexResources.getResourceId("id/valvobexListItemTopPlaceholder")).setVisibility(View.VISIBLE);
			convertView.findViewById(ValvobexResources.getResourceId("id/valvobexListItemBottomPlaceholder")).setVisibility(View.GONE);
		}
		else if (position == 2)
		{
			background.setBackgroundResource(ValvobexResources.getResourceId("drawable/valvobex_item_middle"));
			convertView.findViewById(ValvobexResources.getResourceId("id/valvobexListItemTopPlaceholder")).setVisibility(View.GONE);
			convertView.findViewById(ValvobexResources.getResourceId("id/valvobexListItemBottomPlaceholder")).setVisibility(View.GONE);
		}
		else if (position == 3)
		{
			background.setBackgroundResource(ValvobexResources.getResourceId("drawable/valvobex_item_bottom"));
			convertView.findViewById(ValvobexResources.getResourceId("id/valvobexListItemTopPlaceholder")).setVisibility(View.GONE);
			convertView.findViewById(ValvobexResources.getResourceId("id/valvobexListItemBottomPlaceholder")).setVisibility(View.VISIBLE);
		}
		else if (position == 4)
		{
			background.setBackgroundResource(ValvobexResources.getResourceId("drawable/valvobex_item_single"));
			convertView.findViewById(ValvobexResources.getResourceId("id/valvobexListItemTopPlaceholder")).setVisibility(View.VISIBLE);
			convertView.findViewById(ValvobexResources.getResourceId("id/valvobexListItemBottomPlaceholder")).setVisibility(View.VISIBLE);
		}
		background.setPadding(0, 0, 0, 0);
		// A recycled item may still hold another position's layout, so its old content is cleared
		// before the new layout is inflated into it.
		contentView.removeAllViewsInLayout();
		// Only the count rows act on a tap; they set their listener again below.
		contentView.setOnClickListener(null);
		// The field itself is overwritten with the stored own user, so the rest of this call and
		// every click listener below read that object.
		if (user == null || user.isMe())
		{
			me = true;
			user = ValvobexPreferences.instance.user;
		}
		// Own profile with a pending relogin, no stored Facebook or Twitter id, or no stored user
		// shows the login layout; getCount returns 1 in that case, so only position 0 normally
		// comes here.
		if (me && (activity.isLoginNewUser() || (ValvobexPreferences.instance.userInfo.facebookId == 0 && ValvobexPreferences.instance.userInfo.twitterId == 0) || ValvobexPreferences.instance.user == null))
		{
			inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_profile_login"), contentView);
			contentView.findViewById(ValvobexResources.getResourceId("id/valvobexProfileFacebook")).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					activity.setProgressBar(true);
					// On connection the progress bar is cleared, the relogin flag dropped and the
					// list rebuilt on the handler's thread, so getCount and getView test the login
					// state again.
					ValvobexFacebookAgent.instance.connectAndSaveDetails(activity, new ValvobexFacebookListener()
					{
						public void onConnected()
						{
							handler.post(new Runnable()
							{
								public void run()
								{
									activity.setProgressBar(false);
									activity.setLoginNewUser(false);
									notifyDataSetChanged();
								}
							});
						}
					});
				}
			});
			contentView.findViewById(ValvobexResources.getResourceId("id/valvobexProfileTwitter")).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					activity.setProgressBar(true);
					// Twitter login runs in its own activity; the "relogin" extra passes on
					// whether this is a relogin, and the progress bar stays on here.
					Intent intent = new Intent(activity, ValvobexTwitterActivity.class);
					intent.putExtra("relogin", activity.isLoginNewUser());
					// The Twitter code marks the login result; the other screens opened from this
					// adapter use the general code.
					activity.startActivityForResult(intent, ValvobexFeatureActivity.VALVOBEX_TWITTER_REQUEST_CODE);
				}
			});
		}
		else if (position == 0)
		{
			inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_profile_1"), contentView);
			contentView.setOnClickListener(null);
			// A null bitmap gets the empty-user drawable; when the repository later reports a
			// fetched image, onImageFetched redraws and this lookup is made again.
			Bitmap bitmap = imageRepository.getImage(user.photoUrl);
			ImageView userImage = (ImageView) contentView.findViewById(ValvobexResources.getResourceId("id/valvobexProfileUserImage"));
			if (bitmap != null)
			{
				userImage.setImageBitmap(bitmap);
			}
			else
			{
				userImage.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_user_empty"));
			}
			((TextView) contentView.findViewById(ValvobexResources.getResourceId("id/valvobexProfileUserName"))).setText(ValvobexDisplayUtils.getDisplayName(user));
			// Only "M" and "F" map to a label; any other code, or null, hides the gender field.
			if (user.gender != null)
			{
				String genderLabel = null;
				if (user.gender.equals("M"))
					genderLabel = "Male";
				else if (user.gender.equals("F"))
					genderLabel = "Female";
				if (genderLabel != null)
				{
					((TextView) contentView.findViewById(ValvobexResources.getResourceId("id/valvobexProfileUserGender"))).setText(genderLabel);
					contentView.findViewById(ValvobexResources.getResourceId("id/valvobexProfileUserGender")).setVisibility(View.VISIBLE);
				}
				else
				{
					contentView.findViewById(ValvobexResources.getResourceId("id/valvobexProfileUserGender")).setVisibility(View.GONE);
				}
			}
			else
			{
				contentView.findViewById(ValvobexResources.getResourceId("id/valvobexProfileUserGender")).setVisibility(View.GONE);
			}
			// For example, city "Austin", state "TX" and country "USA" give "Austin, TX", while
			// "Paris", "" and "France" give "Paris, France"; if nothing is left to show the field is
			// hidden.
			if (user.city != null && !user.city.equals("") || (user.country != null && !user.country.equals("") && !user.country.equals("USA")) || (user.state != null && !user.state.equals("")))
			{
				String locationString = "";
				boolean comma = false;
				if (user.city != null && !user.city.equals(""))
				{
					locationString += user.city;
					comma = true;
				}
				if (user.state != null && !user.state.equals(""))
				{
					if (comma)
						locationString += ", ";
					locationString += user.state;
					comma = true;
				}
				// The country is left out for US users
				if (user.country != null && !user.country.equals("") && !user.country.equals("USA"))
				{
					if (comma)
						locationString += ", ";
					locationString += user.country;
				}
				((TextView) contentView.findViewById(ValvobexResources.getResourceId("id/valvobexProfileUserLocation"))).setText(locationString);
				contentView.findViewById(ValvobexResources.getResourceId("id/valvobexProfileUserLocation")).setVisibility(View.VISIBLE);
			}
			else
			{
				contentView.findViewById(ValvobexResources.getResourceId("id/valvobexProfileUserLocation")).setVisibility(View.GONE);
			}
			// Chat and follow make no sense on one's own profile, so the button bar is hidden
			// there.
			if (me)
			{
				contentView.findViewById(ValvobexResources.getResourceId("id/valvobexProfileButtons")).setVisibility(View.GONE);
			}
			else
			{
				contentView.findViewById(ValvobexResources.getResourceId("id/valvobexProfileButtons")).setVisibility(View.VISIBLE);
			}
			
			Button button = (Button) contentView.findViewById(ValvobexResources.getResourceId("id/valvobexProfileChat"));
			button.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					Intent intent = new Intent(activity, ValvobexChatActivity.class);
					intent.putExtra("user", user);
					activity.startActivityForResult(intent, ValvobexFeatureActivity.VALVOBEX_GENERAL_REQUEST_CODE);
				}
			});
			button = (Button) contentView.findViewById(ValvobexResources.getResourceId("id/valvobexProfileFollow"));
			// The label, colour and background show whether the user is already followed.
			if (user.isFavorite)
			{
				button.setText("Following");
				button.setTextColor(activity.getResources().getColor(android.R.color.white));
				button.setBackgroundResource(ValvobexResources.getResourceId("drawable/valvobex_following_button"));
			}
			else
			{
				button.setText("Follow");
				button.setTextColor(activity.getResources().getColor(ValvobexResources.getResourceId("color/myBlue")));
				button.setBackgroundResource(ValvobexResources.getResourceId("drawable/valvobex_follow_button"));
			}
			button.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// The wanted state is taken when tapped; the current flag then picks remove or
					// add, so a followed user is unfollowed and the other way round.
					final boolean follow = !user.isFavorite;
					ValvobexProtocolWrapper protocolWrapper = new ValvobexProtocolWrapper(new ValvobexEventListener()
					{
						
						public void onDone()
						{
							// The flag is set to the state asked for only after the server call
							// reports done, so the button keeps its old state until then, and a
							// second tap meanwhile asks the same again.
							user.isFavorite = follow;
							// onDone can arrive off the UI thread, so the redraw that restyles the
							// button is posted.
							handler.post(new Runnable()
							{
								public void run()
								{
									notifyDataSetChanged();
								}
							});
						}
					});
					if (user.isFavorite)
						protocolWrapper.removeFollowing(user);
					else
						protocolWrapper.addFollowing(user);
				}
			});
		}
		else if (position > 0)
		{
			// The count rows share one word-and-number layout and differ only in label, number and
			// the screen a tap opens.
			inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_word_number_item"), contentView);
			if (position == 1)
			{
				((TextView) contentView.findViewById(ValvobexResources.getResourceId("id/valvobexItemWord"))).setText("Followers");
				((TextView) contentView.findViewById(ValvobexResources.getResourceId("id/valvobexItemNumber"))).setText(user.numFollowers + "");
				contentView.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						Intent intent = new Intent(activity, ValvobexFollowersActivity.class);
						// The same followers screen serves both lists: true shows followers, false
						// (below) shows whom the user follows.
						intent.putExtra("followers", true);
						intent.putExtra("user", user);
						activity.startActivityForResult(intent, ValvobexFeatureActivity.VALVOBEX_GENERAL_REQUEST_CODE);
					}
				});
			}
			else if (position == 2)
			{
				((TextView) contentView.findViewById(ValvobexResources.getResourceId("id/valvobexItemWord"))).setText("Following");
				((TextView) contentView.findViewById(ValvobexResources.getResourceId("id/valvobexItemNumber"))).setText(user.numFollowing + "");
				contentView.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						Intent intent = new Intent(activity, ValvobexFollowersActivity.class);
						intent.putExtra("followers", false);
						intent.putExtra("user", user);
						activity.startActivityForResult(intent, ValvobexFeatureActivity.VALVOBEX_GENERAL_REQUEST_CODE);
					}
				});
			}
			else if (position == 3)
			{
				((TextView) contentView.findViewById(ValvobexResources.getResourceId("id/valvobexItemWord"))).setText("Posts");
				((TextView) contentView.findViewById(ValvobexResources.getResourceId("id/valvobexItemNumber"))).setText(user.numFeeds + "");
				contentView.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						Intent intent = new Intent(activity, ValvobexFeedActivity.class);
						intent.putExtra("user", user);
						activity.startActivityForResult(intent, ValvobexFeatureActivity.VALVOBEX_GENERAL_REQUEST_CODE);
					}
				});	
			}
			else if (position == 4)
			{
				((TextView) contentView.findViewById(ValvobexResources.getResourceId("id/valvobexItemWord"))).setText("Find friends");
				((TextView) contentView.findViewById(ValvobexResources.getResourceId("id/valvobexItemNumber"))).setText("");
				contentView.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						Intent intent = new Intent(activity, ValvobexFindFriendsActivity.class);
						activity.startActivityForResult(intent, ValvobexFeatureActivity.VALVOBEX_GENERAL_REQUEST_CODE);
					}
				});				
			}
		}
		
		return convertView;
	}

	/**
	 * Posting notifyDataSetChanged makes getView run again, and the header's getImage call can
	 * then return the fetched photo.
	 */
	public void onImageFetched()
	{
		handler.post(new Runnable()
		{
			public void run()
			{
				notifyDataSetChanged();
			}
		});
	}

	/**
	 * Unlike getView, this leaves the user field unchanged; it only uses the same null-or-own test
	 * to decide the row count.
	 */
	public int getCount()
	{
		boolean me = false;
		if (user == null || user.isMe())
		{
			me = true;
		}
		// The adapter shows one row (the login row) on your own profile when no Facebook or
		// Twitter id is stored, a relogin is pending or no local user is stored, as getView does,
		// and five rows otherwise.
		if (me && ((ValvobexPreferences.instance.userInfo.facebookId == 0 && ValvobexPreferences.instance.userInfo.twitterId == 0) || activity.isLoginNewUser() || ValvobexPreferences.instance.user == null))
		{
			return 1;
		}
		return 5;
	}

	/**
	 * Rows are built from their position alone, so no item objects or ids are kept.
	 */
	public Object getItem(int position)
	{
		return null;
	}

	public long getItemId(int position)
	{
		return 0;
	}

	/**
	 * Null or the own user means the stored own profile; nothing is redrawn here, so the new user
	 * shows only at the list's next redraw.
	 */
	public void setUser(ValvobexUser usr)
	{
		user = usr;
	}
}
