package com.obterex.sdk.db.bean;

/**
 * A row of the purchase cargo table: the game's through cargo and server id for a product, and the
 * store's purchase token once the purchase is paid. A row made by buy() has no token yet, which
 * reads as "". id is the row's key in the table, 0 until the row is stored.
 */
public class PayThroughCargo {
    private long id;
    private String purchase_token = "";
    private String sku_id;
    private String through_cargo;
    private String server_id;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getPurchase_token() {
        return purchase_token;
    }

    public void setPurchase_token(String purchase_token) {
        this.purchase_token = purchase_token;
    }

    public String getSku_id() {
        return sku_id;
    }

    public void setSku_id(String sku_id) {
        this.sku_id = sku_id;
    }

    public String getThrough_cargo() {
        return through_cargo;
    }

    public void setThrough_cargo(String through_cargo) {
        this.through_cargo = through_cargo;
    }

    public String getServer_id() {
        return server_id;
    }

    public void setServer_id(String server_id) {
        this.server_id = server_id;
    }

    @Override
    public String toString() {
        return "PayThroughCargo{id=" + id + ", purchase_token=" + purchase_token + ", sku_id=" + sku_id
                + ", through_cargo=" + through_cargo + ", server_id=" + server_id + "}";
    }
}
