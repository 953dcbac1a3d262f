/*
 * Holds a single lazily opened SQLite database in a static field and wraps the writes and queries
 * on its items table. All columns are TEXT. Price is rounded to cents before each insert or
 * update.
 */
package com.rentemex.totalpricecalculator;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

class Database {
    private static SQLiteDatabase db = null;

    /**
     * Drops and recreates the table, erasing every item.
     */
    static void createDatabase(Context context){
        getDatabase(context).execSQL("DROP TABLE IF EXISTS items");
        getDatabase(context).execSQL("CREATE TABLE items (_id INTEGER PRIMARY KEY AUTOINCREMENT, ITEM_NAME TEXT,ITEM_AMOUNT TEXT,ITEM_PRICE TEXT)");
        getDatabase(context).setVersion(0);
    }

    static void addItemsTableEntry(Context context, String item_name, String item_amount, String item_price){
        // Rounds to cents, pushing up any remainder above 0.4 of a cent: 2.341 becomes 2.34, 2.346
        // becomes 2.35, and 1 becomes "1.0".
        String price = String.valueOf(Math.ceil((Float.valueOf(item_price)*100.0f)-0.4)/100.0);
        getDatabase(context).execSQL("INSERT INTO items VALUES(NULL, " + DatabaseUtils.sqlEscapeString(item_name) + ", '" + item_amount +  "', '" + price + "')");
    }

    static void deleteItemsTableEntry(Context context, long id){
        getDatabase(context).execSQL("DELETE FROM items WHERE _id='"+id+"'");
    }

    static void modifyItemsTableEntry(Context context, long id, String item_name, String item_amount, String item_price){
        String price = String.valueOf(Math.ceil((Float.valueOf(item_price)*100.0f)-0.4)/100.0);
        getDatabase(context).execSQL("UPDATE items SET ITEM_NAME="+DatabaseUtils.sqlEscapeString(item_name)+", ITEM_AMOUNT='"+item_amount+"', ITEM_PRICE='"+price+"' WHERE _id='"+id+"'");
    }

    /**
     * Opens the private database file "db" on first use. Later calls share that handle until
     * closeDatabase clears it.
     */
    static SQLiteDatabase getDatabase(Context context){
        if(db == null){
            db = context.openOrCreateDatabase("db",Context.MODE_PRIVATE,null);
        }
        return db;
    }

    static void closeDatabase(){
        if(db != null) {
            db.close();
            db = null;
        }
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    static Cursor execQuery(Context context, String query){
        return getDatabase(context).rawQuery(query,null);
    }
}
