/*
 * Stores in SQLite which norm ids have been seen and copies that flag onto Norm objects.
 * checkSeenForNormen reads the norm_seen table for a batch of norms, and markNormAsSeen adds one
 * id. Each call opens and closes its own database handle.
 */
package nl.zaldeto.nen.app.nieuwenormen;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.SparseArray;

import java.util.List;

import nl.zaldeto.nen.app.nieuwenormen.model.Norm;

public class NormenDatabase {
	
	private final DatabaseOpenHelper databaseOpenHelper;
	
	public NormenDatabase(Context context) {
		databaseOpenHelper = new DatabaseOpenHelper(context);
	}
	
	public void checkSeenForNormen(List<Norm> normen) {
		// Empty input returns early, so no query with an empty IN list is built.
		if (normen.size() == 0) return;
		
		SparseArray<Norm> normenSparse = new SparseArray<Norm>(normen.size());
		StringBuilder selection = new StringBuilder();
		selection.append("id IN (");
		for (Norm norm : normen) {
			normenSparse.put(norm.id, norm);
			selection.append(norm.id);
			selection.append(",");
		}
		// Closes the list after the trailing comma by repeating the last id; the duplicate in IN
		// matches no extra rows. Example: ids 3 and 7 give "id IN (3,7,7)".
		selection.append(normen.get(normen.size()-1).id);
		selection.append(")");
		
		SQLiteDatabase database = databaseOpenHelper.getReadableDatabase();
		Cursor cursor = database.query("norm_seen", null, selection.toString(), null, null, null, null);
		if (cursor.moveToFirst()) {
			do {
				// Column 0 is id, because the query selects all columns in table order. Every
				// returned id came from this batch, so the lookup finds a norm.
				int id = cursor.getInt(0);
				Norm norm = normenSparse.get(id);
				norm.seen = true;
			} while (cursor.moveToNext());
		}
		cursor.close();
		database.close();
	}
	
	public void markNormAsSeen(int id) {
		ContentValues values = new ContentValues(1);
		values.put("id", id);
		
		SQLiteDatabase database = databaseOpenHelper.getWritableDatabase();
		// REPLACE means marking an id twice still leaves a single row.
		database.insertWithOnConflict("norm_seen", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		database.close();
	}
	
	private static class DatabaseOpenHelper extends SQLiteOpenHelper {
		
		DatabaseOpenHelper(Context context) {
	        super(context, "Normen", null, 1);
	    }

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Each row's timestamp defaults to the Julian day at insert time, and the trigger
			// refreshes it when a row is updated.
			db.execSQL("CREATE TABLE IF NOT EXISTS norm_seen (id INTEGER PRIMARY KEY DEFAULT NULL, timestamp REAL DEFAULT (julianday('now')))");
			db.execSQL("CREATE TRIGGER IF NOT EXISTS update_norm_seen AFTER UPDATE ON norm_seen FOR EACH ROW BEGIN UPDATE norm_seen SET timestamp = julianday('now') WHERE id = old.id; END");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
		
	}

}
