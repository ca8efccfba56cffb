package sr.pago.sdk;

import com.google.android.gms.common.api.ResolvableApiException;

/**
 * Implemented by the client bound to LocationUpdateServiceV2, which may resolve location
 * settings that are not satisfied (for instance with startResolutionForResult).
 */
public interface LocationServiceCallbacks {
    void requestSettings(ResolvableApiException resolvable);
}
