/* Stands in for the app's native mpg123 decoder library, written over Debian's libmpg123. */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <mpg123.h>

/* What a jlong handle points to; 0 stands for "no decoder". */
typedef struct {
	mpg123_handle *mh;
	long rate;
	int channels;
} Decoder;

#define DECODER(h) ((Decoder *) (intptr_t) (h))

JNIEXPORT jint JNICALL Java_de_calbeto_decoders_MPG123_init(JNIEnv *env, jclass cls)
{
	return mpg123_init();
}

/* Opens the file and fixes the output to 16-bit signed PCM at the file's own rate and channels. */
JNIEXPORT jlong JNICALL Java_de_calbeto_decoders_MPG123_openFile(JNIEnv *env, jclass cls, jstring path)
{
	const char *cpath;
	mpg123_handle *mh;
	Decoder *d;
	long rate;
	int channels, encoding, ok;

	if (path == NULL)
		return 0;
	mh = mpg123_new(NULL, NULL);
	if (mh == NULL)
		return 0;
	mpg123_param(mh, MPG123_ADD_FLAGS, MPG123_QUIET, 0.0);
	cpath = (*env)->GetStringUTFChars(env, path, NULL);
	if (cpath == NULL) {
		mpg123_delete(mh);
		return 0;
	}
	ok = mpg123_open(mh, cpath) == MPG123_OK
		&& mpg123_getformat(mh, &rate, &channels, &encoding) == MPG123_OK
		&& mpg123_format_none(mh) == MPG123_OK
		&& mpg123_format(mh, rate, channels, MPG123_ENC_SIGNED_16) == MPG123_OK;
	(*env)->ReleaseStringUTFChars(env, path, cpath);
	d = ok ? malloc(sizeof(Decoder)) : NULL;
	if (d == NULL) {
		mpg123_close(mh);
		mpg123_delete(mh);
		return 0;
	}
	d->mh = mh;
	d->rate = rate;
	d->channels = channels;
	return (jlong) (intptr_t) d;
}

JNIEXPORT void JNICALL Java_de_calbeto_decoders_MPG123_delete(JNIEnv *env, jclass cls, jlong handle)
{
	Decoder *d = DECODER(handle);

	if (d == NULL)
		return;
	mpg123_close(d->mh);
	mpg123_delete(d->mh);
	free(d);
}

JNIEXPORT jint JNICALL Java_de_calbeto_decoders_MPG123_getNumChannels(JNIEnv *env, jclass cls, jlong handle)
{
	Decoder *d = DECODER(handle);

	return d == NULL ? 0 : d->channels;
}

JNIEXPORT jint JNICALL Java_de_calbeto_decoders_MPG123_getRate(JNIEnv *env, jclass cls, jlong handle)
{
	Decoder *d = DECODER(handle);

	return d == NULL ? 0 : (jint) d->rate;
}

/* Expected length in seconds; guessed from the file size when there is no Info frame. */
JNIEXPORT jfloat JNICALL Java_de_calbeto_decoders_MPG123_getDuration(JNIEnv *env, jclass cls, jlong handle)
{
	Decoder *d = DECODER(handle);
	off_t samples;

	if (d == NULL || d->rate <= 0)
		return 0.0f;
	samples = mpg123_length(d->mh);
	return samples < 0 ? 0.0f : (jfloat) ((double) samples / d->rate);
}

/* Position of the next sample to be read, in seconds. */
JNIEXPORT jfloat JNICALL Java_de_calbeto_decoders_MPG123_getPosition(JNIEnv *env, jclass cls, jlong handle)
{
	Decoder *d = DECODER(handle);
	off_t samples;

	if (d == NULL || d->rate <= 0)
		return 0.0f;
	samples = mpg123_tell(d->mh);
	return samples < 0 ? 0.0f : (jfloat) ((double) samples / d->rate);
}

/* Decodes into buffer as many interleaved samples as fit; returns the number of shorts
 * written, 0 at the end of the file, -1 on error or for a 0 handle. */
JNIEXPORT jint JNICALL Java_de_calbeto_decoders_MPG123_readFrame(JNIEnv *env, jclass cls, jlong handle, jshortArray buffer)
{
	Decoder *d = DECODER(handle);
	jshort *samples;
	jsize len;
	size_t done = 0;
	int ret;

	if (d == NULL || buffer == NULL)
		return -1;
	len = (*env)->GetArrayLength(env, buffer);
	samples = (*env)->GetShortArrayElements(env, buffer, NULL);
	if (samples == NULL)
		return -1;
	do
		ret = mpg123_read(d->mh, samples, (size_t) len * sizeof(jshort), &done);
	while (ret == MPG123_NEW_FORMAT && done == 0);
	(*env)->ReleaseShortArrayElements(env, buffer, samples, done > 0 ? 0 : JNI_ABORT);
	if (done > 0)
		return (jint) (done / sizeof(jshort));
	return ret == MPG123_DONE ? 0 : -1;
}

/* Seeks to the given second; returns 0 on success, -1 on failure. */
JNIEXPORT jint JNICALL Java_de_calbeto_decoders_MPG123_seek(JNIEnv *env, jclass cls, jlong handle, jfloat seconds)
{
	Decoder *d = DECODER(handle);

	if (d == NULL || seconds < 0.0f)
		return -1;
	return mpg123_seek(d->mh, (off_t) ((double) seconds * d->rate), SEEK_SET) < 0 ? -1 : 0;
}
