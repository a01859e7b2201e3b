/*
 * Builds the ordered preset list for the equalizer screen: four custom slots first, then eight
 * fixed curves (volume booster, party, bass booster, vocal booster, treble booster, bass reducer,
 * vocal reducer, treble reducer). Each fixed curve is a table of dB gains at seven anchor
 * frequencies. scaleGains fits the table to the device's level range, and a SplineInterpolator
 * turns it into a smooth curve. addPreset reads that curve at each entry of centerFrequencies and
 * stores gain*100 as one short per band, the dB to millibel conversion Android band levels use.
 */
package de.calbeto.musicfolderplayer;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class EqualizerPresets
{
    /**
     * Anchor points shared by every gain table below; each table must keep these seven entries in
     * the same index order, since the interpolator pairs them index by index.
     */
    private static float[] frequencies = new float[] { 0.0f, 62.0f, 250.0f, 1000.0f, 4000.0f, 16000.0f, 20000.0f};
    private static float[] bassBoosterGains = new float[] { 7.5f, 7.5f, 5.0f, 0.0f,0.0f,0.0f,0.0f};
    private static float[] bassReducerGains = new float[] { -7.5f, -7.5f,-5.0f, 0.0f,0.0f,0.0f,0.0f};
    private static float[] trebleBoosterGains = new float[] { 0.0f, 0.0f, 0.0f, 0.0f, 5.0f, 7.5f, 7.5f};
    private static float[] trebleReducerGains = new float[] { 0.0f, 0.0f, 0.0f, 0.0f,-5.0f,-7.5f,-7.5f};
    private static float[] vocalBoosterGains = new float[] { -2.5f, -2.5f, 0.0f, 4.5f, 2.5f,-2.5f,-2.5f};
    private static float[] vocalReducerGains = new float[] { 2.5f, 2.5f,0.0f,-4.5f,-2.5f,2.5f,2.5f};
    /**
     * A flat +7 dB at every anchor, so the interpolated curve lifts all bands equally.
     */
    private static float[] volumeBoosterGains = new float[] { 7f, 7f, 7f, 7f, 7f, 7f, 7f};
    private static float[] partyGains = new float[] { 7f, 7f, 4f, -1f, 3.5f, 6f, 6f};


    /**
     * A custom slot with no saved levels gets a clone of flatlevels, so editing that slot never
     * changes flatlevels. A saved array is stored as the same reference, so edits to that preset's
     * bandLevels also change the caller's array. Only the four custom presets set isCustom.
     */
    public static List<EqualizerPreset> buildPresets(Context context,int[] centerFrequencies,short minLevel,short maxLevel,short[] flatlevels,short[] custom1levels,short[] custom2levels,short[] custom3levels,short[] custom4levels)
    {
        List<EqualizerPreset> res = new ArrayList<EqualizerPreset>();
        EqualizerPreset fp = new EqualizerPreset();
        fp.displayName = context.getString(R.string.equalizer_eq1);
        fp.name = "Custom1";
        if(custom1levels == null){
            fp.bandLevels = flatlevels.clone();
        }else{
            fp.bandLevels = custom1levels;
        }
        fp.isCustom = true;
        res.add(fp);

        fp = new EqualizerPreset();
        fp.displayName = context.getString(R.string.equalizer_eq2);
        fp.name = "Custom2";
        if(custom2levels == null){
            fp.bandLevels = flatlevels.clone();
        }else{
            fp.bandLevels = custom2levels;
        }
        fp.isCustom = true;
        res.add(fp);

        fp = new EqualizerPreset();
        fp.displayName = context.getString(R.string.equalizer_eq3);
        fp.name = "Custom3";
        if(custom3levels == null){
            fp.bandLevels = flatlevels.clone();
        }else{
            fp.bandLevels = custom3levels;
        }
        fp.isCustom = true;
        res.add(fp);

        fp = new EqualizerPreset();
        fp.displayName = context.getString(R.string.equalizer_eq4);
        fp.name = "Custom4";
        if(custom4levels == null){
            fp.bandLevels = flatlevels.clone();
        }else{
            fp.bandLevels = custom4levels;
        }
        fp.isCustom = true;
        res.add(fp);



        addPreset("VolumeBooster",context.getString(R.string.equalizer_volume_boost),volumeBoosterGains,minLevel,maxLevel,centerFrequencies,res);
        addPreset("Party",context.getString(R.string.equalizer_party),partyGains,minLevel,maxLevel,centerFrequencies,res);
        addPreset("BassBooster",context.getString(R.string.equalizer_bass_boost),bassBoosterGains,minLevel,maxLevel,centerFrequencies,res);
        addPreset("VocalBooster",context.getString(R.string.equalizer_vocal_boost),vocalBoosterGains,minLevel,maxLevel,centerFrequencies,res);
        addPreset("TrebleBooster",context.getString(R.string.equalizer_treble_boost),trebleBoosterGains,minLevel,maxLevel,centerFrequencies,res);
        addPreset("BassReducer",context.getString(R.string.equalizer_bass_reducer),bassReducerGains,minLevel,maxLevel,centerFrequencies,res);
        addPreset("VocalReducer",context.getString(R.string.equalizer_vocal_reducer),vocalReducerGains,minLevel,maxLevel,centerFrequencies,res);
        addPreset("TrebleReducer",context.getString(R.string.equalizer_treble_reducer),trebleReducerGains,minLevel,maxLevel,centerFrequencies,res);


        return res;
    }

    private static void addPreset(String name,String displayName,float[] sourceGains,short minLevel,short maxLevel,int[] centerFrequencies,List<EqualizerPreset> res){
        // Scaling happens on the anchor gains before interpolation, so the spline is fitted to
        // values already fitted to the device range.
        SplineInterpolator interpolator = new SplineInterpolator(frequencies, scaleGains(sourceGains,minLevel,maxLevel));
        // One level per device band; the result length follows centerFrequencies, not the seven
        // anchors.
        short[] bandLevels = new short[centerFrequencies.length];
        for(int band=0;band<centerFrequencies.length;band++){
            float gain = interpolator.interpolate(centerFrequencies[band]);
            // The cast truncates toward zero, e.g. an interpolated 4.567 becomes 456 and -2.349
            // becomes -234.
            bandLevels[band] = (short)(gain*100);
        }

        EqualizerPreset vp = new EqualizerPreset();
        vp.name = name;
        vp.displayName = displayName;
        vp.bandLevels = bandLevels;
        res.add(vp);
    }

    /**
     * Rescales the tables only when the device range is narrower than -1000..1000. Positive gains
     * are scaled by maxLevel/1000 and negative gains by -minLevel/1000, so boosts and cuts follow
     * their own side of the range and addPreset's factor 100 keeps them inside it. For example,
     * +7.5 dB at -600..600 gives 450. Zero stays zero. Otherwise the source array itself is
     * returned, not a copy.
     */
    private static float[] scaleGains(float[] sourceGains,short minLevel,short maxLevel)
    {
        // Both sides are rescaled as soon as either limit is inside ±1000. For example, at
        // -1500..600 the factors are 0.6 up and 1.5 down, so cuts grow while boosts shrink.
        if (minLevel > (-1000) || maxLevel < 1000)
        {
            float upScaleFactor = maxLevel / 1000.0f;
            // minLevel is negative on a normal range, so negating it gives a positive factor and
            // keeps the sign of negative gains.
            float downScaleFactor = -minLevel / 1000.0f;

            float[] res = new float[sourceGains.length];

            for (int i = 0; i < sourceGains.length; i++)
            {
                if (sourceGains[i] > 0)
                {
                    res[i]=sourceGains[i] * upScaleFactor;
                }
                else if (sourceGains[i] < 0)
                {
                    res[i]=sourceGains[i] * downScaleFactor;
                }
                else
                {
                    res[i]=0.0f;
                }
            }
            return res;
        }
        else
        {
            return sourceGains;
        }
    }
}
