package de.calbeto.musicfolderplayer;

import android.content.Context;
import android.media.MediaMetadataRetriever;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * The image loader's downloader. Besides the usual schemes it serves
 * "MediaMetadataRetriever://<path>": the picture embedded in that audio file.
 */
public class ImageDownloader extends BaseImageDownloader {

    private static final String EMBEDDED_PICTURE_SCHEME = "MediaMetadataRetriever://";

    public ImageDownloader(Context context) {
        super(context);
    }

    @Override
    protected InputStream getStreamFromOtherSource(String imageUri, Object extra) throws IOException {
        if (!imageUri.startsWith(EMBEDDED_PICTURE_SCHEME)) {
            return super.getStreamFromOtherSource(imageUri, extra);
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(imageUri.substring(EMBEDDED_PICTURE_SCHEME.length()));
            byte[] picture = retriever.getEmbeddedPicture();
            if (picture == null) {
                throw new FileNotFoundException("No embedded picture in " + imageUri);
            }
            return new ByteArrayInputStream(picture);
        } catch (RuntimeException e) {
            throw new IOException("Cannot read " + imageUri, e);
        } finally {
            retriever.release();
        }
    }
}
