/*
 * Keeps, per service id, a comma-separated list of order ids in the SQLite table addressB2B, and
 * uses it to restore a saved order sequence. saveOrderIds turns a list of orders into that text
 * and inserts or updates the row for the first order's service. applySavedOrder reads the row back
 * and reorders a given list in place. onCreate and onUpgrade both run ensureTable, which keeps a
 * table with the expected columns and rebuilds one without them.
 */
package ir.melnovio.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ir.melnovio.model2.Order;
import ir.melnovio.util.AppHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class FavoriteAddressDb extends SQLiteOpenHelper {
    private SQLiteDatabase database;

    public FavoriteAddressDb(Context context) {
        super(context, "favoriteAddresses", null, 3);
        // Opening the writable database here runs onCreate or onUpgrade right away, and every
        // query below uses this handle.
        database = getWritableDatabase();
    }

    public static FavoriteAddressDb create(Context context) {
        return new FavoriteAddressDb(context);
    }


    private List<FavoriteEntry> queryEntries(String where) {
        List<FavoriteEntry> list = new ArrayList<>();
        // The where text is appended as is; callers here pass "serviceId=" and an int. On an
        // exception, the entries read so far are returned and the cursor is still closed.
        Cursor cursor = database.rawQuery("SELECT * FROM addressB2B where " + where, null);
        try {
            while (cursor.moveToNext()) {

                FavoriteEntry favoriteEntry = new FavoriteEntry();
                favoriteEntry.setServiceId(cursor.getInt(cursor.getColumnIndex("serviceId")));
                favoriteEntry.setItems(cursor.getString(cursor.getColumnIndex("items")));
                list.add(favoriteEntry);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppHelper.reportException(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return list;
    }

    private void ensureTable(SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            // A failing probe means the table is missing or lacks these columns, so it is dropped.
            // A readable table keeps its rows, and CREATE IF NOT EXISTS then does nothing.
            cursor = db.rawQuery("SELECT serviceId,items FROM addressB2B", null);
        } catch (Exception e) {
            db.execSQL("DROP TABLE  IF EXISTS addressB2B");
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        db.execSQL("CREATE  TABLE  IF NOT EXISTS addressB2B (serviceId INTEGER, items TEXT)");
    }

    private void saveItems(int serviceId, String itemsStr) {
        // Inserts when the service has no row and updates the row otherwise, so this path leaves
        // one row per service.
        if (queryEntries("serviceId=" + serviceId).size() == 0)
            insertItems(serviceId, itemsStr);
        else
            updateItems(serviceId, itemsStr);

    }

    public void insertItems(int serviceId, String items) {
        String sql = "INSERT INTO addressB2B (serviceId,items) VALUES (" + serviceId + ",?)";
        database.execSQL(sql, new Object[]{items});
    }

    public void saveOrderIds(List<Order> orders) {
        if (orders != null && orders.size() > 0) {
            String orderIds = "";
            for (Order order : orders) {
                if (!orderIds.isEmpty())
                    orderIds += ",";
                // Orders with ids 7, 3 and 9 give "7,3,9", stored under the first order's service
                // id.
                orderIds += "" + order.getId();
            }
            saveItems(orders.get(0).getServiceId(), orderIds);
        }
    }

    public synchronized void applySavedOrder(List<Order> orders) {
        try {
            if (orders.size() > 0) {
                // For each saved id in turn, its current position is found and swapped into the
                // slot matching its place in the saved list. With the list 3, 9, 7 and saved
                // "7,3,9", 7 moves from 2 to 0 giving 7, 9, 3; then 3 moves from 2 to 1 giving 7,
                // 3, 9; and 9 stays put. A saved id absent from the list still uses up a slot, and
                // the size check skips slots past the end.
                List<FavoriteEntry> entries = queryEntries("serviceId=" + orders.get(0).getServiceId());
                if (entries != null && entries.size() > 0) {
                    FavoriteEntry favoriteEntry = entries.get(0);
                    ArrayList<Integer> savedItems = favoriteEntry.parseItemIds();
                    int index = 0;
                    for (Integer id : savedItems) {
                        int currentIndex = 0;
                        for (Order order : orders) {
                            if (order.getId() == id) {
                                if (index < orders.size() && currentIndex < orders.size()) {
                                    Collections.swap(orders, index, currentIndex);
                                }
                                break;
                            } else
                                currentIndex++;
                        }
                        index++;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppHelper.reportException(e);
        }

    }

    public void updateItems(int serviceId, String itemsStr) {
        // Sets serviceId to its own value, along with the bound items text.
        String values = "serviceId=" + serviceId + ",";
        values += "items=?";
        String where = "serviceId=" + serviceId;
        String sql = String.format(new Locale("en"), "UPDATE addressB2B SET %s WHERE %s", values, where);
        database.execSQL(sql, new Object[]{itemsStr});
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        ensureTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        ensureTable(db);
    }

    public static class FavoriteEntry {
        private int serviceId;
        private String items;

        private ArrayList<Integer> parseItemIds() {
            ArrayList<Integer> ids = new ArrayList<>();
            // Pieces that are not integers are skipped, so empty items text yields an empty list.
            for (String id : getItems().split(",")) {
                try {
                    ids.add(Integer.valueOf(id));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            return ids;
        }

        public String getItems() {
            if (items == null)
                items = "";
            return items;
        }

        public void setServiceId(int serviceId) {
            this.serviceId = serviceId;
        }

        public void setItems(String items) {
            this.items = items;
        }
    }
}
