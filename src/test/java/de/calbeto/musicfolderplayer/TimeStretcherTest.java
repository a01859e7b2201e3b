/*
 * Checks TimeStretcher on a synthetic 440 Hz tone at 44100 frames per second: output length and
 * level under tempo changes, exact passthrough when nothing is set, channel separation under
 * resampling, and length after a rate change mid-stream. run feeds the samples in as 16-bit
 * little-endian bytes, then flushes and reads back all the output.
 */
package de.calbeto.musicfolderplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimeStretcherTest {

    private static final int RATE = 44100;

    /** One second of a 440 Hz tone; with two channels the right one stays silent. */
    private static short[] tone(int channels) {
        // Samples are interleaved, so a frame's left sample sits at f * channels and the right one
        // stays 0.
        short[] s = new short[RATE * channels];
        for (int f = 0; f < RATE; f++) {
            // With an amplitude of 8000, the sine's RMS is about 8000 / √2 ≈ 5657.
            s[f * channels] = (short) (8000 * Math.sin(2 * Math.PI * 440 * f / RATE));
        }
        return s;
    }

    /** Feeds everything through as bytes, flushes and reads the whole output back. */
    private static short[] run(TimeStretcher ts, short[] in, int channels) {
        byte[] bytes = new byte[in.length * 2];
        for (int i = 0; i < in.length; i++) {
            // The low byte comes first, then the high byte, giving 16-bit little-endian order.
            bytes[2 * i] = (byte) in[i];
            bytes[2 * i + 1] = (byte) (in[i] >> 8);
        }
        ts.putBytes(bytes, bytes.length);
        ts.flush();
        // getOutputSamples counts frames, so it is multiplied by channels and 2 bytes per sample;
        // e.g. stereo 1000 frames need 4000 bytes.
        byte[] out = new byte[ts.getOutputSamples() * channels * 2];
        int n = ts.receiveBytes(out, out.length);
        assertEquals(out.length, n);
        short[] s = new short[n / 2];
        for (int i = 0; i < s.length; i++) {
            // The low byte is masked so its sign does not spread, while the high byte keeps its
            // sign to rebuild negative samples.
            s[i] = (short) ((out[2 * i] & 0xFF) | (out[2 * i + 1] << 8));
        }
        return s;
    }

    private static double rms(short[] s) {
        double sum = 0;
        for (short v : s) sum += (double) v * v;
        return Math.sqrt(sum / s.length);
    }

    @Test
    public void tempoStretchesAndSqueezesTheToneWithoutLosingIt() {
        short[] in = tone(1);
        for (float tempo : new float[] {0.5f, 2.0f}) {
            TimeStretcher ts = new TimeStretcher(RATE, 1);
            ts.setTempo(tempo);
            short[] out = run(ts, in, 1);

            // E.g. tempo 0.5 expects 88200 frames within ±1764, and tempo 2 expects 22050 within
            // ±441.
            assertEquals("frames at tempo " + tempo, RATE / tempo, out.length, RATE / tempo * 0.02);
            // the tone is still there at about its level, not faded or padded with silence
            assertEquals("level at tempo " + tempo, rms(in), rms(out), rms(in) * 0.15);
        }
    }

    @Test
    public void tempoOneGivesBackTheInputFrameForFrame() {
        short[] in = tone(2);
        // Marking the first right sample and the last sample catches output that is shifted by a
        // frame or cut short.
        in[1] = 1234;
        in[in.length - 1] = -4321;
        // Tempo and rate are left unset, and the output must equal the input sample for sample.
        assertArrayEquals(in, run(new TimeStretcher(RATE, 2), in, 2));
    }

    @Test
    public void resamplingKeepsTheStereoChannelsApart() {
        TimeStretcher ts = new TimeStretcher(RATE, 2);
        ts.setRate(2.0f);
        short[] out = run(ts, tone(2), 2);

        int leftPeak = 0;
        for (int i = 0; i < out.length; i += 2) {
            leftPeak = Math.max(leftPeak, Math.abs(out[i]));
            // The input's right channel is exactly 0, so any nonzero value means samples leaked
            // between channels.
            assertEquals("right channel at frame " + i / 2, 0, out[i + 1]);
        }
        // 6000 against an input peak of 8000 allows some loss from resampling but not a lost tone.
        assertTrue("left peak " + leftPeak, leftPeak > 6000);
    }

    @Test
    public void aRateChangeMidStreamKeepsTheLength() {
        // 0.2 s at rate 2 leaves the resampler mid-cycle; the shorter cycle of rate 0.5 follows
        TimeStretcher ts = new TimeStretcher(RATE, 1);
        short[] in = tone(1);
        ts.setRate(2.0f);
        ts.putSamples(in, RATE / 5);
        ts.setRate(0.5f);
        short[] out = run(ts, in, 1);

        // The tolerance is RATE * 0.03, i.e. ±1323 frames.
        assertEquals(RATE * 6 / 5, out.length, RATE * 0.03);
    }
}
