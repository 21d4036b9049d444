/*
 * Robolectric tests of the library's value classes, run without a client or network. They cover
 * the revenue and currency validation in ChabokEvent's constructors and setters, and the
 * conversion of a Bundle into its JSON data. They also cover eviction in BoundedSet once it is
 * full, and a Datetime round trip through a Parcel. Results are read through fields and methods
 * that are visible within the package.
 */
package com.lorredex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/** ChabokEvent's revenue, currency and data rules, BoundedSet's limit and Datetime's parcel form. */
@RunWith(PushTestRunner.class)
public class LibraryValuesTest {

    @Test
    public void revenueAndCurrencyAreSetTogetherOrNotAtAll() {
        ChabokEvent event = new ChabokEvent(10.5, "EUR");
        // A delta of 0 demands an exact match, which holds here because 10.5 is exact in binary.
        assertEquals(10.5, event.revenue, 0);
        assertEquals("EUR", event.currency);

        // A negative amount is ignored and the earlier revenue stays.
        event.setRevenue(-1);
        assertEquals(10.5, event.revenue, 0);
        // The two-argument form also leaves the currency alone when the amount is negative.
        event.setRevenue(-1, "USD");
        assertEquals("EUR", event.currency);

        // A missing or empty currency drops a valid amount as well.
        ChabokEvent noCurrency = new ChabokEvent(5, null);
        assertNull(noCurrency.revenue);
        assertNull(noCurrency.currency);
        ChabokEvent emptyCurrency = new ChabokEvent(5, "");
        assertNull(emptyCurrency.revenue);

        // Zero counts as a valid amount. The one-argument constructor sets no currency.
        ChabokEvent amountOnly = new ChabokEvent(0);
        assertEquals(0.0, amountOnly.revenue, 0);
        assertNull(amountOnly.currency);
        // A negative amount in the one-argument form leaves revenue null.
        assertNull(new ChabokEvent(-3).revenue);
    }

    @Test
    public void bundleDataIsConvertedAndBadValuesAreSkipped() throws Exception {
        Bundle nested = new Bundle();
        nested.putString("city", "Tabriz");
        Bundle bundle = new Bundle();
        bundle.putInt("count", 3);
        bundle.putBundle("place", nested);
        bundle.putStringArrayList("tags", new ArrayList<String>(Arrays.asList("a", "b")));
        bundle.putIntArray("scores", new int[]{1, 2});
        // Both the Date and the Datetime come out as their millisecond values, stored as JSON
        // longs.
        bundle.putSerializable("at", new Date(1500L));
        bundle.putParcelable("when", new Datetime(2500L));
        // A null string is kept as JSON null rather than dropped, as isNull below checks.
        bundle.putString("none", null);
        // NaN, and a list holding infinity, cannot be JSON numbers, so each whole key is skipped.
        bundle.putDouble("bad", Double.NaN);
        bundle.putSerializable("badList", new ArrayList<Double>(Arrays.asList(1.0, Double.POSITIVE_INFINITY)));

        ChabokEvent event = new ChabokEvent(1);
        event.setData(bundle);
        JSONObject data = event.data;

        assertEquals(3, data.getInt("count"));
        assertEquals("Tabriz", data.getJSONObject("place").getString("city"));
        assertEquals("b", data.getJSONArray("tags").getString(1));
        assertEquals(2, data.getJSONArray("scores").getInt(1));
        assertEquals(1500L, data.getLong("at"));
        assertEquals(2500L, data.getLong("when"));
        assertTrue(data.isNull("none"));
        assertFalse(data.has("bad"));
        assertFalse(data.has("badList"));
        // The 7 keys are count, place, tags, scores, at, when and none. The two bad keys are the
        // only ones missing.
        assertEquals(7, data.length());
    }

    @Test
    public void boundedSetDropsTheOldestItem() {
        // With capacity 2, adding a third distinct item evicts the oldest one.
        BoundedSet<String> ids = new BoundedSet<String>(2);
        assertTrue(ids.add("m1"));
        assertTrue(ids.add("m2"));
        // A duplicate returns false and does not refresh its age. m1 therefore stays oldest, and
        // m3 evicts it.
        assertFalse(ids.add("m1"));
        assertTrue(ids.add("m3"));
        // Iteration runs in insertion order, oldest first.
        assertEquals(Arrays.asList("m2", "m3"), new ArrayList<String>(ids));
    }

    @Test
    public void datetimeSurvivesAParcelThroughItsCreator() {
        Datetime time = new Datetime(1234567890123L);
        Parcel parcel = Parcel.obtain();
        try {
            time.writeToParcel(parcel, 0);
            // Rewinds to the start so that createFromParcel reads what writeToParcel wrote.
            parcel.setDataPosition(0);
            Datetime copy = Datetime.CREATOR.createFromParcel(parcel);
            assertEquals(1234567890123L, copy.getTime());
            assertEquals(time.getDate(), copy.getDate());
        } finally {
            // Parcels come from a pool, and this returns the parcel even when an assertion fails.
            parcel.recycle();
        }
    }
}
