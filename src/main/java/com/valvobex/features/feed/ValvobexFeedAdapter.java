/*
 * Fills one feed row inside the row frame supplied by ValvobexItemAdapter: the sender's display
 * name, the message text, a relative time, and the sender's photo from the image repository, with
 * a placeholder drawable until that photo is available.
 */
package com.valvobex.features.feed;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvobex.api.ValvobexFeedMessage;
import com.valvobex.features.ValvobexItemAdapter;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexTimeUtils;

public class ValvobexFeedAdapter extends ValvobexItemAdapter<ValvobexFeedMessage> 
{
	public ValvobexFeedAdapter(Context context)
	{
		super(context);
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View view = super.getView(position, convertView, parent);

		// Emptied before inflating so a recycled row does not keep the views of the row it showed
		// before.
		contentView.removeAllViewsInLayout();

		// A null list or a position past its end leaves the content area empty instead of failing.
		if (objects != null && position < objects.size())
		{
			inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_feed_item"), contentView);

			ValvobexFeedMessage message = objects.get(position);

			TextView textView = (TextView)contentView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemUserName"));
			textView.setText(ValvobexDisplayUtils.getDisplayName(message.sender));

			textView = (TextView)contentView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemMessage"));
			textView.setText(message.message);

			textView = (TextView)contentView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemTime"));
			String displayTime = ValvobexTimeUtils.getServerTimeIntervalString(message.time);
			textView.setText(displayTime);
			
		  	// getImage gives null until the photo has been fetched, so the placeholder is shown
		  	// meanwhile.
		  	Bitmap bitmap = imageRepository.getImage(message.sender.photoUrl);
        	ImageView imageView = (ImageView)contentView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemUserImage"));
			if (bitmap != null)
				imageView.setImageBitmap(bitmap);
			else
				imageView.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_user_empty"));
		}

		return view;
	}
}
