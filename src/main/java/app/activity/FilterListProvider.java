/*
 * Gathers filters from four sources into one flat list, grouped by an id and a localised title.
 * Only filters that are not hidden and have flag bit 0x800 set are kept, and each is tagged with
 * its group id as its category. Groups are indexed 0 to 3 in build order, and getIndex maps a
 * filter's category back to that index. configure and createFilter round-trip a filter's
 * parameters through a PresetEntry string stored under "category.key".
 */
package app.activity;

import android.content.Context;

import filters.FilterLibrary;
import app.filter.FilterRegistry;
import filter.EntryUtils;
import filter.FilterParameter;
import filter.ImageFilter;
import app.shape.BitmapEffect;
import app.shape.FilterData;
import app.database.SettingsDatabase.PresetEntry;
import app.stringkeys.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

public class FilterListProvider extends BitmapEffect
{
	private final ArrayList items;
	private final String[] titles;
	private final String[] ids;
	private int count;
	
	public FilterListProvider(Context context)
	{
		// count is the write index while building and ends at 4, the number of groups; the arrays
		// are sized for exactly four groups.
		count = 0;
		ids = new String[4];
		titles = new String[4];
		items = new ArrayList();
		
		ids[count]  = "Filter.Effect";
		titles[count] = ResourceUtils.getString(context, 498);
		ImageFilter[] filters = FilterRegistry.createFilters(context);
		for (ImageFilter e : filters)
		{
			if (e.isHidden() || (0x800 & e.getFlags()) == 0) continue;
			e.setCategory(ids[count]);
			items.add(e);
		}
		
		ids[++count] = "Filter.Effect2";
		titles[count] = ResourceUtils.getString(context, 499);
		filters = app.filter2.FilterList.getFilters(context);
		for (ImageFilter e : filters)
		{
			if (e.isHidden() || (0x800 & e.getFlags()) == 0) continue;
			e.setCategory(ids[count]);
			items.add(e);
		}
		
		ids[++count] = "Filter.Frame";
		titles[count] = ResourceUtils.getString(context, 500);
		filters = app.effects.FilterList.createFilters(context);
		for (ImageFilter e : filters)
		{
			if (e.isHidden() || (0x800 & e.getFlags()) == 0) continue;
			e.setCategory(ids[count]);
			items.add(e);
		}
		
		ids[++count] = "Filter.Correction";
		titles[count] = ResourceUtils.getString(context, 590);
		filters = FilterLibrary.getAll(context);
		for (ImageFilter e : filters)
		{
			if (e.isHidden() || (0x800 & e.getFlags()) == 0) continue;
			e.setCategory(ids[count]);
			items.add(e);
		}
		++count;
	}
	
	@Override
	public ArrayList getOptionsList()
	{
		return items;
	}
	
	@Override
	public String getLabel(int i)
	{
		// Out-of-range indexes return "???".
		return i >= 0 && i < count ? titles[i] : "???";
	}
	
	@Override
	public String[] getNames()
	{
		return titles;
	}
	
	@Override
	public int getIndex(ImageFilter info)
	{
		for (int i = 0; i < count; i++)
			if (ids[i].equals(info.getCategory())) return i;
		// An unknown category falls back to group 0.
		return 0;
	}
	
	@Override
	public void configure(ImageFilter info, FilterData data)
	{
		// Cleared first, so a null filter leaves the data empty.
		data.clear();
		if (info == null) return;
		PresetEntry entry = new PresetEntry();
		for (FilterParameter p : (List<FilterParameter>) info.getParameters()) 
			EntryUtils.writeParameter(entry, p);
		String dump = entry.serializeData();
		// The name has the form "Filter.Frame." followed by the key, and a null serialisation is
		// stored as an empty string.
		data.set(info.getCategory() + "." + info.getKey(), dump != null ? dump : "");
	}
	
	/**
	 * Returns the shared instance from items with its parameters overwritten from the saved data,
	 * not a new copy; an unmatched name returns null.
	 */
	@Override
	public ImageFilter createFilter(FilterData data)
	{
		if (data == null || !data.isValid()) return null;
		String id = data.getName();
		ImageFilter f;
		
		for (Object obj : items)
		{
			f = (ImageFilter) obj;
	    	if (id.equals(f.getCategory() + "." + f.getKey()))
	    	{
				PresetEntry entry = new PresetEntry();
		    	entry.parseData(data.getData());
		    	for (FilterParameter p : (List<FilterParameter>) f.getParameters())
		    		EntryUtils.readParameter(entry, p);
	    		return f;
	    	}
		}
		return null;
	}
	
	@Override
	public String describe(ImageFilter info)
	{
		return info != null ? info.getCategory() : null;
	}
}
