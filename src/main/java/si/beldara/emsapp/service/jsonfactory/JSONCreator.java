package si.beldara.emsapp.service.jsonfactory;

import android.database.Cursor;

import org.json.JSONException;

import si.beldara.emsapp.service.database.DataProvider;

/**
 * Interface for a strategy pattern for a creation of various JSON downstream
 * messages.
 *
 */
public interface JSONCreator {
	
	/**
	 * Returns a JSON formatted string that represents data echanged between server and client.
	 * 
	 * @param cursor cursor with data stored in database table
	 * @return JSON formated text string
	 * @throws JSONException
	 */
	String createJSONStringFromData(Cursor cursor) throws JSONException;

	/**
	 * Returns database table columns to select when reading the data from the database
	 * @return array of column names
	 */
	String[] getRequiredColumns();
	
	/**
	 * Returns database table to query when reading the data
	 * @return table to query
	 */
	DataProvider.Table getTable();

	/**
	 * Returns ORDER BY string used in database query.
	 * @return ORDER BY string
	 */
	String getOrderBy();

	/**
	 * Returns LIMIT string used in database query.
	 * @return LIMIT string
	 */
	String getLimit();
}
