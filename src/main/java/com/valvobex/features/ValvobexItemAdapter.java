/*
 * Base list adapter for feature screens. It holds the item list, inflates a shared row frame and
 * styles it as part of a grouped card by its position, and leaves subclasses to fill contentView
 * with the item's content. An image repository created with this adapter as its listener reports
 * fetched images, and each report triggers a redraw on the thread that created the adapter.
 */
package com.valvobex.features;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexImageRepository;
import com.valvobex.utils.ValvobexImageRepositoryListener;

import java.util.List;

public abstract class ValvobexItemAdapter<T> extends BaseAdapter implements ValvobexImageRepositoryListener
{
	protected LayoutInflater inflater;
	/**
	 * Null until the first addObjects or setObjects; getCount treats null as an empty list.
	 */
	protected List<T> objects= null;
	protected ValvobexImageRepository imageRepository;
	protected Context context;
	/**
	 * Each getView call sets this to the current row's content container, so a subclass must read
	 * it right after super.getView and before the next row is built.
	 */
	protected ViewGroup contentView;
	
	Handler handler= new Handler();	//This handler is used to perform updates of the views from the correct thread
	
	public ValvobexItemAdapter(Context context)
	{
		inflater = LayoutInflater.from(context);
		this.context=context;
		imageRepository= new ValvobexImageRepository(context, this);
	}
	
	public void addObject(T object)
	{
		// New items go to the front at index 0, and the list must already exist.
		this.objects.add(0,object);	
	}
	
	public void addObjects(List<T> objects)
	{
		if (this.objects==null)
		{
			// The first list is kept by reference, not copied, so later additObjects or addObject
			// calls also change the caller's list.
			this.objects=objects;
		}
		else
		{
			this.objects.addAll(objects);
		}
	}
	
	public void setObjects(List<T> objects)
	{
		this.objects= objects;
	}
	
	public List<T> getObjects()
	{
		return objects;
	}
	
	public Object getItem(int position)
	{
		return null;
	}

	public long getItemId(int position)
	{
		return 0;
	}
	
	public int getCount()
	{
		return objects==null ? 0 : objects.size();
	}
	
	protected void setBackground(int position, View view)
	{
		RelativeLayout topPlaceholder= (RelativeLayout) view.findViewById(ValvobexResources.getResourceId("id/valvobexListItemTopPlaceholder"));
		// Both spacers are reset to visible first, because a recycled row may have had one hidden
		// for an earlier position.
		topPlaceholder.setVisibility(View.VISIBLE);
		RelativeLayout bottomPlaceholder= (RelativeLayout) view.findViewById(ValvobexResources.getResourceId("id/valvobexListItemBottomPlaceholder"));
		bottomPlaceholder.setVisibility(View.VISIBLE);
		RelativeLayout background= (RelativeLayout) view.findViewById(ValvobexResources.getResourceId("id/valvobexListItemContent"));
		

		// A single row gets the single shape. With several rows, the first gets the top shape, the
		// last gets the bottom shape, and the middle rows hide both spacers. For three items,
		// positions 0, 1 and 2 get top, middle and bottom.
		if (objects.size()==1)
		{
			background.setBackgroundResource(ValvobexResources.getResourceId("drawable/valvobex_item_single"));
		}
		else if (position==0)
		{
			bottomPlaceholder.setVisibility(View.GONE);
			background.setBackgroundResource(ValvobexResources.getResourceId("drawable/valvobex_item_top"));
		}
		else if (position==objects.size()-1)
		{
			topPlaceholder.setVisibility(View.GONE);
			background.setBackgroundResource(ValvobexResources.getResourceId("drawable/valvobex_item_bottom"));
		}
		else
		{
			topPlaceholder.setVisibility(View.GONE);
			bottomPlaceholder.setVisibility(View.GONE);
			background.setBackgroundResource(ValvobexResources.getResourceId("drawable/valvobex_item_middle"));
		}
		// Padding is cleared after setBackgroundResource, because a nine-patch background applies
		// its own padding to the view.
		background.setPadding(0, 0, 0, 0);
	}
	
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		if (objects!=null)
		{
			// A row passed in as convertView is reused; only a missing one is inflated.
			if (convertView== null)
			{
				convertView= inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_list_item"),null);
			}
			
			contentView= (ViewGroup) convertView.findViewById(ValvobexResources.getResourceId("id/valvobexListItemContent"));
			setBackground(position, convertView);			
			return convertView;
		}
		else
		{
			return null;
		}
	}
	
	public void onImageFetched()
	{
		// Each fetched image redraws the whole list, so getView runs again and can now get the
		// image from imageRepository.getImage.
		handler.post(new Runnable()
		{
			public void run()
			{
				notifyDataSetChanged();
			}
		});
	}



	
}
