/*
 * Changes the speed and pitch of 16-bit interleaved PCM audio. Each put call runs processBuffers.
 * That method first time-stretches the input by tempo / rate, using a pitch period found by a
 * difference search and linear cross-fades. The frames produced by that call then move to
 * midBuffer, where they are either resampled by pitch * rate or, in tempo mode, stretched by
 * period again. They go back to outputBuffer before volume scaling. Callers drain output with
 * outputBytes and call flush at the end of a stream. Counts are in frames of channels shorts each.
 */
package de.calbeto.musicfolderplayer;

public class TimeStretcher {
	/**
	 * Interleaved frames waiting for time-stretching; inputSamples counts the valid frames at its
	 * front.
	 */
	private short[] inputBuffer;

	private short[] outputBuffer;

	/**
	 * Holds frames taken out of output for the second stage; any frames that stage leaves
	 * unprocessed stay at the front between calls.
	 */
	private short[] midBuffer;

	/**
	 * Mono scratch space for the period search, holding one averaged value per group of frames.
	 */
	private short[] downsampled;

	private int channels;

	/**
	 * Capacities are counted in frames; each matching array is capacity times channels long.
	 */
	private int inputCapacity;

	private int midCapacity;

	private int outputCapacity;

	private int inputSamples;

	private int outputSamples;

	private int midSamples;

	/**
	 * Shortest and longest pitch period searched, in frames.
	 */
	private int minPeriod;

	private int maxPeriod;

	/**
	 * Twice maxPeriod, so a search can always compare two full periods; it is also the least input
	 * needed before stretching starts.
	 */
	private int overlapLength;

	/**
	 * Frames to copy unchanged from input before the next period search; set when the stretch
	 * factor is within a factor of two of 1.
	 */
	private int pendingSamples;

	private int sampleRate;

	/**
	 * Period and difference from the previous search, consulted by isLastPeriodBetter.
	 */
	private int lastPeriod;

	private int lastBestDiff;

	private float tempo;

	private float rate;

	private float volume;

	private float pitch;

	/**
	 * Resampler position: ratePhase counts input frames within one cycle of the scaled old rate,
	 * and rateCounter counts the output frames emitted in that cycle.
	 */
	private int ratePhase;

	private int rateCounter;

	/**
	 * When true, the second stage runs processTempo with rate; when false, it resamples by pitch *
	 * rate.
	 */
	private boolean useTempoMode;

	/**
	 * Zero lets findPeriod downsample when sampleRate is above 4000.
	 */
	private int quickMode;

	/**
	 * Moves the unconsumed frames to the front; copying forward in place works because the
	 * destination starts before the source.
	 */
	private void shiftInput(int offset) {
		int samplesRemaining = this.inputSamples - offset;
		copySamples(inputBuffer, 0, inputBuffer, offset, samplesRemaining);
		this.inputSamples = samplesRemaining;
	}

	private void shiftMid(int offset) {
		if (offset == 0)
			return;
		copySamples(midBuffer, 0, midBuffer, offset, midSamples - offset);
		midSamples -= offset;
	}

	/**
	 * Allocates newSamples frames and copies as many of the old shorts as fit.
	 */
	private short[] resizeBuffer(short[] old, int newSamples) {
		short[] buffer = new short[newSamples * channels];
		int count = newSamples * channels;
		if (old.length <= count) {
			count = old.length;
		}
		for (int i = 0; i < count; i++)
			buffer[i] = old[i];

		return buffer;
	}

	private void applyVolume(short[] buffer, int startPos, int numSamples,
			float volume) {
		// Q12 fixed-point gain: a volume of 0.5 gives 2048, so a sample of 1000 becomes 1000 *
		// 2048 >> 12 = 500. Results clip to ±32767.
		int localVolume = (int) (volume * 4096);

		int pos = startPos * channels;
		int end = pos + numSamples * channels;
		for (; pos < end; pos++) {
			int value = buffer[pos] * localVolume >> 12;
			if (value > 32767)
				value = 32767;
			else if (value < -32767) {
				value = -32767;
			}
			buffer[pos] = (short) value;
		}
	}

	/**
	 * Speeds up by cross-fading two adjacent periods into first frames; the caller adds period, so
	 * period + first input frames become first output frames. At rate 3 with period 100, first is
	 * 50: 150 frames in, 50 out. Below rate 2, first equals period and pending frames follow
	 * verbatim: at rate 1.5, 200 frames give 100, then 100 are copied, so 300 in and 200 out.
	 */
	private int stretchFast(short[] buffer, int bufferPos, float rate, int period) {
		int first;
		if (rate >= 2.0F) {
			first = (int) (period / (rate - 1.0F));
		} else {
			first = period;
			pendingSamples = (int) (period * (2.0F - rate) / (rate - 1.0F));
		}

		ensureOutputCapacity(first);
		crossFade(first, channels, outputBuffer, outputSamples, buffer,
				bufferPos, buffer, bufferPos + period);
		outputSamples += first;
		return first;
	}

	/**
	 * Decodes little-endian 16-bit pairs after the buffered frames; inputSamples grows only by
	 * whole frames.
	 */
	private void addBytes(byte[] inputBytes, int numBytes) {
		int numSamples = numBytes / (channels * 2);
		ensureInputCapacity(numSamples);
		int bufferPos = inputSamples * channels;
		int byteIndex = 0;
		while (byteIndex + 1 < numBytes) {
			int lsb = inputBytes[(byteIndex++)] & 0xFF;
			inputBuffer[(bufferPos++)] = ((short) (inputBytes[(byteIndex++)]
					<< 8 | lsb));
		}
		inputSamples += numSamples;
	}

	private void addSamples(short[] samples, int numSamples) {
		// Returning here keeps putSamples(null, 0) from touching the array, which flushRemaining
		// depends on.
		if (numSamples == 0)
			return;
		ensureInputCapacity(numSamples);
		copySamples(inputBuffer, inputSamples, samples, 0, numSamples);
		inputSamples += numSamples;
	}

	/**
	 * Tempo-mode second stage: rebuilds this call's output period by period, writing period / rate
	 * frames for each period consumed. At rate 2 with period 100, 50 frames fade from midPos
	 * toward midPos + 50. Below 1, crossFadeTail lengthens each period. Fewer than overlapLength
	 * leftover frames wait in midBuffer.
	 */
	private void processTempo(int oldOutputSamples) {
		if (outputSamples == oldOutputSamples) {
			return;
		}
		moveToMid(oldOutputSamples);
		int midPos = 0;
		while (midSamples - midPos >= overlapLength) {
			int period = findPeriod(midBuffer, midPos, false);
			int newPeriod = (int) (period / rate);
			ensureOutputCapacity(newPeriod);
			if (rate >= 1.0F) {
				crossFade(newPeriod, channels, outputBuffer, outputSamples,
						midBuffer, midPos, midBuffer, midPos + period
								- newPeriod);
			} else {
				crossFadeTail(period, channels, newPeriod - period,
						outputBuffer, outputSamples, midBuffer, midPos,
						midBuffer, midPos);
			}

			outputSamples += newPeriod;
			midPos += period;
		}
		shiftMid(midPos);
	}

	private void processRate(float rate, int oldOutputSamples) {
		int sampleRate = this.sampleRate;

		int newSampleRate = (int) (sampleRate / rate);

		// Keep both rates small enough to avoid overflow in the interpolation
		while ((newSampleRate > 16384) || (sampleRate > 16384)) {
			// At 44100 Hz and rate 2, the pair 22050 and 44100 halves twice to 5512 and 11025,
			// keeping the ratio near 2.
			newSampleRate >>= 1;
			sampleRate >>= 1;
		}

		if (outputSamples == oldOutputSamples) {
			return;
		}
		moveToMid(oldOutputSamples);
		int midPos = 0;
		// Stops two frames before the end so interpolate always has a following frame; those
		// frames carry over to the next call.
		while (midPos < midSamples - 2) {
			// Emits frames until the output count catches up with the scaled input phase; with
			// newSampleRate 1 and sampleRate 2, one frame comes out for every two input frames.
			while ((ratePhase + 1) * newSampleRate > rateCounter * sampleRate) {
				ensureOutputCapacity(1);
				for (int i = 0; i < channels; i++) {
					outputBuffer[outputSamples * channels + i] = interpolate(
							midBuffer, midPos * channels + i, sampleRate, newSampleRate);
				}

				rateCounter += 1;
				outputSamples += 1;
			}
			ratePhase += 1;
			if (ratePhase == sampleRate) {
				ratePhase = 0;
				if (rateCounter != newSampleRate) {
					System.out
							.printf("Assertion failed: newRatePosition != newSampleRate\n");
				}
				rateCounter = 0;
			}
			midPos++;
		}
		shiftMid(midPos);
	}

	/**
	 * Derives the period limits from the sample rate and sizes every buffer to overlapLength; at
	 * 44100 Hz this gives 110, 678 and 1356.
	 */
	private void initialize(int sampleRate, int numChannels) {

		minPeriod = (sampleRate / 400);
		maxPeriod = (sampleRate / 65);
		overlapLength = (maxPeriod * 2);
		inputCapacity = overlapLength;
		inputBuffer = new short[overlapLength * numChannels];
		outputCapacity = overlapLength;
		outputBuffer = new short[overlapLength * numChannels];
		midCapacity = overlapLength;
		midBuffer = new short[overlapLength * numChannels];
		downsampled = new short[overlapLength];
		this.sampleRate = sampleRate;
		channels = numChannels;
		ratePhase = 0;
		rateCounter = 0;
		lastPeriod = 0;
	}

	/**
	 * First stage. Each step either copies pending frames or finds a period at the current
	 * position and stretches it, repeating while overlapLength frames remain past the consumed
	 * point. Consumed frames are then dropped, and the tail waits for more input.
	 */
	private void processInput(float rate) {
		int originalInputSamples = inputSamples;
		if (originalInputSamples < overlapLength) {
			return;
		}

		int consumedSamples = 0;
		do {
			int processedSamples = 0;

			if (pendingSamples > 0) {
				processedSamples = drainPending(consumedSamples);
			} else {
				int period = findPeriod(inputBuffer, consumedSamples, true);
				if (rate > 1.0D)
					processedSamples = period
							+ stretchFast(inputBuffer, consumedSamples, rate,
									period);
				else {
					processedSamples = stretchSlow(inputBuffer,
							consumedSamples, rate, period);
				}
			}

			consumedSamples += processedSamples;
		} while (consumedSamples + overlapLength <= originalInputSamples);

		shiftInput(consumedSamples);
	}

	/**
	 * Copies at most overlapLength pending frames per step, so a large pending count spreads over
	 * several loop steps.
	 */
	private int drainPending(int startSample) {
		int pendingSamplesLocal = pendingSamples;
		if (pendingSamplesLocal > overlapLength) {
			pendingSamplesLocal = overlapLength;
		}
		appendOutput(inputBuffer, startSample, pendingSamplesLocal);
		pendingSamples -= pendingSamplesLocal;
		return pendingSamplesLocal;
	}

	private void appendOutput(short[] samples, int startSample, int numSamples) {
		ensureOutputCapacity(numSamples);
		copySamples(outputBuffer, outputSamples, samples, startSample,
				numSamples);
		outputSamples += numSamples;
	}

	// Averages groups of skipCount frames (all channels) into the downsampled buffer
	private void downsample(short[] buffer, int startSample, int skipCount) {
		// At 44100 Hz skipCount is 11, giving 1356 / 11 = 123 averages. With skipCount 1 on
		// stereo, each value averages one frame's two channels.
		int numSamples = overlapLength / skipCount;

		int sourceBase = startSample * channels;
		int valuesToRead = skipCount * channels;

		for (int i = 0; i < numSamples; i++) {
			int value = 0;
			for (int srcSample = 0; srcSample < valuesToRead; srcSample++) {
				int srcIndex = sourceBase + i * valuesToRead + srcSample;
				value += buffer[srcIndex];
			}

			value /= valuesToRead;
			downsampled[i] = ((short) value);
		}
	}

	/**
	 * Grows by half plus the request: a capacity of 1356 holding 1300 frames, asked for 200 more,
	 * becomes 1356 + 678 + 200 = 2234.
	 */
	private void ensureInputCapacity(int samplesToAdd) {
		int samplesNeeded = inputSamples + samplesToAdd;
		int totalCapacity = inputCapacity;
		if (samplesNeeded > totalCapacity) {
			totalCapacity += (totalCapacity / 2 + samplesToAdd);
			inputCapacity = totalCapacity;
			inputBuffer = resizeBuffer(inputBuffer, totalCapacity);
		}
	}

	private void ensureOutputCapacity(int samplesToAdd) {
		int samplesNeeded = outputSamples + samplesToAdd;
		int totalCapacity = outputCapacity;
		if (samplesNeeded > totalCapacity) {
			totalCapacity += (totalCapacity / 2 + samplesToAdd);
			outputCapacity = totalCapacity;
			outputBuffer = resizeBuffer(outputBuffer, totalCapacity);
		}
	}

	/**
	 * Above 4000 Hz, a coarse search runs on downsampled data, then a full-resolution search
	 * refines it within four skip steps either side, clamped to the period range. Mono input at
	 * 4000 Hz or less is searched directly.
	 */
	private int findPeriod(short[] buffer, int startPos, boolean prefer) {
		Integer bestDiff = Integer.valueOf(0);
		int skipCount;
		if ((sampleRate > 4000) && (quickMode == 0))
			skipCount = sampleRate / 4000;
		else {
			skipCount = 1;
		}

		int bestPeriod;
		if ((channels == 1) && (skipCount == 1)) {
			bestPeriod = findBestMatch(buffer, startPos, minPeriod, maxPeriod,
					bestDiff, bestDiff);
		} else {
			downsample(buffer, startPos, skipCount);

			bestPeriod = findBestMatch(downsampled, 0,
					minPeriod / skipCount, maxPeriod / skipCount,
					bestDiff, bestDiff);

			// Refine the coarse result around the found period at full resolution
			if (skipCount != 1) {
				// At 44100 Hz a coarse period of 20 becomes 220, and the fine search covers 176 to
				// 264.
				bestPeriod *= skipCount;
				int minBound = bestPeriod - (skipCount << 2);
				int maxBound = bestPeriod + (skipCount << 2);
				int clampedMinBound = minBound < minPeriod ? minPeriod
						: minBound;
				int clampedMaxBound = maxBound > maxPeriod ? maxPeriod
						: maxBound;
				if (channels == 1) {
					bestPeriod = findBestMatch(buffer, startPos,
							clampedMinBound, clampedMaxBound, bestDiff,
							bestDiff);
				} else {
					downsample(buffer, startPos, 1);
					bestPeriod = findBestMatch(downsampled, 0,
							clampedMinBound, clampedMaxBound, bestDiff,
							bestDiff);
				}
			}

		}

		int result = bestPeriod;
		if (isLastPeriodBetter(bestPeriod, bestDiff, bestDiff, prefer)) {
			result = lastPeriod;
		}

		// The new best period is stored even when the previous one is returned.
		lastBestDiff = bestDiff;
		lastPeriod = bestPeriod;

		return result;
	}

	// Searches the period range for the smallest average magnitude difference
	private int findBestMatch(short[] samples, int start, int minPeriod,
			int maxPeriod, Integer bestDiff, Integer worstDiff) {
		// Compares diff / period ratios by cross-multiplying. A bestPeriod of 0 lets the first
		// period tested win, and later periods replace it only with a strictly lower ratio.
		// Offsets past start are not scaled by channels; every caller passes mono data.
		int minDiff = 1;
		int worstPeriod = 255;
		int bestPeriod = 0;
		int maxDiff = 0;

		int samplePeriod = start * channels;

		for (int period = minPeriod; period <= maxPeriod; period++) {
			int diff = 0;

			for (int pos = 0; pos < period; pos++) {
				short sVal = samples[(samplePeriod + pos)];
				short cVal = samples[(samplePeriod + period + pos)];
				diff += (sVal >= cVal ? sVal - cVal : cVal - sVal);
			}

			if (diff * bestPeriod < minDiff * period) {
				bestPeriod = period;
				minDiff = diff;
			}
			if (diff * worstPeriod > maxDiff * period) {
				worstPeriod = period;
				maxDiff = diff;
			}
		}
		bestDiff = Integer.valueOf(minDiff / bestPeriod);
		worstDiff = Integer.valueOf(maxDiff / worstPeriod);

		return bestPeriod;
	}

	/**
	 * Slows down by emitting period frames unchanged, then first frames fading from the next
	 * period back into this one, and returns first as consumed. At rate 0.25 with period 100,
	 * first is 33: 33 in, 133 out. From 0.5 up, first is period plus pending copies: at 0.75, 300
	 * in and 400 out.
	 */
	private int stretchSlow(short[] buffer, int bufferPos, float rate, int period) {
		int first;
		if (rate < 0.5F) {
			first = (int) (period * rate / (1.0F - rate));
		} else {
			first = period;
			pendingSamples = (int) (period * (2.0F * rate - 1.0F) / (1.0F - rate));
		}
		int numSamples = first + period;
		ensureOutputCapacity(numSamples);
		copySamples(outputBuffer, outputSamples, buffer, bufferPos, period);
		crossFade(first, channels, outputBuffer, outputSamples + period,
				buffer, bufferPos + period, buffer, bufferPos);
		outputSamples += numSamples;
		return first;
	}

	/**
	 * Blends the value at index inPos with the same channel's value one frame later, by where the
	 * current output frame falls between them.
	 * width works out to newSampleRate.
	 */
	private short interpolate(short[] buffer, int inPos, int oldSampleRate,
			int newSampleRate) {
		// The left weight is the distance from the output position rateCounter * oldSampleRate to
		// the next input boundary; right takes the rest.
		short left = buffer[inPos];
		short right = buffer[inPos + channels];
		int position = rateCounter * oldSampleRate;
		int leftWeighting = (ratePhase + 1) * newSampleRate - position;

		int width = (ratePhase + 1) * newSampleRate - ratePhase
				* newSampleRate;

		return (short) ((left * leftWeighting + right * (width - leftWeighting)) / width);
	}

	/**
	 * Positions and counts are frames. The copy runs ascending, so overlapping copies must move
	 * toward a lower destination.
	 */
	private void copySamples(short[] dest, int destPos, short[] src,
			int srcPos, int numSamples) {
		int count = 0;
		while (count < numSamples * channels) {
			dest[(destPos * channels + count)] = src[(channels * srcPos + count)];
			count++;
		}
	}

	/**
	 * Moves the frames appended after oldOutputSamples onto the end of midBuffer and rewinds
	 * outputSamples, so the second stage rewrites them.
	 */
	private void moveToMid(int oldOutputSamples) {
		int numSamples = outputSamples - oldOutputSamples;

		int totalSamples = midSamples + numSamples;
		int totalCapacity = midCapacity;
		if (totalSamples > totalCapacity) {
			totalCapacity += (totalCapacity / 2 + numSamples);
			midCapacity = totalCapacity;
			midBuffer = resizeBuffer(midBuffer, totalCapacity);
		}

		copySamples(midBuffer, midSamples, outputBuffer,
				oldOutputSamples, numSamples);
		outputSamples = oldOutputSamples;
		midSamples += numSamples;
	}

	/**
	 * Fades each channel linearly from transBuffer to mixBuffer; with 4 frames, frame 1 is 3/4
	 * trans plus 1/4 mix.
	 */
	private void crossFade(int numSamples, int channels, short[] origBuffer,
			int origPos, short[] transBuffer, int transPos,
			short[] mixBuffer, int mixPos) {
		for (int chn = 0; chn < channels; chn++) {
			int origPosOffset = origPos * channels + chn;
			int mixPosOffset = mixPos * channels + chn;
			int transPosOffset = transPos * channels + chn;

			for (int i = 0; i < numSamples; i++) {
				short origVal = transBuffer[transPosOffset];
				short mixVal = mixBuffer[mixPosOffset];
				origBuffer[(origPosOffset)] = ((short) ((origVal
						* (numSamples - i) + mixVal * i) / numSamples));

				origPosOffset += channels;
				transPosOffset += channels;
				mixPosOffset += channels;
			}
		}
	}

	/**
	 * Writes numSamples + offset frames: trans alone fades first, then both mix, then mix alone
	 * ramps up by (i - offset) / numSamples.
	 */
	private void crossFadeTail(int numSamples, int channels, int offset,
			short[] origBuffer, int origPos, short[] transBuffer,
			int transPos, short[] mixBuffer, int mixPos) {
		for (int chn = 0; chn < channels; chn++) {
			int origPosOffset = origPos * channels + chn;
			int mixPosOffset = mixPos * channels + chn;
			int transPosOffset = transPos * channels + chn;

			for (int i = 0; i < numSamples + offset; i++) {
				if (i < offset) {
					short origVal = transBuffer[transPosOffset];
					origBuffer[(origPosOffset)] = ((short) (origVal
							* (numSamples - i) / numSamples));
					transPosOffset += channels;
				} else if (i < numSamples) {
					short origVal = transBuffer[transPosOffset];
					short mixVal = mixBuffer[mixPosOffset];
					origBuffer[(origPosOffset)] = ((short) ((origVal
							* (numSamples - i) + mixVal * (i - offset)) / numSamples));

					transPosOffset += channels;
					mixPosOffset += channels;
				} else {
					short mixVal = mixBuffer[mixPosOffset];
					origBuffer[(origPosOffset)] = ((short) (mixVal * (i - offset) / numSamples));

					mixPosOffset += channels;
				}
				origPosOffset += channels;
			}
		}
	}

	/**
	 * Never keeps the old period before one is stored or when bestDiff is 0.
	 */
	private boolean isLastPeriodBetter(int period, int bestDiff,
			int worstDiff, boolean preferNewer) {
		// With preferNewer, a clear match (worst above three times best) keeps the new period, and
		// the old one wins only when best exceeds 1.5 times lastBestDiff. Otherwise any rise over
		// lastBestDiff keeps the old.
		boolean lastIsBetter = false;

		if ((bestDiff != 0) && (lastPeriod != 0)) {
			if (preferNewer) {
				if (worstDiff > bestDiff * 3) {
					return false;
				}
				lastIsBetter = bestDiff * 2 > lastBestDiff * 3;
			} else {
				lastIsBetter = bestDiff > lastBestDiff;
			}
		}
		return lastIsBetter;
	}

	private void processBuffers() {
		// Frames below oldOutputSamples came from earlier calls. The later stages and volume touch
		// only frames after it.
		int oldOutputSamples = outputSamples;
		// First-stage factor: tempo 2 with rate 1 gives 2; within 0.00001 of 1 the input is copied
		// through unchanged.
		float rate = tempo / this.rate;
		// Resampling factor, used only outside tempo mode.
		float eRate = pitch;
		if (!useTempoMode) {
			eRate *= this.rate;
		}

		if ((rate > 1.00001D) || (rate < 0.99999D))
			processInput(rate);
		else {
			appendOutput(inputBuffer, 0, inputSamples);
			inputSamples = 0;
		}
		if (useTempoMode) {
			if (this.rate != 1.0F) {
				processTempo(oldOutputSamples);
			}
		} else if (eRate != 1.0F) {
			processRate(eRate, oldOutputSamples);
		}

		// Volume scales only this call's new frames, after both stages have run.
		if (volume != 1.0F)
			applyVolume(outputBuffer, oldOutputSamples, outputSamples - oldOutputSamples, volume);
	}

	public int receiveBytes(byte[] outputBytes, int maxBytes) {
		return outputBytes(outputBytes, maxBytes);
	}

	public void setRate(float newRate) {
		rate = newRate;
		// Resampler counters restart, since the scaled rates change with the rate.
		ratePhase = 0;
		rateCounter = 0;
	}

	public void setPitch(float newPitch) {
		pitch = newPitch;
		ratePhase = 0;
		rateCounter = 0;
	}

	/**
	 * No counter reset, because tempo changes only the first-stage factor, not the resampler.
	 */
	public void setTempo(float newTempo) {
		tempo = newTempo;
	}

	public void setVolume(float newVolume) {
		volume = newVolume;
	}

	public void putSamples(short[] samples, int numSamples) {
		addSamples(samples, numSamples);
		processBuffers();
	}

	public int getOutputSamples() {
		return outputSamples;
	}

	/**
	 * Neutral defaults make processBuffers copy input straight through.
	 */
	public TimeStretcher(int sampleRate, int channels) {
		initialize(sampleRate, channels);
		tempo = 1.0F;
		rate = 1.0F;
		volume = 1.0F;
		pitch = 1.0F;
		ratePhase = 0;
		rateCounter = 0;
		useTempoMode = false;
		quickMode = 0;
	}

	public void flush() {
		flushRemaining();
	}


	/**
	 * Estimates the expected output, pads the input with overlapLength * 2 silent frames so
	 * processInput consumes the tail, then trims the output and clears all leftover state. With
	 * 1000 input frames, tempo 2, rate 1, pitch 1 and no mid frames, the estimate adds 500.
	 */
	public void flushRemaining() {

		int remainingSamples = inputSamples;
		float s = tempo / rate;
		float r = pitch * rate;

		int expectedOutputSamples = outputSamples
				+ (int) ((remainingSamples / s + midSamples) / r + 0.5F);

		ensureInputCapacity(remainingSamples + (overlapLength * 2));

		// Pad the input with silence so the remaining samples get processed
		for (int i = 0; i < overlapLength * 2 * channels; i++)
			inputBuffer[(remainingSamples * channels + i)] = 0;

		inputSamples += overlapLength * 2;
		putSamples(null, 0);

		// Drops the output produced from padding beyond the estimate.
		if (outputSamples > expectedOutputSamples) {
			outputSamples = expectedOutputSamples;
		}

		inputSamples = 0;
		pendingSamples = 0;
		midSamples = 0;
	}

	public void putBytes(byte[] buffer, int numBytes) {
		addBytes(buffer, numBytes);
		processBuffers();
	}

	/**
	 * Converts up to numBytes / (channels * 2) frames from the front
	 * of output and returns bytes written. Returns 0 when no frame fits or none is ready.
	 */
	public int outputBytes(byte[] outputBytes, int numBytes) {
		int actualSamples = numBytes / (channels * 2);
		int nOutputSamples = outputSamples;
		int outputIndex = 0;
		int convertSamples;
		if (nOutputSamples == 0 || actualSamples == 0) {
			return 0;
		} else if (nOutputSamples <= actualSamples) {
			convertSamples = nOutputSamples;
			nOutputSamples = 0;
		} else {
			nOutputSamples -= actualSamples;
			convertSamples = actualSamples;
		}
		// Writes the low byte, then the high byte, of each value; the unread frames then shift to
		// the front.
		for (int index = 0; index < convertSamples * channels; index++) {
			short s = outputBuffer[(index)];

			outputBytes[(outputIndex++)] = ((byte) (s & 0xFF));
			outputBytes[(outputIndex++)] = ((byte) (s >> 8));
		}

		copySamples(outputBuffer, 0, outputBuffer,
				convertSamples, nOutputSamples);
		outputSamples = nOutputSamples;

		return channels * 2 * convertSamples;
	}
}
