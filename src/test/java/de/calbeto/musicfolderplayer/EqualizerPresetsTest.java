/*
 * Checks how EqualizerPresets.buildPresets turns three band centres at 62 Hz, 1 kHz and 16 kHz and
 * a level range into a list of custom slots followed by named presets. Levels are compared in
 * hundredths of a dB, so 7.5 dB appears as 750. The second test narrows the range to ±600 and
 * checks that the named presets are scaled into it.
 */
package de.calbeto.musicfolderplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EqualizerPresetsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final int[] centres = {62, 1000, 16000};
    private final short[] flat = {0, 0, 0};

    @Test
    public void buildsCustomSlotsThenNamedPresetsFromTheBandCentres() {
        short[] custom2 = {100, 200, 300};
        // flat is followed by the custom slots; only the second is given, so the other slots are
        // null.
        List<EqualizerPreset> presets = EqualizerPresets.buildPresets(context, centres,
                (short) -1500, (short) 1500, flat, null, custom2, null, null);

        assertEquals(12, presets.size());
        assertEquals("Custom1", presets.get(0).name);
        assertEquals(context.getString(R.string.equalizer_eq1), presets.get(0).displayName);
        assertTrue(presets.get(0).isCustom);
        // an empty custom slot falls back to a copy of flat, a given one is kept
        assertArrayEquals(flat, presets.get(0).bandLevels);
        assertNotSame(flat, presets.get(0).bandLevels);
        assertArrayEquals(custom2, presets.get(1).bandLevels);

        // The preset at index 6 only raises the lowest band.
        EqualizerPreset bass = presets.get(6);
        assertEquals("BassBooster", bass.name);
        assertFalse(bass.isCustom);
        // 7.5 dB at 62 Hz, nothing at 1 kHz and above
        assertArrayEquals(new short[] {750, 0, 0}, bass.bandLevels);
        // The preset at index 4 raises all three bands by 7 dB.
        assertArrayEquals(new short[] {700, 700, 700}, presets.get(4).bandLevels);
    }

    @Test
    public void aNarrowerLevelRangeScalesTheGainsIntoIt() {
        List<EqualizerPreset> presets = EqualizerPresets.buildPresets(context, centres,
                (short) -600, (short) 600, flat, null, null, null, null);
        // 7.5 dB at 62 Hz gives 7.5 * 600 / 1000 * 100
        assertArrayEquals(new short[] {450, 0, 0}, presets.get(6).bandLevels);
        // The 7 dB preset scales the same way, 7 * 600 / 1000 * 100 = 420, and the cut at index 9
        // keeps its sign.
        assertArrayEquals(new short[] {420, 420, 420}, presets.get(4).bandLevels);
        assertArrayEquals(new short[] {-450, 0, 0}, presets.get(9).bandLevels);
    }
}
