package com.obterex.sdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obterex.sdk.db.bean.PayThroughCargo;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LogUtils.CGLog;
import com.obterex.sdk.utils.LogUtils.CGLogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's local database, one SQLiteOpenHelper on the app context. Each table keeps its create
 * statement, columns and methods together below. Values always go in as parameters.
 */
public class ObterexDBInstance extends SQLiteOpenHelper {
    private static final String LOG_TAG = ObterexDBInstance.class.getSimpleName();
    private static CGLogUtil mLogUtil = new CGLogUtil("core", LOG_TAG);
    private static final String DB_NAME = "obterex_sdk.db";
    private static final int DB_VERSION = 1;

    private static ObterexDBInstance instance;
    private final Context appContext;

    private ObterexDBInstance(Context appContext) {
        super(appContext, DB_NAME, null, DB_VERSION);
        this.appContext = appContext;
    }

    /**
     * The database of the current activity's app. A new app context (a new process, or a new test
     * app) gets its own instance.
     */
    public static synchronized ObterexDBInstance getInstance() {
        Context app = ContextUtils.getCurrentActivity().getApplicationContext();
        if (instance == null || instance.appContext != app) {
            instance = new ObterexDBInstance(app);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_PAY_THROUGH_CARGO);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // One version so far: nothing to migrate.
    }

    // ---- Purchase cargo table (payment): the through cargo of each buy(), kept until the payment
    // server has accepted its purchase. ----

    private static final String TABLE_PAY_THROUGH_CARGO = "pay_through_cargo";
    private static final String CARGO_ID = "_id";
    private static final String CARGO_PURCHASE_TOKEN = "purchase_token";
    private static final String CARGO_SKU_ID = "sku_id";
    private static final String CARGO_THROUGH_CARGO = "through_cargo";
    private static final String CARGO_SERVER_ID = "server_id";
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
        values.put(CARGO_PURCHASE_TOKEN, cargo.getPurchase_token() == null ? "" : cargo.getPurchase_token());
        values.put(CARGO_SKU_ID, cargo.getSku_id());
        values.put(CARGO_THROUGH_CARGO, cargo.getThrough_cargo());
        values.put(CARGO_SERVER_ID, cargo.getServer_id());
        SQLiteDatabase db = getWritableDatabase();
        if (cargo.getId() > 0) {
            db.update(TABLE_PAY_THROUGH_CARGO, values, CARGO_ID + " = ?", new String[]{String.valueOf(cargo.getId())});
        } else {
            cargo.setId(db.insert(TABLE_PAY_THROUGH_CARGO, null, values));
        }
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d)
                .logs("PayThroughCargo stored: " + cargo).build());
    }

    /**
     * Deletes the rows for a purchase token; "" deletes the rows that have no token yet.
     */
    public void deletePayThroughCargoByToken(String purchaseToken) {
        int count = getWritableDatabase().delete(TABLE_PAY_THROUGH_CARGO, CARGO_PURCHASE_TOKEN + " = ?",
                new String[]{purchaseToken == null ? "" : purchaseToken});
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d)
                .logs("PayThroughCargo deleted by token " + purchaseToken + ": " + count).build());
    }

    /**
     * Deletes the row that the cargo was read from.
     */
    public void deletePayThroughCargoByObject(PayThroughCargo cargo) {
        getWritableDatabase().delete(TABLE_PAY_THROUGH_CARGO, CARGO_ID + " = ?", new String[]{String.valueOf(cargo.getId())});
    }

    private List<PayThroughCargo> queryPayThroughCargo(String selection, String value) {
        List<PayThroughCargo> rows = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query(TABLE_PAY_THROUGH_CARGO, null, selection,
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
    // ---- end of the purchase cargo table ----
}
