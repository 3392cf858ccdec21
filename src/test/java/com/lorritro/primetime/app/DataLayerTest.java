/*
 * Exercises the app's storage and helper layer directly under Robolectric. It covers the AppDB
 * key-value store and login session, the in-memory CacheData with per-entry lifetimes, and the
 * database-backed catalog and content caches. It also covers ContentModel's JSON and Parcel round
 * trips and the device, language and episode helpers. Every content item comes from one JSON
 * template through content(), so items compared across caches and parcels carry the same seasons,
 * sale types and banners. The tests work on singletons reached through getInstance(), and the last
 * test changes the default locale and static Build fields.
 */
package com.lorritro.primetime.app;

import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.gson.reflect.TypeToken;
import com.lorritro.primetime.api.model.AccessModel;
import com.lorritro.primetime.api.model.ContentModel;
import com.lorritro.primetime.helper.LanguageHelper;
import com.lorritro.primetime.helper.LoginHelper;
import com.lorritro.primetime.helper.PlaySeasonHelper;
import com.lorritro.primetime.helper.cash.CacheCatalogContent;
import com.lorritro.primetime.helper.cash.CacheContent;
import com.lorritro.primetime.helper.cash.CacheData;
import com.lorritro.primetime.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's data layer as its callers use it, on the AppDB and caches that PrimeTimeAPP boots.
 */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    /**
     * JSON for one ContentModel. String.format fills in the id, title and description without
     * escaping, so a title or description holding a quote or backslash would make invalid JSON.
     * The nested seasons, saleTypes and banners give every item non-empty lists to carry through
     * caches and parcels.
     */
    private static final String CONTENT = "{\"id\":%d,\"title\":\"%s\",\"description\":\"%s\","
            + "\"releaseDate\":\"2001-12-19T10:00:00Z\",\"expiryDate\":1500000000000,"
            + "\"seasons\":[{\"number\":1,\"banners\":[{\"image\":\"s.png\",\"link\":\"s\"}]}],"
            + "\"saleTypes\":[{\"saleType\":2,\"tiers\":[{\"price\":99,\"tvodTicketValidity\":2,\"validity\":30}]}],"
            + "\"banners\":[{\"image\":\"c.png\",\"link\":\"c\"}]}";

    /**
     * Formats with Locale.ROOT so the id is written the same way after a test changes the default
     * locale. Utils.fromJson returns null for unparsable text, so a broken template would show up
     * as a null model.
     */
    private static ContentModel content(int id, String title, String description) {
        return Utils.fromJson(String.format(Locale.ROOT, CONTENT, id, title, description), ContentModel.class);
    }

    @Test
    public void appDbKeepsTheSessionAndValues() {
        AppDB db = AppDB.getInstance();
        assertSame(RuntimeEnvironment.getApplication(), db.getAppContext());
        assertFalse(db.isLoggedIn());
        assertFalse(LoginHelper.restoreLoginToken(db.getAppContext()));
        // An empty access token is refused: saveAccessModel returns false and the session stays
        // logged out.
        assertFalse(db.saveAccessModel(Utils.fromJson("{\"accessToken\":\"\"}", AccessModel.class)));

        assertTrue(db.saveAccessModel(Utils.fromJson("{\"accessToken\":\"tok\",\"refreshToken\":\"ref\","
                + "\"customerId\":\"c1\",\"expiryDate\":\"2099-01-01T00:00:00Z\"}", AccessModel.class)));
        assertTrue(db.isLoggedIn());
        assertTrue(LoginHelper.restoreLoginToken(db.getAppContext()));
        assertEquals("ref", db.getDBValue(AppConstants.REFRESH_TOKEN, String.class));
        // The ISO expiry date is stored as epoch milliseconds: 2099-01-01T00:00:00Z is 47117 days
        // after 1970, and 47117 × 86400000 = 4070908800000.
        assertEquals(4070908800000L, (long) db.getDBValue(AppConstants.TOKEN_EXPIRY_DATE, Long.class));

        // An expired session is not restored.
        db.setDBValue(AppConstants.TOKEN_EXPIRY_DATE, System.currentTimeMillis() - 1);
        // A stored expiry only one millisecond in the past is already enough to refuse the
        // session.
        assertFalse(LoginHelper.restoreLoginToken(db.getAppContext()));

        db.setDBValue("count", 5);
        assertEquals(5, (int) db.getDBValue("count", Integer.class));
        // A missing key reads as the given default. Without a default it reads as the type's empty
        // value: "" for String here, and 0 for Integer after the removal below.
        assertEquals(7, (int) db.getDBValue("missing", 7, int.class));
        assertEquals("", db.getDBValue("missing", String.class));
        db.removeDBValue("count");
        assertEquals(0, (int) db.getDBValue("count", Integer.class));
        db.clearDBValue();
        // clearDBValue drops the access token along with the other values, so the session ends.
        assertFalse(db.isLoggedIn());
    }

    @Test
    public void cacheDataEntriesExpireAfterTheirLifetime() throws InterruptedException {
        CacheData cache = CacheData.getInstance();
        assertNull(cache.getCash("absent"));
        // An absent key gives null from getCash but "" from getValue, and the two-argument
        // getValue returns its default.
        assertEquals("", cache.getValue("absent"));
        assertEquals(3, cache.getValue("absent", 3));

        // The text "12" reads back as the int 12 through the typed getValue. The 200 ms lifetime
        // is checked by sleeping 250 ms, which leaves 50 ms of margin.
        cache.addCash("page", "12", 200L);
        assertEquals(12, cache.getValue("page", 0));
        assertFalse(cache.getCash("page").isExpired());
        Thread.sleep(250);
        // An expired entry is still returned by getCash, only marked expired, so reading it does
        // not remove it.
        assertTrue(cache.getCash("page").isExpired());
        // Writing again starts the lifetime anew.
        cache.addCash("page", "13");
        assertFalse(cache.getCash("page").isExpired());
        assertEquals("13", cache.getValue("page"));
    }

    @Test
    public void catalogCacheGivesItsPagesUntilAnHourOld() {
        CacheCatalogContent cache = CacheCatalogContent.getInstance();
        // Pages are keyed by catalog id and page number, so catalog 8's page is still there after
        // catalog 7 is cleared below.
        cache.addCatalogContent(7, 1, Arrays.asList(content(1, "One", "a"), content(2, "Two", "b")));
        cache.addCatalogContent(8, 1, Arrays.asList(content(3, "Three", "c")));

        List<ContentModel> page = cache.getContent(7, 1, false);
        assertEquals(2, page.size());
        assertEquals("Two", page.get(1).getTitle());
        // Items are compared through their JSON form, so every field the template sets must
        // survive the database round trip.
        assertEquals(Utils.toJson(content(1, "One", "a")), Utils.toJson(page.get(0)));
        // A page that was never saved reads as an empty list, not null.
        assertTrue(cache.getContent(7, 2).isEmpty());

        // Moves every saved timestamp back by one hour plus one millisecond (3600000 + 1 ms), just
        // past the hour. The read with false then finds nothing, while the two-argument read still
        // returns both items.
        cache.getWritableDatabase().execSQL("UPDATE CATALOG_CONTENT SET CATALOG_LATEST = CATALOG_LATEST - 3600001");
        assertTrue(cache.getContent(7, 1, false).isEmpty());
        assertEquals(2, cache.getContent(7, 1).size());
        // A refreshed page reads back as saved, and fresh.
        cache.addCatalogContent(7, 1, Arrays.asList(content(4, "Four", "d")));
        assertEquals("Four", cache.getContent(7, 1, false).get(0).getTitle());

        // Removes every page of catalog 7 and leaves catalog 8 untouched.
        cache.clearByCatalogId(7);
        assertTrue(cache.getContent(7, 1).isEmpty());
        assertEquals(1, cache.getContent(8, 1).size());
    }

    @Test
    public void contentCacheSearchesTitlesOnly() {
        CacheContent cache = CacheContent.getInstance();
        // Of these three, "Lordy" is replaced by "Lady" below, and item 13 has "lord" only in its
        // description.
        cache.addContent(3, Arrays.asList(content(11, "The Lord of Rings", "quest"),
                content(12, "Lordy", "x"), content(13, "Quest", "lord of nothing")));
        // The same id again replaces the stored item.
        cache.addContent(3, Arrays.asList(content(12, "Lady", "x")));

        // "LORD" matches "The Lord of Rings" regardless of case. Item 12 is now titled "Lady" and
        // item 13 matches only in its description, so exactly one item, id 11, is found.
        List<ContentModel> found = cache.search("LORD");
        assertEquals(1, found.size());
        assertEquals(11, found.get(0).getId());
        assertEquals(1, cache.search("lady").size());
        // A null query gives an empty list rather than an exception.
        assertTrue(cache.search(null).isEmpty());
        cache.clearByCatalogId(3);
        assertTrue(cache.search("lord").isEmpty());
    }

    @Test
    public void parcelledContentKeepsEveryField() {
        ContentModel model = content(5, "Title", "Desc");
        Parcel parcel = Parcel.obtain();
        model.writeToParcel(parcel, 0);
        // Rewinds to position 0 after writing, so CREATOR reads from the start; without it the
        // read would begin past the written data.
        parcel.setDataPosition(0);
        ContentModel copy = ContentModel.CREATOR.createFromParcel(parcel);
        // The copy no longer needs the parcel, so it goes back to the pool.
        parcel.recycle();

        // The models are compared through their JSON form, and the release date is also compared
        // on its own.
        assertEquals(Utils.toJson(model), Utils.toJson(copy));
        assertEquals(model.getReleaseDate(), copy.getReleaseDate());
        // Malformed JSON gives null rather than an exception.
        assertNull(Utils.fromJson("{not json", ContentModel.class));
    }

    @Test
    public void deviceLanguageAndEpisodeHelpers() {
        // Build's static fields are set by reflection because they are final constants on the
        // platform.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "acme");
        ReflectionHelpers.setStaticField(Build.class, "MODEL", "X1");
        // The manufacturer is capitalised and put before the model, so "acme" and "X1" give "Acme
        // X1". When the model already starts with the manufacturer, as "acme box" does, only the
        // model is kept, capitalised.
        assertEquals("Acme X1", AppDevice.getDeviceModel());
        ReflectionHelpers.setStaticField(Build.class, "MODEL", "acme box");
        assertEquals("Acme box", AppDevice.getDeviceModel());
        // Two devices with the same SIM serial (its hash negative) keep distinct ids.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1");
        // Robolectric's shadow sets the SIM serial and device id that AppDevice reads from the
        // TelephonyManager service.
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE));
        phone.setSimSerialNumber("89014103211118510720");
        phone.setDeviceId("dev-a");
        String first = AppDevice.getDeviceUUID();
        phone.setDeviceId("dev-b");
        // Between the two reads only the device id changes; ANDROID_ID and the SIM serial stay the
        // same.
        assertNotEquals(first, AppDevice.getDeviceUUID());

        // The language name follows the default locale. With Thai as the default, the upper-case
        // code "TH" is still recognised and named.
        Locale.setDefault(new Locale("th"));
        assertEquals("ไทย", LanguageHelper.getAppLang("TH"));
        Locale.setDefault(Locale.ENGLISH);
        assertEquals("French", LanguageHelper.getAppLang("fr"));
        // Under an English locale, "de" comes back as its upper-cased code rather than a name, and
        // null gives "".
        assertEquals("DE", LanguageHelper.getAppLang("de"));
        assertEquals("", LanguageHelper.getAppLang(null));

        PlaySeasonHelper seasons = new PlaySeasonHelper();
        List<ContentModel> episodes = Arrays.asList(content(1, "E1", ""), content(2, "E2", ""), content(3, "E3", ""));
        // The second argument is the zero-based index of the current episode. At index 1 ("E2"),
        // the next episode is "E3".
        seasons.setEpisodeList(episodes, 1);
        assertEquals("E3", seasons.getNextEpisode().getTitle());
        seasons.setEpisodeList(episodes, 2);
        // At index 2, the last of three, there is no next episode and getNextEpisode returns null.
        assertFalse(seasons.hasNextEpisode());
        assertNull(seasons.getNextEpisode());
    }
}
