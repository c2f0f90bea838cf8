/*
 * Keeps the SDK's records in one SQLite database opened through an SQLiteOpenHelper, which creates
 * both tables on first open. BI rows are written one at a time, read back per tag in insertion
 * order, and deleted either by id in one transaction or by age per tag. Cargo rows are inserted or
 * updated depending on whether they already carry an id, looked up by product or purchase token,
 * and deleted by token or id. Every call goes through the shared instance from getInstance, which
 * is tied to the application context.
 */
package com.obterex.sdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obterex.sdk.bi.events.EventTag;
import com.obterex.sdk.db.bean.BiBean;
import com.obterex.sdk.db.bean.PayThroughCargo;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LogUtils.CGLog;
import com.obterex.sdk.utils.LogUtils.CGLogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's SQLite database, one table a kind of record: BI events kept while they could not be
 * sent (bi_event), and the through cargo of each purchase (pay_through_cargo).
 */
public class ObterexDBInstance {
    private static final String LOG_TAG = ObterexDBInstance.class.getSimpleName();
    private static CGLogUtil mLogUtil = new CGLogUtil("core", LOG_TAG);

    private static final String DB_NAME = "obterex_sdk.db";
    private static final int DB_VERSION = 1;

    private static final String TABLE_BI = "bi_event";
    /**
     * The autoincrement id gives insertion order, which the reads use for oldest first; time holds
     * milliseconds, as removeTimeOutBeans compares it with the wall clock.
     */
    private static final String CREATE_BI = "CREATE TABLE " + TABLE_BI + " ("
            + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "tag TEXT NOT NULL, "
            + "bi_json TEXT NOT NULL, "
            + "fpid TEXT, "
            + "time INTEGER NOT NULL)";

    /**
     * Shared by all callers; replaced only when getInstance sees a different application context.
     */
    private static ObterexDBInstance instance;

    private final Context context;
    private final SQLiteOpenHelper helper;

    /**
     * One instance for the application's context, made anew when that context changes.
     */
    public static synchronized ObterexDBInstance getInstance() {
        // The application context outlives any one activity, so the helper is not bound to the
        // current screen; the check compares by identity.
        Context context = ContextUtils.getCurrentActivity().getApplicationContext();
        if (instance == null || instance.context != context) {
            instance = new ObterexDBInstance(context);
        }
        return instance;
    }

    private ObterexDBInstance(Context context) {
        this.context = context;
        // Nothing is opened here: the file is created on the first getWritableDatabase or
        // getReadableDatabase, and onCreate then runs.
        helper = new SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL(CREATE_BI);
                // Both tables are made in the same onCreate, so the cargo table exists from the
                // first open even if only BI calls have run.
                db.execSQL(CREATE_PAY_THROUGH_CARGO);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public void addBiBean(BiBean bean) {
        ContentValues values = new ContentValues();
        // The tag is stored by enum name and matched by name in every query, so a renamed EventTag
        // constant no longer finds its stored rows.
        values.put("tag", bean.getTag().name());
        values.put("bi_json", bean.getBi_json());
        values.put("fpid", bean.getFpid());
        values.put("time", bean.getTime());
        helper.getWritableDatabase().insert(TABLE_BI, null, values);
    }

    /**
     * Deletes the beans of the tag traced more than ageMillis ago; true when any was deleted.
     */
    public boolean removeTimeOutBeans(long ageMillis, EventTag tag) {
        // With ageMillis 86,400,000 at a wall clock of 1,000,000,000,000, rows of the tag with
        // time below 999,913,600,000 are deleted.
        long before = System.currentTimeMillis() - ageMillis;
        int removed = helper.getWritableDatabase().delete(TABLE_BI, "tag = ? AND time < ?",
                new String[]{tag.name(), String.valueOf(before)});
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("removed " + removed + " " + tag.name() + " beans older than " + ageMillis + " ms").build());
        // delete returns the number of rows removed.
        return removed > 0;
    }

    /**
     * The beans of the tag, oldest first.
     */
    public List<BiBean> getAllBiBeansByTag(EventTag tag) {
        List<BiBean> beans = new ArrayList<>();
        // The cursor is closed by the try block; cursor indexes 0 to 3 follow the order of the
        // projection array.
        try (Cursor cursor = helper.getReadableDatabase().query(TABLE_BI,
                new String[]{"id", "bi_json", "fpid", "time"}, "tag = ?", new String[]{tag.name()},
                null, null, "id")) {
            while (cursor.moveToNext()) {
                // The row id is kept in the bean so deleteBiBeanByAllObject can delete exactly the
                // rows that were read.
                beans.add(new BiBean(cursor.getLong(0), tag, cursor.getString(1), cursor.getString(2), cursor.getLong(3)));
            }
        }
        return beans;
    }

    public void deleteBiBeanByAllObject(List<BiBean> beans) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // All deletes commit together: if one throws, endTransaction runs without
        // setTransactionSuccessful and none of them take effect.
        db.beginTransaction();
        try {
            for (BiBean bean : beans) {
                db.delete(TABLE_BI, "id = ?", new String[]{String.valueOf(bean.getId())});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // ---- Purchase cargo table (payment): the through cargo of each buy(), kept until the payment
    // server has accepted its purchase. ----

    private static final String TABLE_PAY_THROUGH_CARGO = "pay_through_cargo";
    private static final String CARGO_ID = "_id";
    private static final String CARGO_PURCHASE_TOKEN = "purchase_token";
    private static final String CARGO_SKU_ID = "sku_id";
    private static final String CARGO_THROUGH_CARGO = "through_cargo";
    private static final String CARGO_SERVER_ID = "server_id";
    /**
     * purchase_token is NOT NULL with default '', so a purchase without a token is stored as '';
     * that is why every lookup and delete here turns a null token into "".
     */
    private static final String CREATE_PAY_THROUGH_CARGO = "CREATE TABLE " + TABLE_PAY_THROUGH_CARGO + " ("
            + CARGO_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + CARGO_PURCHASE_TOKEN + " TEXT NOT NULL DEFAULT '', "
            + CARGO_SKU_ID + " TEXT, "
            + CARGO_THROUGH_CARGO + " TEXT, "
            + CARGO_SERVER_ID + " TEXT)";

    /**
     * The rows for a product, oldest first.
     */
    public List<PayThroughCargo> getThroughCargoBySKU(String skuId) {
        return queryPayThroughCargo(CARGO_SKU_ID + " = ?", skuId);
    }

    /**
     * The rows for a purchase token, oldest first. "" finds the rows that have no token yet.
     */
    public List<PayThroughCargo> getThroughCargoByPurchaseToken(String purchaseToken) {
        return queryPayThroughCargo(CARGO_PURCHASE_TOKEN + " = ?", purchaseToken);
    }

    /**
     * Updates a row read from the table in place; inserts a new one and gives it its id.
     */
    public void addPayThroughCargo(PayThroughCargo cargo) {
        ContentValues values = new ContentValues();
        // A null token becomes "", matching the NOT NULL column and the "" lookups.
        values.put(CARGO_PURCHASE_TOKEN, cargo.getPurchase_token() == null ? "" : cargo.getPurchase_token());
        values.put(CARGO_SKU_ID, cargo.getSku_id());
        values.put(CARGO_THROUGH_CARGO, cargo.getThrough_cargo());
        values.put(CARGO_SERVER_ID, cargo.getServer_id());
        SQLiteDatabase db = helper.getWritableDatabase();
        // SQLite autoincrement ids start at 1, so a positive id marks a row read from the table
        // and 0 marks a new one.
        if (cargo.getId() > 0) {
            db.update(TABLE_PAY_THROUGH_CARGO, values, CARGO_ID + " = ?", new String[]{String.valueOf(cargo.getId())});
        } else {
            // insert returns the new row id, or -1 on error, which the cargo then keeps.
            cargo.setId(db.insert(TABLE_PAY_THROUGH_CARGO, null, values));
        }
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d)
                .logs("PayThroughCargo stored: " + cargo).build());
    }

    /**
     * Deletes the rows for a purchase token; "" deletes the rows that have no token yet.
     */
    public void deletePayThroughCargoByToken(String purchaseToken) {
        // As in the lookups, a null token is matched as "".
        int count = helper.getWritableDatabase().delete(TABLE_PAY_THROUGH_CARGO, CARGO_PURCHASE_TOKEN + " = ?",
                new String[]{purchaseToken == null ? "" : purchaseToken});
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d)
                .logs("PayThroughCargo deleted by token " + purchaseToken + ": " + count).build());
    }

    /**
     * Deletes the row that the cargo was read from.
     */
    public void deletePayThroughCargoByObject(PayThroughCargo cargo) {
        // A cargo whose id is not positive matches no row.
        helper.getWritableDatabase().delete(TABLE_PAY_THROUGH_CARGO, CARGO_ID + " = ?", new String[]{String.valueOf(cargo.getId())});
    }

    private List<PayThroughCargo> queryPayThroughCargo(String selection, String value) {
        List<PayThroughCargo> rows = new ArrayList<>();
        // A null projection returns every column; values are then read by column name, so column
        // order does not matter, and a missing column throws.
        try (Cursor cursor = helper.getReadableDatabase().query(TABLE_PAY_THROUGH_CARGO, null, selection,
                new String[]{value == null ? "" : value}, null, null, CARGO_ID)) {
            while (cursor.moveToNext()) {
                PayThroughCargo cargo = new PayThroughCargo();
                cargo.setId(cursor.getLong(cursor.getColumnIndexOrThrow(CARGO_ID)));
                cargo.setPurchase_token(cursor.getString(cursor.getColumnIndexOrThrow(CARGO_PURCHASE_TOKEN)));
                cargo.setSku_id(cursor.getString(cursor.getColumnIndexOrThrow(CARGO_SKU_ID)));
                cargo.setThrough_cargo(cursor.getString(cursor.getColumnIndexOrThrow(CARGO_THROUGH_CARGO)));
                cargo.setServer_id(cursor.getString(cursor.getColumnIndexOrThrow(CARGO_SERVER_ID)));
                rows.add(cargo);
            }
        }
        return rows;
    }
}
