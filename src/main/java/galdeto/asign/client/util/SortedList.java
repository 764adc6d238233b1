package galdeto.asign.client.util;

import java.util.ArrayList;

public class SortedList<T> extends ArrayList<T>
{
	/**
	 * Elements must be mutually Comparable, else this throws ClassCastException.
	 */
	public void insertSorted( T item )
	{
		int idx = insertPoint(item);
		add(idx, item);
	}

	// binary search for the index at which the item keeps the list sorted
	@SuppressWarnings( { "unchecked", "rawtypes" } )
	private int insertPoint( T item )
	{
		int low = 0;
		int high = size() - 1;

		while( low <= high )
		{
			final int mid = ( low + high ) >>> 1;
			T midVal = get(mid);
			int cmp = ( (Comparable) midVal ).compareTo(item);

			if( cmp < 0 )
			{
				low = mid + 1;
			}
			else if( cmp > 0 )
			{
				high = mid - 1;
			}
			else
			{
				return mid;
			}
		}
		// With no equal element, low is where the item belongs, e.g. 4 into [1,3,5] gives 2.
		return low;
	}
}
