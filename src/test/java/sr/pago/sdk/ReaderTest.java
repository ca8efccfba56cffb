/*
 * Tests how SrPagoV2 chooses, starts, links and releases a card reader. The reader can come from
 * the stored "reader_default" value, from an explicit setReader choice, or from a saved Bluetooth
 * address. Each test starts from the base setup, where the static BaseReader.activateReader is
 * null. Tests that initialise a reader more than once clear that static themselves when they need
 * the stored value to decide again.
 */
package sr.pago.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;

import sr.pago.sdk.interfaces.SrPagoListener;
import sr.pago.sdk.object.Global;
import sr.pago.sdk.readers.BaseReader;
import sr.pago.sdk.readers.bbpos.BbposAudio;
import sr.pago.sdk.readers.bbpos.BbposBluetooth;
import sr.pago.sdk.readers.qpos.QposAudio;
import sr.pago.sdk.readers.qpos.QposBluetooth;

public class ReaderTest extends SdkTestBase {

    @Test
    public void noStoredDefaultConnectsBbposAudioThenLinksStopsAndCleans() {
        // A fresh context has no link. With no stored default, initReader is expected to create
        // and connect a BbposAudio reader and to write its enum name under "reader_default".
        assertFalse(sdk.isReaderVinculated(context));
        sdk.initReader(context);
        assertTrue(sdk.getReader() instanceof BbposAudio);
        assertTrue(sdk.readerIsInit());
        assertTrue(sdk.isReaderConnected());
        assertEquals("BBPOS_AUDIO_READER", Global.getStringKey(context, "reader_default"));
        assertTrue(sdk.isReaderVinculated(context));
        // These calls clear separate things. Clearing the link does not touch the flags,
        // stopReader clears both the init and connected flags, and only cleanReader clears the
        // static active reader.
        sdk.clearReaderVinculation(context);
        assertFalse(sdk.isReaderVinculated(context));
        sdk.stopReader();
        assertFalse(sdk.readerIsInit());
        assertFalse(sdk.isReaderConnected());
        sdk.cleanReader();
        assertNull(BaseReader.activateReader);
    }

    /**
     * Nulls the static active reader first, so the reader left by the previous call cannot be
     * reused and only the stored value decides. It then checks both the class created and the
     * normalised value written back to "reader_default".
     */
    private void initWithStored(String stored, Class<?> expected, String rewritten) {
        BaseReader.activateReader = null;
        Global.setStringKey(context, "reader_default", stored);
        sdk.initReader(context);
        assertEquals(expected, sdk.getReader().getClass());
        assertEquals(rewritten, Global.getStringKey(context, "reader_default"));
    }

    @Test
    public void storedDefaultAsNameLegacyOrdinalOrGarbage() {
        // The stored value may be an enum name or a digit string read as an ordinal: "1" gives
        // QposBluetooth and "3" gives BbposBluetooth, and the enum name is written back in place
        // of the digit. Text that matches neither falls back to BbposAudio.
        initWithStored("QPOS_AUDIO_READER", QposAudio.class, "QPOS_AUDIO_READER");
        initWithStored("1", QposBluetooth.class, "QPOS_BLUETOOTH_READER");
        initWithStored("3", BbposBluetooth.class, "BBPOS_BLUETOOTH_READER");
        initWithStored("garbage", BbposAudio.class, "BBPOS_AUDIO_READER");
    }

    @Test
    public void typeWithoutReaderClassStartsNoneAndDropsTheOldReader() {
        // The first init and stop leave a reader in the SDK. "4" maps to BBPOS_SERIAL_READER,
        // which has no reader class. Its name is still written back, but getReader becomes null
        // instead of keeping the old reader, and the listener receives exactly one
        // READER_NOT_CONNECTED error.
        sdk.setSrPagoListener(recorder);
        sdk.initReader(context);
        sdk.stopReader();
        BaseReader.activateReader = null;
        Global.setStringKey(context, "reader_default", "4");
        sdk.initReader(context);
        assertEquals("BBPOS_SERIAL_READER", Global.getStringKey(context, "reader_default"));
        assertNull(sdk.getReader());
        assertFalse(sdk.isReaderConnected());
        assertFalse(sdk.readerIsInit());
        assertEquals(List.of("error:READER_NOT_CONNECTED"), events);
    }

    @Test
    public void setReaderWinsAndTheLastConnectedReaderIsUsedNext() {
        // setReader takes precedence over the stored default. The choice is expected to survive
        // cleanReader, so the second initReader creates QposAudio again.
        sdk.setReader(SrPagoDefinitions.Reader.QPOS_AUDIO_READER);
        sdk.initReader(context);
        assertTrue(sdk.getReader() instanceof QposAudio);
        sdk.cleanReader();
        sdk.initReader(context);
        assertTrue(sdk.getReader() instanceof QposAudio);
    }

    @Test
    public void bluetoothReaderConnectsOnlyToTheSavedAddress() {
        // With no saved address, the Bluetooth reader is still created and given the listener, but
        // it stays disconnected and reports READER_NOT_CONNECTED. After setBluetoothAddress, the
        // next init connects the BbposBluetooth.getInstance singleton and exposes the address
        // under "deviceInfo". Clearing the address disconnects it on the following init.
        sdk.setSrPagoListener(recorder);
        sdk.setReader(SrPagoDefinitions.Reader.BBPOS_BLUETOOTH_READER);
        sdk.initReader(context);
        assertFalse(sdk.isReaderConnected());
        assertSame(recorder, sdk.getReader().getSrPagoListener());
        assertEquals(List.of("error:READER_NOT_CONNECTED"), events);
        sdk.setBluetoothAddress(context, "00:11:22:33:44:55");
        sdk.initReader(context);
        assertTrue(sdk.isReaderConnected());
        assertSame(BbposBluetooth.getInstance(context), sdk.getReader());
        assertEquals("00:11:22:33:44:55", Global.getStringKey(context, "deviceInfo"));
        sdk.clearBluetoothAddress(context);
        sdk.initReader(context);
        assertFalse(sdk.isReaderConnected());
    }

    @Test
    public void listenersSetAfterInitReachTheReader() {
        // A listener set on the SDK after init is expected to reach the current reader.
        // setListenertoReader replaces only the reader's listener, so the SDK keeps recorder.
        sdk.initReader(context);
        sdk.setSrPagoListener(recorder);
        assertSame(recorder, sdk.getReader().getSrPagoListener());
        SrPagoListener other = new Recorder();
        sdk.setListenertoReader(other);
        assertSame(other, sdk.getReader().getSrPagoListener());
        assertSame(recorder, sdk.getSrPagoListener());
    }
}
