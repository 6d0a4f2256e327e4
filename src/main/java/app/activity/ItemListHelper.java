/*
 * Static helpers for ordering ImageInfo entries, each a filter with its icon. They join keys into
 * a comma-separated order string, reorder entries through a dialog that works on copies, and apply
 * a saved order string. Entries are matched by filter reference, not by key.
 */
package app.activity;

import android.content.Context;

import filter.ImageFilter;
import logging.Logger;

public abstract class ItemListHelper
{
	/**
	 * For keys "a" and "b" this gives "a,b"; an empty array gives "".
	 */
	public static String joinNames(ImageInfo[] array)
	{
		String names = "";
		for (int i = 0; i < array.length; i++)
		{
			names += (i > 0 ? "," : "") + array[i].info.getKey();
		}
		return names;
	}
	
	/**
	 * The dialog edits the temp copies, and items changes only on confirm. Reset rebuilds temp in
	 * originalOrder, whose length must be at least that of items, and dismiss clears temp. A
	 * filter not found in items leaves its temp slot as it was.
	 */
	public static void reorderWithDialog(final Context context, final ImageFilter[] originalOrder, final ImageInfo[] items, final Runnable onDone)
	{
		final int length = items.length;
		final ImageInfo[] temp = new ImageInfo[length];
		for (int i = 0; i < length; i++)
		{
			ImageInfo item = temp[i] = new ImageInfo();
			item.info = items[i].info;
			item.icon = items[i].icon;
		}
		
		OrderDialog.OrderDialogListener listener = new OrderDialog.OrderDialogListener()
		{
			public String formatInfo(Context context, ImageInfo option)
			{
				return option.info.getLabel();
			}
			
			@Override
			public String formatItem(Context context, Object option)
			{
				return formatInfo(context, (ImageInfo) option);
			}
			
			@Override
			public void onConfirm()
			{
				for (int i = 0; i < length; i++)
				{
					items[i].info = temp[i].info;
					items[i].icon = temp[i].icon;
				}
				try
				{
					// Exceptions from the callback are logged so confirm still completes.
					onDone.run();
				}
				catch (Exception e)
				{
					Logger.error(e);
				}
			}
			
			@Override
			public void onReset()
			{
				for (int i = 0; i < length; i++)
				{
					ImageFilter info = originalOrder[i];
					for (int j = 0; j < items.length; j++)
					{
						ImageInfo item = items[j];
						if (item.info == info)
						{
							temp[i].info = item.info;
							temp[i].icon = item.icon;
							break;
						}
					}
				}
			}
			
			@Override
			public void onDismiss()
			{
				for (int i = 0; i < length; i++)
				{
					ImageInfo item = temp[i];
					item.info = null;
					item.icon = null;
					temp[i] = null;
				}
			}
		};
		OrderDialog.showOrderDialog(context, temp, 1, listener);
	}
	
	/**
	 * Delegates to ArgReorderer with each filter's key as the sort key, filling sorted from the
	 * order string.
	 */
	public static void sortByName(String ids, final ImageFilter[] items, ImageFilter[] sorted)
	{
		ArgReorderer reorder = new ArgReorderer()
		{
			
			@Override
			public String keyOf(Object item)
			{
				return nameOf((ImageFilter) item);
			}
			
			public String nameOf(ImageFilter value)
			{
				return value.getKey();
			}
			
		};
		
		reorder.reorder(ids, items, sorted);
	}
	
	/**
	 * Fills each position with the copied entry whose filter is sorted[i] and returns true if any
	 * entry moved; for example, items A,B sorted as B,A become B,A and return true. If sorted[i]
	 * matches no entry, items[i] stays as it was.
	 */
	public static boolean reorderItems(String order, ImageFilter[] names, ImageInfo[] items)
	{
		final int length = names.length;
		ImageFilter[] sorted = new ImageFilter[length];
		sortByName(order, names, sorted);
		
		ImageInfo[] temp = new ImageInfo[length];
		for (int i = 0; i < length; i++)
		{
			ImageInfo info = temp[i] = new ImageInfo();
			info.info = items[i].info;
			info.icon = items[i].icon;
		}
		
		boolean changed = false;
		for (int i = 0; i < length; i++)
		{
			ImageFilter name = sorted[i];
			for (int j = 0; j < length; j++)
			{
				ImageInfo data = temp[j];
				if (data.info == name)
				{
					items[i].info = data.info;
					items[i].icon = data.icon;
					if (i != j) changed = true;
					break;
				}
			}
		}
		
		// The temporary copies are cleared once the reorder is applied.
		for (int i = 0; i < length; i++)
		{
			ImageInfo data = temp[i];
			data.info = null;
			data.icon = null;
			temp[i] = null;
		}
		
		return changed;
	}
}
