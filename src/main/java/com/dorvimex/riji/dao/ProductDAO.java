/*
 * Stores and reads product rows in the t_product table through a database handle obtained from
 * MyOpenHelper. The caller must call open() before insertProduct, deleteProduct, deleteAllEntry or
 * getAllProduct, since each of them uses the db field that open() assigns, and close() releases
 * that handle. Each product field maps to a column of the same name, written by insertProduct and
 * read back by getAllProduct.
 */
package com.dorvimex.riji.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dorvimex.riji.Util.MyLog;

import java.util.ArrayList;
import java.util.List;

public class ProductDAO {
	private static final String TAG = "ProductDAO";
	private MyOpenHelper dbHelper;
	/**
	 * Null until open() runs; it is public, so callers can also reach the handle directly or
	 * through getDatabaseInstance.
	 */
	public SQLiteDatabase db;
	private final Context context;
	public static final int NAME_COLUMN = 1;
	
	static final int DATABASE_VERSION = 1;
	
	public ProductDAO(Context _context){
		context = _context;	
		dbHelper = new MyOpenHelper(context);
	}
	
	// getWritableDatabase calls onCreate if the database doesn't yet exist.
	  public ProductDAO open() throws SQLException {
		    db = dbHelper.getWritableDatabase();
		    return this;
	  }

	  public void close() {
	    db.close();
	  }
	  
	  public SQLiteDatabase getDatabaseInstance() {
		    return db;
	  }

	public void insertProduct(Product product){
		// Create a new row of values to insert.
		MyLog.i(TAG, "insertProduct productName is "+product.get_productName());
		ContentValues newValues = new ContentValues();	
		newValues.put("productName", product.get_productName());
		newValues.put("type", product.get_type());
		newValues.put("value1", product.get_value1());
		newValues.put("value2", product.get_value2());
		newValues.put("yuanjia", product.get_yuanjia());
		newValues.put("zhekou", product.get_zhekou());
		newValues.put("displayName", product.get_displayName());
		newValues.put("plus1ProductName", product.get_plus1ProductName());
		newValues.put("plus2ProductName", product.get_plus2ProductName());
		newValues.put("plus3ProductName", product.get_plus3ProductName());
		newValues.put("comments", product.get_comments());
		
		// insert returns the new row id, or -1 when the row is not written; the value is only
		// logged and the method returns nothing.
		long rows = db.insert("t_product", null, newValues);
		MyLog.i(TAG, "insertProduct insert rows "+rows);
	}
	
	//Delete product of the given product name.
	public void deleteProduct(String productName) {
		// Removes every row whose productName equals the argument, so all rows sharing a name go
		// at once; rows is the number removed, 0 when none match.
		long rows = db.delete("t_product", "productName=?", new String[]{productName});
		MyLog.i(TAG, "deleteProduct delete "+productName+", rows "+rows);
	}
	
	//Delete all the products.
	public void deleteAllEntry() {
		db.delete("t_product", null, null);
	}
	
	public List<Product> getAllProduct() {
		List<Product> products = new ArrayList<Product>();
		Cursor cursor = null;
		try {
			// Columns are found by name on each row, so the read does not depend on the column
			// order that select * returns.
			cursor = db.rawQuery("select * from t_product", null);
			while(cursor.moveToNext()){
				Product product = new Product();
				product.set_productName(cursor.getString(cursor.getColumnIndex("productName")));
				product.set_type(cursor.getString(cursor.getColumnIndex("type")));
				product.set_value1(cursor.getInt(cursor.getColumnIndex("value1")));
				product.set_value2(cursor.getString(cursor.getColumnIndex("value2")));
				// yuanjia is read as a double and zhekou as an int, the same types the getters
				// supply to insertProduct.
				product.set_yuanjia(cursor.getDouble(cursor.getColumnIndex("yuanjia")));
				product.set_zhekou(cursor.getInt(cursor.getColumnIndex("zhekou")));
				product.set_displayName(cursor.getString(cursor.getColumnIndex("displayName")));
				product.set_plus1ProductName(cursor.getString(cursor.getColumnIndex("plus1ProductName")));
				product.set_plus2ProductName(cursor.getString(cursor.getColumnIndex("plus2ProductName")));
				product.set_plus3ProductName(cursor.getString(cursor.getColumnIndex("plus3ProductName")));
				product.set_comments(cursor.getString(cursor.getColumnIndex("comments")));
				products.add(product);
			}
		} catch (Exception e){
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return products;
	}
}
