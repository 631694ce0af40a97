package com.belneza.RADialer.search;

import android.database.AbstractCursor;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import java.util.Hashtable;

/**
 * Used to return the result of a search in a format that can be presented to third parties.
 * The caller is responsible for closing this object after use   
 * 
 */
public abstract class SearchResultSet<T> extends AbstractCursor {
	
    /**
     * The id is read from the underlying cursor by this column name, so that cursor must have an
     * "_id" column.
     */
    public static final String ID_COLUMN_NAME = "_id";

	/**
	 * Virtual columns: 0 is the row id and 1 is the indexing string. Column 2 is counted but holds
	 * no value, so its getters throw.
	 */
	private static final int ID_COLUMN_IDX = 0;
    private static final int INDEX_COLUMN_IDX = 1;
	private static final int COLUMN_COUNT = 3;
	
	private Cursor mCursor;
	private int mIndexingColumn;
	/**
	 * Cached objects are keyed by row position and dropped on close.
	 */
	private Hashtable<Integer, T> mCache;
	
	/**
	 * Constructor
	 * @param c the underlying cursor
	 * @param idxC the column of the underlying cursor used for indexing
	 */
	public SearchResultSet(Cursor c, int idxC) {
		mCache = new Hashtable<Integer, T>();
		mCursor = c;
		mIndexingColumn = idxC;
		
		if (c != null) {
			// Puts the underlying cursor on its first row. An empty cursor is only logged and is
			// not treated as an error.
			if (!c.moveToFirst())
				Log.i("SearchResultSet", "SearchResultSet() - empty cursor");
		}
	}

	/**
	 * Returns a reference to the indexing cursor
	 */
	protected final Cursor getCursor() {
	    return mCursor;
	}
	
	/**
	 * Retrieves a reference to the object at the current position,
	 * populating and caching it on first access
	 * 
	 * @return the object, or null if it could not be populated
	 */
	public final T getObject() {
    	int pos = getPosition();
    	T object = mCache.get(pos);
    	if (object == null) {
    		synchronized (mCache) {
        		// A null result is not cached, so populateObject runs again on the next access to
        		// that row.
        		if ((object = populateObject()) != null)
        			mCache.put(pos, object);
			}
    		
    	}
    	return object;
    }
	
	protected abstract T populateObject();

	@Override
	public void close() {
		// After close, mCursor is null, so getCount falls back to getResultSize.
		super.close();
		if (mCursor != null) {
			mCursor.close();
			mCursor = null;
		}
		mCache.clear();
	}
	
	/**
	 * @return the number of columns of this result set
	 */
	@Override
	public int getColumnCount() {
	    return COLUMN_COUNT;
	}
	
	/**
	 * @return number of rows of data in the underlying cursor
	 */
	@Override
	public final int getCount() {
		// Without an underlying cursor, subclasses supply the row count by overriding
		// getResultSize.
		return mCursor == null ? getResultSize() : mCursor.getCount();
	}
	
	/**
	 * This method is used to return the number of data
	 * items returned as a result of a search
	 * @return the number of data items returned as a result of a search
	 */
	public int getResultSize() {
		// The default of 0 makes a result set without a cursor empty.
		return 0;
	}
	
	/**
	 * Always throws SQLException, no column holds a double value.
	 * 
	 * @param column the column from were the double value should be read
	 */
	@Override
	public final double getDouble(int column) {
		throwNullColumnValueException(column, Double.class);
		return 0;
	}

	/**
	 * Always throws SQLException, no column holds a float value.
	 * @param column the column from were the float value should be read
	 */
	@Override
	public final float getFloat(int column) {
		throwNullColumnValueException(column, Float.class);
		return 0;
	}

	/**
	 * Always throws SQLException, no column holds an int value.
	 * @param column the column from were the int value should be read
	 */
	@Override
	public final int getInt(int column) {
		throwNullColumnValueException(column, Integer.class);
		return 0;
	}

	/**
	 * @return the row id of the underlying cursor for the id column. Throws SQLException
	 *         for any other column or when there is no underlying cursor.
	 * @param column the column from were the long value should be read
	 */
	@Override
	public final long getLong(int column) {
	    long id;
	    if (mCursor == null || column != ID_COLUMN_IDX) {
	        throwNullColumnValueException(column, Long.class);
		    id = 0;
	    } else {
	        // Reading by name rather than by position means the underlying cursor's column order
	        // does not matter.
	        id = mCursor.getLong(mCursor.getColumnIndex(ID_COLUMN_NAME));
	    }
		return id;
	}
	

	/**
	 * Always throws SQLException, no column holds a short value.
	 * @param column the column from were the short value should be read
	 */
	@Override
	public final short getShort(int column) {
		throwNullColumnValueException(column, Short.class);
		return 0;
	}

	/**
	 * @return the value of the indexing column of the underlying cursor for the index column.
	 *         Throws SQLException for any other column or when there is no underlying cursor.
	 * @param column the column from were the string value should be read
	 */
	@Override
	public String getString(int column) {
		String val;
		if (mCursor == null || column != INDEX_COLUMN_IDX) {
			throwNullColumnValueException(column, String.class);
			val = null;
		} else {
		    // mIndexingColumn is a column index into the underlying cursor, fixed at construction.
		    val = mCursor.getString(mIndexingColumn);
		}
		return val;
	}

	/**
	 * @return false for the id and index columns, true for any other column
	 * @param column
	 */
	@Override
	public boolean isNull(int column) {
	    // Only the id and indexing columns hold values
	    boolean indexNull = column < 0 || column > INDEX_COLUMN_IDX;
		return indexNull;
	}

	@Override
	public boolean onMove(int oldPosition, int newPosition) {
		if (mCursor != null) {
			// Keeps the underlying cursor on the same row, so id, index and populateObject all
			// read the current row.
			mCursor.moveToPosition(newPosition);
		}
		return super.onMove(oldPosition, newPosition);
	}
	 
    protected final void throwNullColumnValueException(int col, Class<?> dataType) 
    {
    	// SQLException is unchecked, so callers of the typed getters are not forced to catch it.
    	throw new SQLException(String.format("Column %d (%s) does not exist", col, dataType));
    }
	

}
