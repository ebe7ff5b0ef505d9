/*
 * Adapts a single feed message to a list of one or two rows. Row 0 shows the message with its
 * optional link image, sender photo, reply-to line, and share, reply, resend and delete actions.
 * Row 1 appears only when the message has been resent; it shows the resend count and opens the
 * resenders list. Actions start activities through the owning ValvobexOneFeedActivity, and the
 * resend and delete confirmations finish it when the server call is done. The image repository
 * calls back into onImageFetched, which redraws the rows so fetched images replace placeholders
 * and progress indicators.
 */
package com.valvobex.features.feed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexFeedMessage;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.facebook.ValvobexFacebookAgent;
import com.valvobex.features.ValvobexComposeActivity;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.profile.ValvobexProfileActivity;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexImageRepository;
import com.valvobex.utils.ValvobexImageRepositoryListener;
import com.valvobex.utils.ValvobexTimeUtils;

public class ValvobexOneFeedAdapter extends BaseAdapter implements ValvobexImageRepositoryListener
{
	private LayoutInflater inflater;
	/**
	 * Null until setMessage; while null getCount is 0, so getView is not asked for any row.
	 */
	private ValvobexFeedMessage message = null;
	/**
	 * Points at the content area of the row most recently drawn; each getView call reassigns it.
	 */
	private ViewGroup contentView;
	/**
	 * Serves sender photos and link images; built with this adapter as its listener so each
	 * fetched image leads to onImageFetched.
	 */
	ValvobexImageRepository imageRepository;
	/**
	 * Created on the thread that builds the adapter, the activity's onCreate, so runnables posted
	 * to it run on the UI thread.
	 */
	Handler handler = new Handler();
	private ValvobexOneFeedActivity activity;

	public ValvobexOneFeedAdapter(ValvobexOneFeedActivity activity)
	{
		inflater = LayoutInflater.from(activity);
		this.activity = activity;

		imageRepository = new ValvobexImageRepository(activity, this);
	}

	@Override
	public int getCount() 
	{
		// One row for the message plus the resenders row when resends is non-zero: resends 3 gives
		// 2 rows, and resends 0 gives 1.
		if (message == null)
			return 0;
		else if (message.resends != 0)
			return 2;
		else
			return 1;
	}

	/**
	 * Rows are built from message directly, so item lookups and ids are not used.
	 */
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		// Android may pass back a used row; placeholders, background, padding and content are
		// reset on every call so nothing from an earlier position remains.
		if (convertView == null)
			convertView = inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_list_item"), null);

		contentView = (ViewGroup)convertView.findViewById(ValvobexResources.getResourceId("id/valvobexListItemContent"));

		convertView.findViewById(ValvobexResources.getResourceId("id/valvobexListItemTopPlaceholder")).setVisibility(View.VISIBLE);
		convertView.findViewById(ValvobexResources.getResourceId("id/valvobexListItemBottomPlaceholder")).setVisibility(View.VISIBLE);
		RelativeLayout layout = (RelativeLayout)convertView.findViewById(ValvobexResources.getResourceId("id/valvobexListItemContent"));
		layout.setBackgroundResource(ValvobexResources.getResourceId("drawable/valvobex_item_single"));
		layout.setPadding(0, 0, 0, 0);

		// Emptied before the position's layout is inflated; otherwise a reused row would stack one
		// layout on another.
		contentView.removeAllViewsInLayout();

		// The message itself
		if (position == 0)
		{
			inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_one_feed_item"), contentView);

			TextView textView = (TextView)contentView.findViewById(ValvobexResources.getResourceId("id/valvobexOneFeedItemMessage"));
			textView.setText(message.message);

			textView = (TextView)contentView.findViewById(ValvobexResources.getResourceId("id/valvobexOneFeedItemUrl"));
			ImageView imageView = (ImageView)contentView.findViewById(ValvobexResources.getResourceId("id/valvobexOneFeedImage"));
			// With a link, its text and image area are shown and the progress indicator stays
			// until the repository has the bitmap; then onImageFetched redraws and this branch
			// hides the indicator.
			if (message.externalLink != null && !message.externalLink.equals(""))
			{
				textView.setText(message.externalLink);
				textView.setVisibility(View.VISIBLE);
				imageView.setVisibility(View.VISIBLE);
				Bitmap bitmap = imageRepository.getImage(message.externalLink);
				if (bitmap != null)
				{
					imageView.setImageBitmap(bitmap);
					contentView.findViewById(ValvobexResources.getResourceId("id/valvobexOneFeedImageProgress")).setVisibility(View.GONE);
				}
				else
				{
					contentView.findViewById(ValvobexResources.getResourceId("id/valvobexOneFeedImageProgress")).setVisibility(View.VISIBLE);
				}
			}
			else
			{
				// Without a link, both the URL text and the whole image area are hidden.
				textView.setVisibility(View.GONE);
				contentView.findViewById(ValvobexResources.getResourceId("id/valvobexOneFeedImageLayout")).setVisibility(View.GONE);
			}


			Bitmap bitmap = imageRepository.getImage(message.sender.photoUrl);
			ImageView userImage = (ImageView)contentView.findViewById(ValvobexResources.getResourceId("id/valvobexOneFeedUserImage"));
			if (bitmap != null)
				userImage.setImageBitmap(bitmap);
			else
				userImage.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_user_empty"));

			// Opens the sender's profile by passing the sender as the "user" extra.
			userImage.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					Intent intent = new Intent(activity, ValvobexProfileActivity.class);
					intent.putExtra("user", message.sender);
					activity.startActivityForResult(intent, ValvobexFeatureActivity.VALVOBEX_GENERAL_REQUEST_CODE);
				}
			});

			// Check for replyTo
			if (message.replyTo != 0)
			{
				contentView.findViewById(ValvobexResources.getResourceId("id/valvobexOneFeedInReplyToLayout")).setVisibility(View.VISIBLE);

				textView = (TextView)contentView.findViewById(ValvobexResources.getResourceId("id/valvobexOneFeedInReplyToUser"));
				textView.setText(ValvobexDisplayUtils.getDisplayName(message.replyToUser));

				contentView.findViewById(ValvobexResources.getResourceId("id/valvobexOneFeedInReplyToLayout")).setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v) 
					{
						Intent intent = new Intent(activity, ValvobexOneFeedActivity.class);
						intent.putExtra("feedId", message.replyTo);
						activity.startActivityForResult(intent, ValvobexFeatureActivity.VALVOBEX_GENERAL_REQUEST_CODE);
					}

				});
			}
			else
				contentView.findViewById(ValvobexResources.getResourceId("id/valvobexOneFeedInReplyToLayout")).setVisibility(View.GONE);

			textView = (TextView)contentView.findViewById(ValvobexResources.getResourceId("id/valvobexOneFeedUserName"));
			textView.setText(ValvobexDisplayUtils.getDisplayName(message.sender));

			textView = (TextView)contentView.findViewById(ValvobexResources.getResourceId("id/valvobexOneFeedTime"));
			String displayTime = ValvobexTimeUtils.getServerTimeIntervalString(message.time);
			textView.setText(displayTime);

			ImageButton shareButton = (ImageButton)contentView.findViewById(ValvobexResources.getResourceId("id/valvobexOneFeedShare"));
			ImageButton replyButton = (ImageButton)contentView.findViewById(ValvobexResources.getResourceId("id/valvobexOneFeedReply"));
			replyButton.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v) 
				{
					Intent intent = new Intent(activity, ValvobexComposeActivity.class);
					// The composed text comes back through ValvobexOneFeedActivity.onComposeResult
					// as a reply to this message.
					activity.startActivityForResult(intent, ValvobexFeatureActivity.VALVOBEX_COMPOSE_REQUEST_CODE);							
				}

			});

			ImageButton button = (ImageButton)contentView.findViewById(ValvobexResources.getResourceId("id/valvobexOneFeedResend"));
			button.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					// Both dialog buttons share one listener, and only the positive button acts.
					DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
							case DialogInterface.BUTTON_POSITIVE:
								ValvobexProtocolWrapper wrapper = new ValvobexProtocolWrapper(new ValvobexEventListener()
								{									
									@Override
									public void onDone()
									{
										activity.finish();
									}
								});
								
								// Resends by originalId, shows progress, and the wrapper's onDone
								// closes the screen.
								wrapper.resendFeed(message.originalId);
								activity.setProgressBar(true);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								break;
							}
						}
					};

					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setMessage("Resend this message?").setPositiveButton("Resend", dialogClickListener)
					.setNegativeButton("Oops, no", dialogClickListener).show();
				}
			});

			shareButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					// Only index 0 acts; choosing Twitter or Cancel just closes the dialog.
					final CharSequence[] items = {"Facebook", "Twitter", "Cancel"};

					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle("Share");
					builder.setItems(items, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int item) 
						{
							if (item == 0)
							{
								// The post carries the link as its URL when there is one,
								// otherwise the sender's photo URL.
								String url = message.sender.photoUrl;
								if (message.externalLink != null && !message.externalLink.equals(""))
									url = message.externalLink;
								ValvobexFacebookAgent.instance.post(activity, message.message, url);
							}
						}
					});

					AlertDialog alert = builder.create();
					alert.show();
				}
			});

			// System senders cannot be resent or replied to: both buttons are disabled and drawn
			// half transparent, alpha 128 on ImageView's 0 to 255 scale.
			if (message.sender.isSystem())
			{
				button.setEnabled(false);						
				button.setAlpha(128);
				
				replyButton.setEnabled(false);						
				replyButton.setAlpha(128);
			}

			View trashButton = contentView.findViewById(ValvobexResources.getResourceId("id/valvobexOneFeedTrash"));
			trashButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
							case DialogInterface.BUTTON_POSITIVE:
								ValvobexProtocolWrapper wrapper = new ValvobexProtocolWrapper(new ValvobexEventListener()
								{									
									@Override
									public void onDone()
									{
										activity.finish();
									}
								});
								// Deletes by originalId after confirmation, and the wrapper's
								// onDone closes the screen.
								wrapper.deleteFeed(message.originalId);
								activity.setProgressBar(true);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								break;
							}
						}
					};

					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setMessage("Delete this message?").setPositiveButton("Delete", dialogClickListener)
					.setNegativeButton("Oops, no", dialogClickListener).show();

				}

			});

			// If its myfeed, allow deletion
			if (ValvobexPreferences.instance.userInfo.userId.equals(message.sender.userId))
			{
				trashButton.setVisibility(View.VISIBLE);
			}
			else
			{
				trashButton.setVisibility(View.GONE);
			}


			// Row 0 has no click action of its own; clearing the listener keeps a reused row from
			// carrying row 1's handler.
			contentView.setOnClickListener(null);	
		}
		else if (position == 1)
		{
			// The resenders row shows a label with the count and opens the resenders list for this
			// message's originalId.
			inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_word_number_item"), contentView);

			TextView textView = (TextView)contentView.findViewById(ValvobexResources.getResourceId("id/valvobexItemWord"));
			textView.setText("Resenders");

			textView = (TextView)contentView.findViewById(ValvobexResources.getResourceId("id/valvobexItemNumber"));
			textView.setText(message.resends + "");

			contentView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					Intent intent = new Intent(activity, ValvobexResendersActivity.class);
					intent.putExtra("feedId", message.originalId);
					activity.startActivityForResult(intent, ValvobexFeatureActivity.VALVOBEX_GENERAL_REQUEST_CODE);
				}
			});
		}

		return convertView;
	}

	@Override
	public void onImageFetched()
	{
		// Posting through the handler runs the refresh on the UI thread whichever thread the
		// repository calls from; the redraw asks the repository again and now receives the bitmap.
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				notifyDataSetChanged();
			}
		});	
	}

	/**
	 * Only stores the message; the list redraws after notifyDataSetChanged, which
	 * ValvobexOneFeedActivity.updateList calls.
	 */
	public void setMessage(ValvobexFeedMessage message)
	{
		this.message = message;		
	}
}
