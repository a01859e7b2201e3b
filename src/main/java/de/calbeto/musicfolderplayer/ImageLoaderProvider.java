/*
 * Builds one image loader on the first call and hands back that same instance on every later call.
 * Images are cached in memory and on disk by default and are fetched through ImageDownloader. When
 * the disk cache cannot be created, the loader is set up with the memory cache only.
 */
package de.calbeto.musicfolderplayer;

import android.content.Context;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.io.IOException;

public class ImageLoaderProvider {

    private static ImageLoader imageLoader;

    public static ImageLoader getImageLoader(Context context) {

        // Configured just once; later calls skip all of this, whatever context they pass.
        if (imageLoader == null) {
            // RGB_565 uses two bytes per pixel instead of four, halving bitmap memory at the cost
            // of alpha.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .imageScaleType(ImageScaleType.EXACTLY).build();

            File cacheDir = StorageUtils.getCacheDirectory(context.getApplicationContext());
            ImageLoaderConfiguration config = null;
            try {
                // Caps are 2 MiB in memory and 100 MiB on disk, and images are resized to at most
                // 600x600 before they are written to disk.
                config = new ImageLoaderConfiguration
                        .Builder(context.getApplicationContext())
                        .memoryCache(
                                new LruMemoryCache(2 * 1024 * 1024))
                        .diskCache(
                                new LruDiskCache(cacheDir, new HashCodeFileNameGenerator(), 100 * 1024 * 1024))
                        .imageDownloader(
                                new ImageDownloader(context.getApplicationContext()))
                        .diskCacheExtraOptions(600, 600, null)
                        .defaultDisplayImageOptions(options).build();

            } catch (IOException e) {

                // Reached when LruDiskCache throws IOException; this build drops the disk cache
                // and its extra options but keeps the rest.
                config = new ImageLoaderConfiguration.Builder(context.getApplicationContext())
                        .memoryCache(new LruMemoryCache(2 * 1024 * 1024))
                        .imageDownloader(new ImageDownloader(context.getApplicationContext()))
                        .defaultDisplayImageOptions(options)
                        .build();
            }

            imageLoader = ImageLoader.getInstance();
            imageLoader.init(config);
        }

        return imageLoader;
    }
}
