/*
 * Checks the shared SignalScaling object, which holds per-channel display ranges and scale factors
 * and fills ranges from defaults. A default is looked up by a channel's full signal type first and
 * then by its main type, and stored "settings" preferences can replace those defaults.
 */
package app.signal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.device.SignalType;
import app.sensor.Channel;
import app.sensor.ChannelInfo;
import app.sensor.SignalChannel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class SignalScalingTest {
    /**
     * The object is a process-wide singleton, so anything a test sets would carry into the next
     * one; setUp resets it before each test.
     */
    private final SignalScaling scaling = SignalScaling.instance;

    @Before
    public void setUp() {
        scaling.resetAll();
    }

    private static Channel channel(int id, String type) {
        // Only the channel id and signal type matter to these tests; SignalType.parse turns a
        // string such as "EEG-F3" into the type whose main part is "EEG".
        return new SignalChannel(new ChannelInfo(id, 100, Channel.Polarity.Unipolar, "V", "", "", SignalType.parse(type), -1.0, 1.0));
    }

    @Test
    public void channelRangesAndScaleFactors() {
        scaling.setChannelRange(4, -2.0, 3.0);
        // A range whose minimum is above its maximum is refused, and so is reading info for
        // channel 5, which was never given a range.
        assertThrows(RuntimeException.class, () -> scaling.setChannelRange(4, 3.0, -2.0));
        assertThrows(RuntimeException.class, () -> scaling.getChannelInfo(5));

        assertEquals(1.0, scaling.getScaleFactor(4), 0);
        scaling.setScaleFactor(4, 12.0);
        // Factors are held within bounds: from the default of 1, asking for 12 reads back as 9 and
        // asking for 0.05 reads back as 0.1.
        assertEquals(9.0, scaling.getScaleFactor(4), 0);
        scaling.setScaleFactor(4, 0.05);
        assertEquals(0.1, scaling.getScaleFactor(4), 0);
        scaling.clearChannelInfo();
        assertFalse(scaling.hasChannelInfo(4));
        // Scale factors are kept apart from channel info, so after clearChannelInfo the channel
        // has no range but still reports 0.1.
        assertEquals(0.1, scaling.getScaleFactor(4), 0);
    }

    @Test
    public void defaultsGoByTypeThenMainType() {
        HashMap<String, SignalScaling.Range> defaults = new HashMap<>();
        defaults.put("EEG", new SignalScaling.Range(-1.0, 1.0));
        defaults.put("EEG-F3", new SignalScaling.Range(-5.0, 5.0));
        scaling.putDefaults(defaults);
        ArrayList<Channel> channels = new ArrayList<>();
        channels.add(channel(1, "EEG-F3"));
        channels.add(channel(2, "EEG-C4"));
        channels.add(channel(3, "Unscaled-X"));
        scaling.setChannelRange(2, 0.0, 0.5);

        // Channel 1 matches "EEG-F3" exactly and gets ±5. Channel 2 already has a range, so it
        // keeps 0 to 0.5. "Unscaled-X" matches neither its full type nor its main type, so it
        // stays without info.
        scaling.applyDefaultsToUnset(channels);
        assertEquals(5.0, scaling.getChannelInfo(1).getMax(), 0);
        assertEquals(0.5, scaling.getChannelInfo(2).getMax(), 0); // already set: kept
        assertFalse(scaling.hasChannelInfo(3));

        // applyCurrentDefaults overwrites ranges that are already set: channel 2 has no exact
        // entry, so it falls back to "EEG" and gets -1.
        scaling.applyCurrentDefaults(channels);
        assertEquals(-1.0, scaling.getChannelInfo(2).getMin(), 0);
        assertTrue(scaling.hasChannelInfo(2));
    }

    @Test
    public void storedSettingsOverrideTheBuiltInDefaults() {
        Context context = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so loadSettingsDefaults finds "-3;3" under "scaling.EEG",
        // and an EEG-C4 channel then gets -3 as its minimum.
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("scaling.EEG", "-3;3").commit();
        scaling.loadSettingsDefaults(context);
        ArrayList<Channel> channels = new ArrayList<>();
        channels.add(channel(2, "EEG-C4"));
        scaling.applyCurrentDefaults(channels);
        assertEquals(-3.0, scaling.getChannelInfo(2).getMin(), 0);
    }
}
