/*
 * Checks SignalType parsing into main type, subtype and reference, and printing back. It also
 * checks the sort order by signal kind, display labels from resources, and filtering channels by
 * main type. Channels are built with SignalChannel and ChannelInfo so that the filter sees real
 * Channel objects.
 */
package app.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import androidx.test.core.app.ApplicationProvider;

import android.content.Context;

import app.sensor.Channel;
import app.sensor.ChannelInfo;
import app.sensor.SignalChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SignalTypeTest {
    @Test
    public void typesParseToTheirPartsAndBack() {
        // The text splits at '-' into main type, subtype and reference.
        SignalType type = SignalType.parse("EEG-F3-M2");
        assertEquals("EEG", type.mainType);
        assertEquals("F3", type.getSubType());
        assertEquals("EEG-F3-M2", type.toString());
        assertEquals(new SignalType("EEG", "F3", "M2"), type);
        // An empty subtype adds no '-' to the printed form.
        assertEquals("EEG", new SignalType("EEG", "").toString());
        assertNull(SignalType.parse(""));
        // A reference without a subtype is refused with SignalTypeException.
        assertThrows(SignalType.SignalTypeException.class, () -> new SignalType("EEG", null, "M2"));
        // The "Imp." prefix on the main type marks an impedance signal.
        assertTrue(new SignalType("Imp.EEG", "F3").isImpedance());
    }

    @Test
    public void typesSortByKindThenName() {
        List<SignalType> types = new ArrayList<>();
        for (String name : new String[]{"Zzz", "EOG-E1", "EEG-O1", "EMG.Submental-1", "EEG-C3"}) {
            types.add(SignalType.parse(name));
        }
        types.sort(new SignalType.SignalTypeComparator());
        // EEG sorts first, then EOG, then EMG, then unknown kinds; within a kind names sort
        // alphabetically, so C3 comes before O1.
        assertEquals("[EEG-C3, EEG-O1, EOG-E1, EMG.Submental-1, Zzz]", types.toString());
    }

    @Test
    public void labelsAndMainTypeFilter() {
        Context context = ApplicationProvider.getApplicationContext();
        SignalType.SignalTypeCompanion types = SignalType.companion;
        // Known main types get a label from resources, an unknown name comes back as given, and an
        // empty one becomes "Unknown".
        assertEquals("Chin EMG", types.getDisplayName(context, "EMG.Submental"));
        assertEquals("Other", types.getDisplayName(context, "Other"));
        assertEquals("Unknown", types.getDisplayName(context, ""));

        ArrayList<Channel> channels = new ArrayList<>();
        for (String name : new String[]{"EMG.Tibialis-Left", "EEG-C3", "EMG.Submental-1"}) {
            // Each channel's index is the list size before adding it: 0, 1, 2.
            channels.add(new SignalChannel(new ChannelInfo(channels.size(), 1, Channel.Polarity.Bipolar, "", "", "", SignalType.parse(name), 0, 1)));
        }
        Channel[] emg = types.filterByMainType(new String[]{"EMG"}, channels);
        // Both EMG channels match "EMG" although their main types carry a suffix after the dot,
        // and input order is kept.
        assertArrayEquals(new Channel[]{channels.get(0), channels.get(2)}, emg);
    }
}
