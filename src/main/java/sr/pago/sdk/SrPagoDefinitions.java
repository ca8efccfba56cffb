package sr.pago.sdk;

/**
 * The reader types, the errors that the SDK reports and the reasons for cancelling a payment.
 * Ordinals of Reader are the legacy form of the stored "reader_default".
 */
public class SrPagoDefinitions {

    public enum Reader {
        QPOS_AUDIO_READER, QPOS_BLUETOOTH_READER, BBPOS_AUDIO_READER, BBPOS_BLUETOOTH_READER,
        BBPOS_SERIAL_READER, WPOS_MINI_READER
    }

    public enum Error {
        INVALID_BUNDLE_IDENTIFIER, APP_KEY_INVALID, USER_NOT_FOUND, TIMEOUT, UNKNOWN, NO_TOKEN,
        TOKEN_EXPIRED, READER_BUSY, READER_NOT_CONNECTED, DEVOLUTION_REFUSED
    }

    public enum Status {
        CANCELED_BY_USER, TIMEOUT
    }
}
