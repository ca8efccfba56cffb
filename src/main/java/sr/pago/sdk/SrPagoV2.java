/*
 * Front end of the card-payment SDK, shared through a lazily created singleton. initReader turns
 * the selected reader type, or the one saved under "reader_default", into a BaseReader, hands it
 * the stored listener and loading flag, and marks the SDK initialized; stopReader and cleanReader
 * undo that. authenticateApp uses the saved token expiration to decide whether a login call is
 * needed, and callLoginApp maps login failures to error values, retrying once after clearing
 * stored data. makePayment checks reader and token and keeps the payment values in fields, and
 * callPayment hands them to the reader, so payments need a reader from initReader.
 */
package sr.pago.sdk;

import android.app.Application;
import android.content.Context;
import android.support.annotation.NonNull;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import sr.pago.sdk.api.ServiceCore;
import sr.pago.sdk.connection.WebServiceListener;
import sr.pago.sdk.definitions.Definitions;
import sr.pago.sdk.interfaces.AuthListener;
import sr.pago.sdk.interfaces.PaymentListener;
import sr.pago.sdk.interfaces.SrPagoListener;
import sr.pago.sdk.model.SPResponse;
import sr.pago.sdk.object.Global;
import sr.pago.sdk.readers.BaseReader;
import sr.pago.sdk.readers.bbpos.BbposAudio;
import sr.pago.sdk.readers.bbpos.BbposBluetooth;
import sr.pago.sdk.readers.qpos.QposAudio;
import sr.pago.sdk.readers.qpos.QposBluetooth;
import sr.pago.sdk.readers.qpos.QposReader;
import sr.pago.sdk.utils.Logger;

public class SrPagoV2  {
    private double amount;
    private double tip;
    private String reference;
    private String affiliation ="";
    private SrPagoListener srPagoListener;
    /**
     * Holds the single instance handed out by getInstance; static, so it is shared across the
     * process.
     */
    protected static SrPagoV2 srPago;
    protected Context mContext;
    private BaseReader reader;
    /**
     * Applied to each reader built by initReader and pushed to the current one by customLoading;
     * true until changed.
     */
    private boolean customLoading = true;
    private boolean customBluetooth = false;
    /**
     * True between a completed initReader and the next stopReader; read through readerIsInit.
     */
    private boolean isInit = false;


    public SrPagoV2() {
    }

    /**
     * Creates the instance on the first call and returns that same one afterwards; the constructor
     * stays public, so separate instances can still be made.
     */
    public static SrPagoV2 getInstance() {
        if (srPago == null) {
            srPago = new SrPagoV2();
        }
        return srPago;
    }

    public void init(Application application) {
        // Only the application context is kept, so the singleton holds no Activity.
        mContext = application.getApplicationContext();
    }

    public Context getContext() {
        return this.mContext;
    }

    @SuppressWarnings("changedEvent")
    public void cleanReader() {
        // Stops the current reader first, then clears the static type so the next initReader reads
        // "reader_default" again; the reader field itself is left in place.
        stopReader();
        BaseReader.activateReader = null;
    }

    @SuppressWarnings("changedEvent")
    public void initReader(Context context) {

        //Si BaseReader.activateReader esta vacio, la libreria intentará usar el ultimo lector conectado.
        if (BaseReader.activateReader == null) {
            //Valida si no ha sido inicializada el valor "reader_default" en la sharedpreferences.
            if (Global.getStringKey(context, "reader_default").equals("pxlNull")) {
                // A preference never set defaults to the BBPOS audio reader, and nothing is
                // written back in this case.
                BaseReader.activateReader = SrPagoDefinitions.Reader.BBPOS_AUDIO_READER;
            } else {
                if (Global.getStringKey(context, "reader_default").equals(String.valueOf(SrPagoDefinitions.Reader.QPOS_BLUETOOTH_READER))) {
                    BaseReader.activateReader = SrPagoDefinitions.Reader.QPOS_BLUETOOTH_READER;
                } else if (Global.getStringKey(context, "reader_default").equals(String.valueOf(SrPagoDefinitions.Reader.QPOS_AUDIO_READER))) {
                    BaseReader.activateReader = SrPagoDefinitions.Reader.QPOS_AUDIO_READER;
                } else if (Global.getStringKey(context, "reader_default").equals(String.valueOf(SrPagoDefinitions.Reader.BBPOS_BLUETOOTH_READER))) {
                    BaseReader.activateReader = SrPagoDefinitions.Reader.BBPOS_BLUETOOTH_READER;
                } else if (Global.getStringKey(context, "reader_default").equals(String.valueOf(SrPagoDefinitions.Reader.BBPOS_AUDIO_READER))) {
                    BaseReader.activateReader = SrPagoDefinitions.Reader.BBPOS_AUDIO_READER;
                } else if (Global.getStringKey(context, "reader_default").equals(String.valueOf(SrPagoDefinitions.Reader.BBPOS_SERIAL_READER))) {
                    BaseReader.activateReader = SrPagoDefinitions.Reader.BBPOS_SERIAL_READER;
                } else if (Global.getStringKey(context, "reader_default").equals(String.valueOf(SrPagoDefinitions.Reader.WPOS_MINI_READER))) {
                    BaseReader.activateReader = SrPagoDefinitions.Reader.WPOS_MINI_READER;
                } else {
                    // Any other value is read as an ordinal of Reader. Each type is written back
                    // in String.valueOf form, so later runs match the branches above.
                    try {
                        // Example: a stored "abc" fails parsing, and a stored number past the last
                        // ordinal fails the array lookup; both land in the catch, which saves and
                        // selects the BBPOS audio reader.
                        int value = Integer.parseInt(Global.getStringKey(context, "reader_default"));
                        SrPagoDefinitions.Reader storedReader = SrPagoDefinitions.Reader.values()[value];
                        // These three branches store the same String.valueOf form as the final
                        // else, so together they act as one write-back of the parsed type.
                        if (storedReader == SrPagoDefinitions.Reader.BBPOS_AUDIO_READER){
                            Global.setStringKey(context, "reader_default", String.valueOf(SrPagoDefinitions.Reader.BBPOS_AUDIO_READER));
                            BaseReader.activateReader = SrPagoDefinitions.Reader.BBPOS_AUDIO_READER;
                        } else if (storedReader == SrPagoDefinitions.Reader.QPOS_BLUETOOTH_READER){
                            Global.setStringKey(context, "reader_default", String.valueOf(SrPagoDefinitions.Reader.QPOS_BLUETOOTH_READER));
                            BaseReader.activateReader = SrPagoDefinitions.Reader.QPOS_BLUETOOTH_READER;
                        } else if (storedReader == SrPagoDefinitions.Reader.QPOS_AUDIO_READER){
                            Global.setStringKey(context, "reader_default", String.valueOf(SrPagoDefinitions.Reader.QPOS_AUDIO_READER));
                            BaseReader.activateReader = SrPagoDefinitions.Reader.QPOS_AUDIO_READER;
                        } else {
                            Global.setStringKey(context, "reader_default", String.valueOf(storedReader));
                            BaseReader.activateReader = storedReader;
                        }
                    } catch (Exception e){
                        Global.setStringKey(context, "reader_default", String.valueOf(SrPagoDefinitions.Reader.BBPOS_AUDIO_READER));
                        BaseReader.activateReader = SrPagoDefinitions.Reader.BBPOS_AUDIO_READER;
                    }
                }
            }
        }
        // Only four types construct a reader here. Any other type stops the reader held before
        // and starts none.
        switch (BaseReader.activateReader) {
            case QPOS_AUDIO_READER:
                reader = new QposAudio(context);
                break;
            case QPOS_BLUETOOTH_READER:
                reader = new QposBluetooth(context);
                break;
            case BBPOS_AUDIO_READER:
                reader = new BbposAudio(context);
                break;
            case BBPOS_BLUETOOTH_READER:
                // The BBPOS Bluetooth reader is obtained through getInstance, while the other
                // three are constructed fresh on every call.
                reader = BbposBluetooth.getInstance(context);
                break;
            default:
                stopReader();
                reader = null;
                if (srPagoListener != null) {
                    // Types the preference logic can select but not build here, such as
                    // BBPOS_SERIAL_READER or WPOS_MINI_READER, end as READER_NOT_CONNECTED,
                    // reported only when a listener is set.
                    srPagoListener.onError(SrPagoDefinitions.Error.READER_NOT_CONNECTED);
                }
                return;
        }

        if (srPagoListener != null) {
            // The listener is handed over before reader.initReader, so the reader already has it
            // while initializing; without a stored listener none is passed from here.
            reader.setSrPagoListener(srPagoListener);
        }
        reader.initReader(context);
        reader.setCustomLoading(customLoading);
        // Reached only after a reader was built and initialized; the default branch returns
        // earlier and leaves the flag unchanged.
        setInit(true);
    }

    public void stopReader() {
        // Does nothing unless both a type is selected and a reader exists; the init flag is
        // cleared before the reader is stopped.
        if (BaseReader.activateReader != null && reader != null) {
            setInit(false);
            if(reader != null){
                reader.stopReader();
            }
        }
    }

    public void clearReaderVinculation(Context context) {
        // Writes the same marker that isReaderVinculated treats as not linked.
        Global.setStringKey(context, "deviceInfo", "pxlNull");
    }

    @SuppressWarnings("changedEvent")
    public void activateMonths(int months) {
        // Silently ignored before initReader has built a reader, or after initReader took its
        // default branch.
        if (reader != null) {
            reader.activateMonths(months);
        }
    }

    @SuppressWarnings("changedEvent")
    public void setListenertoReader(SrPagoListener listener) {
        // Unlike setSrPagoListener, the listener is not stored, so the next reader built by
        // initReader does not receive it.
        if (reader != null) {
            reader.setSrPagoListener(listener);
        }
    }

    public boolean isReaderConnected() {
        return reader != null && reader.isConnected();
    }

    public void setReader(SrPagoDefinitions.Reader readerType) {
        // Takes effect at the next initReader, which then skips the stored preference; null makes
        // it read the preference again.
        BaseReader.activateReader = readerType;
    }

    public boolean isReaderVinculated(Context context) {
        return !Global.getStringKey(context, "deviceInfo").equals("pxlNull") && !Global.getStringKey(context, "deviceInfo").equals("");
    }

    public void customLoading(boolean custom) {
        // Stored first so readers built later get the same setting, then applied to the current
        // reader if there is one.
        customLoading = custom;
        if (reader != null) {
            reader.setCustomLoading(customLoading);
        }
    }

    @SuppressWarnings("WeakerAccess")
    public static void canLog(boolean enable) {
        Logger.enableLog(enable);
    }

    @SuppressWarnings("changedEvent")
    public void setSrPagoListener(SrPagoListener listener) {
        // Kept so initReader can hand it to readers built later, and passed to the current reader
        // right away.
        srPagoListener = listener;
        if (reader != null) {
            reader.setSrPagoListener(listener);
        }
    }

    public SrPagoListener getSrPagoListener() {
        return srPagoListener;
    }

    @SuppressWarnings("WeakerAccess")
    public static void authenticateApp(Context context, final AuthListener authListener) {
        authenticateApp(context, authListener, null, null);
    }

    @SuppressWarnings({"WeakerAccess", "SameParameterValue"})
    public static void authenticateApp(Context context, final AuthListener authListener, String key, String secret) {
        String expiration = Global.getStringKey(context, Definitions.KEY_EXPIRATION_TOKEN());
        // A missing expiration goes straight to a login call, with no date check.
        if (expiration.equals("pxlNull")) {
            callLoginApp(context, authListener);
        }else {
            SimpleDateFormat dateFormat = new SimpleDateFormat(Definitions.TIMESTAMP(), Locale.US);
            dateFormat.setTimeZone( TimeZone.getTimeZone(Definitions.GMT()));
            try{
                Date expirationDate = dateFormat.parse(expiration);
                Calendar timeNow = Calendar.getInstance();
                Calendar timeExp = Calendar.getInstance();
                timeExp.setTime(expirationDate);
                // Calendar.compareTo yields -1 only when now is before the expiration, so an
                // expiration equal to now, or already past, means logging in again; a token still
                // valid succeeds at once without any network call.
                if (timeNow.compareTo(timeExp) != -1){
                    callLoginApp(context, authListener);
                }else {
                    authListener.onAuthSuccess();
                    Logger.logMessage(Definitions.AUTH(), Definitions.ALREADY());
                }
            } catch (Exception e){
                // A stored expiration that does not match the Definitions.TIMESTAMP() pattern ends
                // here as INVALID_BUNDLE_IDENTIFIER, with no login attempt.
                authListener.onError(SrPagoDefinitions.Error.INVALID_BUNDLE_IDENTIFIER);
            }
        }
    }

    /**
     * Metodo para hacer un cobro con el lector de tarjetas
     *
     * @param amount            el valor a cobrar
     * @param tip               propina
     * @param reference         referencia del cobro
     * @param paymentListener   listener que recibe el resultado del pago
     * @throws Exception        Error al leer la fecha de expiración del token.
     */
    @SuppressWarnings("WeakerAccess")
    public void makePayment(double amount, double tip, String reference,  PaymentListener paymentListener) throws Exception {
        makePayment(amount, tip, reference,"", paymentListener, null);
    }

    /**
     * Metodo para hacer un cobro con el lector de tarjetas
     *
     * @param amount            el valor a cobrar
     * @param tip               propina
     * @param reference         referencia del cobro
     * @param srPagoListener    listener que se asigna al lector si aún no tiene uno
     * @param paymentListener   listener que recibe el resultado del pago
     * @throws Exception        Error al leer la fecha de expiración del token.
     */
    @SuppressWarnings("WeakerAccess")
    public void makePayment(double amount, double tip, String reference,  @NonNull SrPagoListener srPagoListener, PaymentListener paymentListener) throws Exception {
        // The reader must already exist here, so initReader has to have built one; a listener the
        // reader already has is kept and the argument is not used.
        if (reader.getSrPagoListener() == null) {
            reader.setSrPagoListener(srPagoListener);
        }
        makePayment(amount, tip, reference, "", paymentListener, null);
    }

    /**
     * Metodo para hacer un cobro con el lector de tarjetas
     *
     * @param amount            el valor a cobrar
     * @param tip               propina
     * @param reference         referencia del cobro
     * @param paymentListener   listener que recibe el resultado del pago
     * @param additionalData    envios de datos adicionales ej: id_sesión, id_comanda...
     * @throws Exception        Error al leer la fecha de expiración del token.
     */
    @SuppressWarnings("WeakerAccess")
    public void makePayment(double amount, double tip, String reference, PaymentListener paymentListener, @NonNull HashMap<String, Object> additionalData) throws Exception {
        makePayment(amount, tip, reference,"",paymentListener, additionalData);
    }

    /**
     * Metodo para hacer un cobro con el lector de tarjetas
     *
     * @param amount            el valor a cobrar
     * @param tip               propina
     * @param reference         referencia del cobro
     * @param affiliation       afiliación del cobro
     * @param paymentListener   listener que recibe el resultado del pago
     * @param additionalData    envios de datos adicionales ej: id_sesión, id_comanda...
     * @throws Exception        Error al leer la fecha de expiración del token.
     */
    @SuppressWarnings("WeakerAccess")
    public void makePayment(double amount, double tip, String reference, String affiliation, PaymentListener paymentListener, HashMap<String, Object> additionalData) throws Exception {
        reader.startTransaction();
        // A busy reader skips everything below, so the amount, tip, reference and affiliation of
        // the payment in progress are not overwritten.
        if (!reader.isReading) {
            // These fields are what callPayment sends, so they are set before the token check can
            // call it.
            this.amount = amount;
            this.tip = tip;
            this.reference = reference;
            this.affiliation = affiliation;
            String expiration = Global.getStringKey(reader.getContext(), Definitions.KEY_EXPIRATION_TOKEN());
            if (!expiration.equals("pxlNull")) {
                SimpleDateFormat dateFormat = new SimpleDateFormat(Definitions.TIMESTAMP(), Locale.US);
                dateFormat.setTimeZone( TimeZone.getTimeZone(Definitions.GMT()));
                // Unlike authenticateApp, a parse failure is not caught here; it leaves the method
                // as the declared Exception after startTransaction has already run.
                Date expirationDate = dateFormat.parse(expiration);
                Calendar timeNow = Calendar.getInstance();
                Calendar timeExp = Calendar.getInstance();
                timeExp.setTime(expirationDate);
                // Example: with an expiration one second ahead compareTo returns -1 and the
                // payment proceeds; at the exact expiration instant it returns 0 and TOKEN_EXPIRED
                // is reported.
                if (timeNow.compareTo(timeExp) == -1){
                    reader.setAdditionalData(additionalData);
                    callPayment(paymentListener);
                }else {
                    // Errors go through the reader's own listener, not the one held by this class,
                    // and the reader's progress is dismissed first.
                    reader.dismissProgress();
                    reader.getSrPagoListener().onError(SrPagoDefinitions.Error.TOKEN_EXPIRED);
                }
            } else {
                reader.dismissProgress();
                reader.getSrPagoListener().onError(SrPagoDefinitions.Error.NO_TOKEN);
            }
        } else {
            reader.getSrPagoListener().onError(SrPagoDefinitions.Error.READER_BUSY);
        }
    }

    @SuppressWarnings("WeakerAccess")
    public static void clearCredentials(Context context) {
        // Also used by callLoginApp before its second login attempt.
        Global.clearAll(context);
    }

    public void readEMVOffline(){
    }

    public void sendAPDU(String apdu){
    }

    public void setCredentials(String apiKey, String secretKey) {
        // Passed to Definitions through a static call, so which instance receives them does not
        // matter.
        Definitions.setCredentials(apiKey, secretKey);
    }

    private static void callLoginApp(final Context context, final AuthListener authListener) {
        ServiceCore serviceCore = new ServiceCore(context);
        serviceCore.executeService(ServiceCore.LOGIN, new WebServiceListener() {
            @Override
            public void onSuccess(int action, SPResponse response, int statusCode) {
                // An exception thrown by the caller's own onAuthSuccess is turned into a TIMEOUT
                // error.
                try {
                    authListener.onAuthSuccess();
                } catch (Exception e) {
                    authListener.onError(SrPagoDefinitions.Error.TIMEOUT);
                }
            }

            @Override
            public void onError(int action, SPResponse response, int statusCode) {
                // INVALID_APP_EXCEPTION is matched on the code only, while APP_KEY_FORMAT and
                // USER_NOT_FOUND_KEY also match the message.
                if (response.getCode().equals(Definitions.INVALID_APP_EXCEPTION())) {
                    authListener.onError(SrPagoDefinitions.Error.INVALID_BUNDLE_IDENTIFIER);
                } else if (response.getCode().equals(Definitions.APP_KEY_FORMAT()) || response.getMessage().equals(Definitions.APP_KEY_FORMAT())) {
                    authListener.onError(SrPagoDefinitions.Error.APP_KEY_INVALID);
                } else if (response.getCode().equals(Definitions.USER_NOT_FOUND_KEY()) || response.getMessage().equals(Definitions.USER_NOT_FOUND_KEY())) {
                    // A user not found gets one more attempt: all stored data is cleared and LOGIN
                    // runs again. That retry's failures are only mapped, never retried, so at most
                    // two login calls happen.
                    clearCredentials(context);
                    ServiceCore serviceCore = new ServiceCore(context);
                    serviceCore.executeService(ServiceCore.LOGIN, new WebServiceListener() {
                        @Override
                        public void onSuccess(int action, SPResponse response, int statusCode) {
                            try {
                                authListener.onAuthSuccess();
                            } catch (Exception ignored) {
                                // On the retry, a throwing onAuthSuccess is reported as UNKNOWN
                                // rather than TIMEOUT.
                                authListener.onError(SrPagoDefinitions.Error.UNKNOWN);
                            }
                        }

                        @Override
                        public void onError(int action, SPResponse response, int statusCode) {
                            // The try also catches exceptions raised while reading the code or
                            // message, reporting them as UNKNOWN.
                            try {
                                if (response.getCode().equals(Definitions.INVALID_APP_EXCEPTION())) {
                                    authListener.onError(SrPagoDefinitions.Error.INVALID_BUNDLE_IDENTIFIER);
                                } else if (response.getCode().equals(Definitions.USER_NOT_FOUND_KEY()) || response.getMessage().equals(Definitions.USER_NOT_FOUND_KEY())) {
                                    // Here USER_NOT_FOUND_KEY is checked before APP_KEY_FORMAT,
                                    // the reverse of the first attempt, and ends as
                                    // USER_NOT_FOUND.
                                    authListener.onError(SrPagoDefinitions.Error.USER_NOT_FOUND);
                                } else if (response.getCode().equals(Definitions.APP_KEY_FORMAT()) || response.getMessage().equals(Definitions.APP_KEY_FORMAT())) {
                                    authListener.onError(SrPagoDefinitions.Error.APP_KEY_INVALID);
                                } else {
                                    authListener.onError(SrPagoDefinitions.Error.UNKNOWN);
                                }
                            } catch (Exception ignored) {
                                authListener.onError(SrPagoDefinitions.Error.UNKNOWN);
                            }
                        }
                    }, null, null);
                } else {
                    // Any other first-attempt error, such as an unmatched code, becomes UNKNOWN
                    // with no retry.
                    authListener.onError(SrPagoDefinitions.Error.UNKNOWN);
                }
            }
        }, null, null);
    }

    /**
     * Metodo para cancelar una transaction en curso.
     * @param reason Causa por la que se generó el cierre del formulario de pago.
     */
    public void cancelTransaction(SrPagoDefinitions.Status reason){
        // No-op when no reader has been built.
        if (reader != null){
            reader.cancelTransaction(reason);
        }
    }

    /**
     * Método para hacer las devoluciones de un pago por terminal de tarjetas.
     */
    public void devolutionWithId(String transactionId){
        // Requires a reader from initReader; unlike cancelTransaction there is no null check.
        reader.devolutionWithId(transactionId);
    }


    /**
     * Función llamada para crear el pago
     */
    public void callPayment(PaymentListener paymentListener){
        // Sends the values stored by the last non-busy makePayment; called on its own before any
        // payment, it sends zeros and null.
        reader.makePayment(amount,tip,reference,affiliation, paymentListener);
    }

    /**
     * Función para resetear la dirección MAC (Bluetooth) guardada.
     */
    public void clearBluetoothAddress(Context context){
        // Stores null under the same key that setBluetoothAddress writes.
        Global.setStringKey(context, QposReader.ADDRESS, null);
    }

    public void setBluetoothAddress(Context context, String address){
        Global.setStringKey(context, QposReader.ADDRESS, address);
    }

    public void setInit(boolean init) {
        isInit = init;
    }

    /**
     * True only between a successful initReader and the next stopReader or cleanReader.
     */
    public boolean readerIsInit(){
        return  isInit;
    }

    public void resetPos(){
        // Requires a reader built by initReader.
        reader.resetReader();
    }

    public BaseReader getReader() {
        // Null before initReader, or after initReader took its default branch.
        return reader;
    }
}
