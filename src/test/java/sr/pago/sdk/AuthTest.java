/*
 * Checks SrPagoV2 authentication with the fixture inherited from SdkTestBase: context, sdk,
 * server, recorder, events, next(), KEY and SECRET. The tests write the expiry in the same pattern
 * and zone that ServiceCore uses, so they can set a future, past or unreadable expiry directly. A
 * future expiry must answer without a request, a past one must log in again, and API refusals must
 * map to SrPagoDefinitions.Error values.
 */
package sr.pago.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import sr.pago.sdk.definitions.Definitions;
import sr.pago.sdk.object.Global;

public class AuthTest extends SdkTestBase {

    /**
     * Uses the same pattern and zone as ServiceCore, so stored values round-trip.
     */
    private SimpleDateFormat format() {
        SimpleDateFormat format = new SimpleDateFormat(Definitions.TIMESTAMP(), Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(Definitions.GMT()));
        return format;
    }

    /**
     * A negative offset stores a time that has already passed.
     */
    private void storeExpiry(long fromNowMillis) {
        Global.setStringKey(context, Definitions.KEY_EXPIRATION_TOKEN(), format().format(new Date(System.currentTimeMillis() + fromNowMillis)));
    }

    private long storedExpiryFromNow() throws Exception {
        // Throws ParseException if the stored value does not match the pattern.
        return format().parse(Global.getStringKey(context, Definitions.KEY_EXPIRATION_TOKEN())).getTime() - System.currentTimeMillis();
    }

    @Test
    public void futureExpirySucceedsWithNoRequestAndCanLogSwitchesTheLog() {
        assertSame(SrPagoV2.getInstance(), SrPagoV2.getInstance());
        storeExpiry(60_000);
        SrPagoV2.canLog(true);
        SrPagoV2.authenticateApp(context, recorder);
        SrPagoV2.canLog(false);
        SrPagoV2.authenticateApp(context, recorder);
        // Both answered at once: a login would answer only on the main looper.
        assertEquals(List.of("auth", "auth"), events);
        // Only the call made while logging was on wrote under the Auth tag.
        assertEquals(1, ShadowLog.getLogsForTag(Definitions.AUTH()).size());
    }

    @Test
    public void loginStoresTokenAndExpiryAndClearCredentialsLogsOut() throws Exception {
        SrPagoV2.authenticateApp(context, recorder);
        assertEquals("auth", next());
        // More than 3,500,000 ms, just under an hour, shows that "expires" was turned from seconds
        // into milliseconds.
        assertTrue(storedExpiryFromNow() > 3_500_000);
        assertTrue(Global.getStringKey(context, Definitions.KEY_TOKEN()).length() > 10);
        SrPagoV2.clearCredentials(context);
        assertEquals("pxlNull", Global.getStringKey(context, Definitions.KEY_TOKEN()));
    }

    @Test
    public void expiredOrUnparseableExpiry() throws Exception {
        storeExpiry(-1000);
        SrPagoV2.authenticateApp(context, recorder);
        assertEquals("auth", next());
        // The login replaced the expired value with a future one.
        assertTrue(storedExpiryFromNow() > 0);
        Global.setStringKey(context, Definitions.KEY_EXPIRATION_TOKEN(), "tomorrow");
        SrPagoV2.authenticateApp(context, recorder);
        // An expiry that cannot be parsed is reported at once, with no login, as
        // INVALID_BUNDLE_IDENTIFIER.
        assertEquals(List.of("error:INVALID_BUNDLE_IDENTIFIER"), events);
    }

    private String loginError(String key, String secret) throws Exception {
        sdk.setCredentials(key, secret);
        SrPagoV2.authenticateApp(context, recorder);
        return next();
    }

    @Test
    public void apiErrorsAreMapped() throws Exception {
        // This key is registered to another package, so the package sent at login does not match.
        server.register("AAAAAAAAAAAAAAAA", SECRET, "com.other.app");
        assertEquals("error:INVALID_BUNDLE_IDENTIFIER", loginError("AAAAAAAAAAAAAAAA", SECRET));
        assertEquals("error:APP_KEY_INVALID", loginError("not a key", SECRET));
        assertEquals("error:UNKNOWN", loginError(KEY, "wrong"));
        Global.setStringKey(context, "deviceInfo", "audio-jack");
        assertEquals("error:USER_NOT_FOUND", loginError("BBBBBBBBBBBBBBBB", SECRET));
        // A USER_NOT_FOUND answer also cleared the stored deviceInfo.
        assertEquals("pxlNull", Global.getStringKey(context, "deviceInfo"));
        // next() consumed every outcome, so none is left over.
        assertEquals(List.of(), events);
        server.stop();
        // With the server stopped, the connection fails and the failure maps to UNKNOWN.
        assertEquals("error:UNKNOWN", loginError(KEY, SECRET));
    }
}
