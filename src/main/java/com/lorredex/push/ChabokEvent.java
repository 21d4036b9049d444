/*
 * Holds a revenue amount, an optional currency and a JSON data payload for one event. The revenue
 * setters validate first and leave the fields untouched when a check fails, logging the reason.
 * The two-argument form sets revenue and currency together or sets neither. Data comes either as a
 * ready JSONObject or converted key by key from a Bundle.
 */
package com.lorredex.push;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class ChabokEvent {
    protected Double revenue;
    protected String currency;
    protected JSONObject data;

    public ChabokEvent(double revenue) {
        setRevenue(revenue);
    }

    public ChabokEvent(double revenue, String currency) {
        setRevenue(revenue, currency);
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public void setRevenue(double revenue)
    {
        // A negative amount is logged and ignored, so revenue keeps its previous value, which is
        // null if the constructor's amount was rejected.
        if (!checkRevenue(revenue))
            return;
        this.revenue = revenue;
    }

    public void setRevenue(double revenue, String currency)
    {
        if (!checkRevenue(revenue))
            return;

        if (!checkCurrency(currency))
            return;

        this.revenue = revenue;
        this.currency = currency;
    }

    /**
     * A null bundle leaves data unchanged. A key whose value fails to convert is skipped, so the
     * payload can have fewer keys than the bundle.
     */
    public void setData(Bundle bundle) {
        if (bundle == null)
            return;

        JSONObject json = new JSONObject();
        for (String key : bundle.keySet()) {
            try {
                json.put(key, JsonConverter.toJsonValue(bundle.get(key)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        this.data = json;
    }


    private boolean checkRevenue(Double revenue){
        if(revenue==null){
            EventLogger.e(EventLogger.TAG, "Amount is null");
            return false;
        }
        if(revenue<0){
            EventLogger.e(EventLogger.TAG, "Invalid amount "+revenue);
            return false;
        }
        return true;
    }

    private boolean checkCurrency(String currency){
        if(currency==null){
            EventLogger.e(EventLogger.TAG, "Currency must be set with revenue");
            return false;
        }

        // Only the exact empty string is rejected; a whitespace-only currency passes.
        if(currency.equals("")){
            EventLogger.e(EventLogger.TAG, "Currency is empty");
            return false;
        }

        return true;
    }
}
