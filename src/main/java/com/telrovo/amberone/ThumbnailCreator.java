/*
 * Makes JPEG thumbnails of photos and videos; the public entry points return 0 on success and -1
 * on failure. A photo is decoded twice: first for its bounds, to choose a downsampling factor,
 * then for its pixels. rotate_bitmap turns it upright from its EXIF orientation, and
 * ThumbnailUtils.extractThumbnail center-crops it to the requested size. A video instead gives one
 * frame, taken at a fraction of its duration. The generate_ pair compresses into memory through
 * the stream helpers and writes a caller-named file, while image_thumbnail and video_thumbnail
 * hand the bitmap to save_thumbnail, which names the file from the source name plus a hash suffix.
 */
package com.telrovo.amberone;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ThumbnailCreator {

    private static final String LOG_TAG = "ThumbnailCreator";

    /**
     * generate photo thumbnail
     *
     * @param photo_origin_file : the file of origin photo
     * @param thumbnail_file    : the thumbnail of photo
     * @param thumb_width       : thumbnail size, width
     * @param thumb_height      : thumbnail size, height
     * @param quality           : the quality of photo from 100 to 0, for good thumbnail recommended
     *                          70+
     * @return 0                : generate success
     * -1               : generate fail
     */
    public static int generate_photo_thumbnail(
            File photo_origin_file, File thumbnail_file, int thumb_width, int thumb_height,
            int quality) {
        String origin_file = photo_origin_file.getAbsolutePath();

        // check arguments
        if (!photo_origin_file.exists()) {
            Log.e(LOG_TAG, String.format("photo src file : %s, not exist!!", origin_file));
            return -1;
        }
        // An existing thumbnail counts as success and is not rebuilt, so one made earlier at
        // another size or quality is kept.
        if (thumbnail_file.exists()) {
            String thumb = thumbnail_file.getAbsolutePath();
            Log.w(LOG_TAG, String.format("photo dst file : %s, already exist!!", thumb));
            return 0;
        }
        // The mkdirs result is not checked. A directory that could not be made shows up as an
        // IOException from FileOutputStream and gives -1.
        File parent_file = thumbnail_file.getParentFile();
        if (!parent_file.exists()) {
            parent_file.mkdirs();
        }

        try {
            ByteArrayOutputStream stream = ThumbnailCreator.get_photo_thumbnail_stream(
                    photo_origin_file, thumb_width, thumb_height, quality);
            if (stream == null) {
                Log.e(LOG_TAG,
                        String.format("photo file : %s, get thumbnail stream fail!!", origin_file));
                return -1;
            }

            // try-with-resources closes the file even when writeTo fails, and that failure goes to
            // the catch below.
            try (FileOutputStream fos = new FileOutputStream(thumbnail_file.getPath())) {
                stream.writeTo(fos);
            }

            stream.close();

            Log.i(LOG_TAG, String.format("==> photo tn : %s success!!", thumbnail_file.getPath()));
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(LOG_TAG, String.format("photo file : %s, save thumbnail fail", origin_file));
            return -1;
        }

        return 0;
    }

    /**
     * @param video_origin_file : the file of origin video
     * @param thumbnail_file    : the thumbnail of video
     * @param thumb_width       : thumbnail size, width
     * @param thumb_height      : thumbnail size, height
     * @return 0                : generate success
     * -1               : generate fail
     */
    public static int generate_video_thumbnail(
            File video_origin_file, File thumbnail_file, int thumb_width, int thumb_height,
            int quality, float percent) {
        // Same checks and write path as generate_photo_thumbnail, except that a video frame
        // replaces the decoded photo and any failure in getting it arrives as a null stream.
        String origin_file = video_origin_file.getAbsolutePath();

        // check arguments
        if (!video_origin_file.exists()) {
            Log.e(LOG_TAG, String.format("video src file : %s, not exist!!", origin_file));
            return -1;
        }
        if (thumbnail_file.exists()) {
            String thumb = thumbnail_file.getAbsolutePath();
            Log.w(LOG_TAG, String.format("video dst file : %s, already exist!!", thumb));
            return 0;
        }
        File parent_file = thumbnail_file.getParentFile();
        if (!parent_file.exists()) {
            parent_file.mkdirs();
        }

        try {
            ByteArrayOutputStream stream = ThumbnailCreator.get_video_thumbnail_stream(
                    video_origin_file, thumb_width, thumb_height, quality, percent);
            if (stream == null) {
                Log.e(LOG_TAG,
                        String.format("video file : %s, get thumbnail stream fail!!", origin_file));
                return -1;
            }

            try (FileOutputStream fos = new FileOutputStream(thumbnail_file.getPath())) {
                stream.writeTo(fos);
            }

            stream.close();

            Log.i(LOG_TAG, String.format("==> video tn : %s success!!", thumbnail_file.getPath()));
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(LOG_TAG, String.format("video file : %s, save thumbnail fail", origin_file));
            return -1;
        }

        return 0;

    }

    /**
     * Builds the JPEG bytes in memory; null means the photo could not be decoded.
     */
    public static ByteArrayOutputStream get_photo_thumbnail_stream(
            File file, int thumb_width, int thumb_height, int quality) {
        // compute the sample size
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
        // allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        int original_height = options.outHeight;
        int original_width = options.outWidth;
        // Taking the smaller ratio keeps the decoded image at least as large as the thumbnail on
        // both sides. For 4000x3000 to 200x200 the ratios are 20 and 15, so 15 is requested; the
        // decoder rounds it down to the power of two 8 and returns 500x375.
        int width_sample_size = original_width / thumb_width;
        int height_sample_size = original_height / thumb_height;
        int sample_size = width_sample_size < height_sample_size ? width_sample_size
                : height_sample_size;
        // The size is zero or less when the source is smaller than the thumbnail on either side
        // (100x800 to 200x200 gives 0), or when the bounds pass could not read the file and left
        // the sizes at -1. A sample size of 1 then decodes at full size.
        if (sample_size <= 0) {
            sample_size = 1;
        }

        // generate thumbnail
        options.inSampleSize = sample_size;
        options.inJustDecodeBounds = false;
        Bitmap original_bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (original_bitmap == null) {
            Log.e(LOG_TAG, String.format("file %s, get thumbnail fail", file.getAbsolutePath()));
            return null;
        }
        Bitmap rotated_bitmap = ThumbnailCreator.rotate_bitmap(file.getAbsolutePath(), original_bitmap);
        // extractThumbnail scales to cover the target and crops the center, so the result is
        // exactly thumb_width by thumb_height.
        Bitmap tn_bitmap = android.media.ThumbnailUtils.extractThumbnail(
                rotated_bitmap, thumb_width, thumb_height);

        ByteArrayOutputStream stream = null;
        try {
            stream = new ByteArrayOutputStream();
            // quality runs from 0 to 100. The stream keeps the bytes after the bitmaps are
            // recycled below.
            tn_bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
            stream.flush();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(LOG_TAG, String.format("file %s, get thumbnail stream fail", file.getAbsolutePath()));
        }

        rotated_bitmap.recycle();
        tn_bitmap.recycle();

        return stream;
    }

    /**
     * Returns null when the file has no readable duration, when no frame can be fetched, or when
     * extraction throws.
     */
    public static ByteArrayOutputStream get_video_thumbnail_stream(
            File file, int thumb_width, int thumb_height, int quality, float percent) {

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap original_bitmap = null;
        Bitmap tn_bitmap = null;
        try {
            retriever.setDataSource(file.getAbsolutePath());
            // extracts a frame at the percent of the video
            long i_duration = Long.parseLong(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            // Duration metadata is in milliseconds but getFrameAtTime takes microseconds, hence
            // the factor 1000. A 60000 ms video at percent 0.5 asks for 30,000,000 µs, the
            // 30-second mark, and OPTION_CLOSEST_SYNC returns the sync frame nearest it. A missing
            // duration makes parseLong throw, and the catch turns that into null.
            original_bitmap = retriever.getFrameAtTime(
                    (long) (i_duration * percent * 1000), MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            if (original_bitmap == null) {
                Log.e(LOG_TAG,
                        String.format("file %s, get thumbnail from video fail", file.getAbsolutePath()));
                return null;
            }

            tn_bitmap = android.media.ThumbnailUtils.extractThumbnail(
                    original_bitmap, thumb_width, thumb_height);

        } catch (Exception e) {
            Log.e(LOG_TAG, String.format("exception : %s, file %s", e.toString(), file.getAbsolutePath()));
            return null;
        } finally {
            // The finally also runs on the null returns, so the retriever is released on every
            // path; the extracted bitmap stays usable afterwards.
            try {
                retriever.release();
            } catch (Exception release_exception) {
                Log.e(LOG_TAG, String.format("exception : %s, file %s", release_exception.toString(), file.getAbsolutePath()));
            }
        }

        ByteArrayOutputStream stream = null;
        try {
            stream = new ByteArrayOutputStream();
            tn_bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
            stream.flush();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(LOG_TAG, String.format("file %s, thumbnail stream fail", file.getAbsolutePath()));
        }

        tn_bitmap.recycle();

        return stream;
    }

    /**
     * @param file
     * @param output_path
     * @param width
     * @param height
     * @param quality: quality of thumbnail,(range from 0 - 100)
     * @return 0 when create thumbnail successfully
     * -1 when failed to create thumbnail
     */
    public static int image_thumbnail(File file, String output_path, int width, int height,
                                      int quality) {
        //ToDo: check if file has data

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Uses the same bounds pass and sample-size rule as get_photo_thumbnail_stream, but the
        // result goes through save_thumbnail into output_path instead of into a byte stream.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        int original_height = options.outHeight;
        int original_width = options.outWidth;
        int width_sample_size = original_width / width;
        int height_sample_size = original_height / height;
        int sample_size = width_sample_size < height_sample_size ? width_sample_size : height_sample_size;
        sample_size = sample_size > 0 ? sample_size : 1;

        options.inSampleSize = sample_size;
        options.inJustDecodeBounds = false;
        Bitmap original_bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);

        if (original_bitmap == null) {
            Log.e(LOG_TAG, "The file " + file.getAbsolutePath() + "is not valid!");
            return -1;
        }

        Bitmap rotated_bitmap = ThumbnailCreator.rotate_bitmap(file.getAbsolutePath(), original_bitmap);
        Bitmap tn_bitmap = android.media.ThumbnailUtils.extractThumbnail(rotated_bitmap, width, height);
        // The rotated bitmap is freed only when the crop returned a different object, because
        // tn_bitmap is still needed for saving.
        if (rotated_bitmap != tn_bitmap) {
            rotated_bitmap.recycle();
        }

        return save_thumbnail(file, output_path, tn_bitmap, quality);
    }

    /**
     * Saves tn_bitmap as a JPEG thumbnail of file in output_path, for image_thumbnail and
     * video_thumbnail alike.
     * @return 0 when saved, -1 when the thumbnail file can't be written
     */
    private static int save_thumbnail(File file, String output_path, Bitmap tn_bitmap, int quality) {
        // mkdir makes only the last directory level, so the parent of output_path must exist;
        // otherwise createNewFile below throws and -1 is returned.
        File output_dir = new File(output_path);
        if (!output_dir.exists()) {
            output_dir.mkdir();
        }

        String filename_hash = file.getName();
        int ext_pos = filename_hash.lastIndexOf(".");
        // A name with an extension has the extension replaced by an underscore and the last five
        // characters of the uppercased hash; a name without a dot is used whole, with no hash. If
        // the hash ended in 3F9A1, IMG_01.jpg would become tn_IMG_01_3F9A1.jpg.
        if (ext_pos != -1) {
            String hash_string = NativeWrapper.getHashID(file.getAbsolutePath()).toUpperCase();
            filename_hash = file.getName().substring(0, ext_pos) + "_" +
                    hash_string.substring(hash_string.length() - 5);
        }
        // output_path is joined without a separator, so it must end with one. "/data/tn/" gives
        // /data/tn/tn_IMG_01_3F9A1.jpg, while "/data/tn" would give /data/tntn_IMG_01_3F9A1.jpg.
        File image_tn = new File(output_path + "tn_" + filename_hash + ".jpg");
        // Unlike the generate_ methods, this path overwrites an existing thumbnail through the
        // stream below.
        if (!image_tn.exists()) {
            try {
                image_tn.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return -1;
            }
        }

        try (FileOutputStream out = new FileOutputStream(image_tn)) {
            tn_bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            //ToDo: check if thumbnail has data
            tn_bitmap.recycle();
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    /**
     * Returns the bitmap turned upright according to the file's EXIF orientation.
     * ORIENTATION_NORMAL returns the input object itself; every other value goes through
     * createBitmap with the matrix built below.
     */
    private static Bitmap rotate_bitmap(String image_path, Bitmap original_bitmap) {
        ExifInterface exif = null;

        try {
            exif = new ExifInterface(image_path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // An unreadable EXIF block counts as an undefined orientation.
        int exif_orientation = exif == null ? ExifInterface.ORIENTATION_UNDEFINED : exif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_UNDEFINED);
        Matrix mat = new Matrix();
        // Undefined and unlisted orientations match no case and leave mat as the identity, so the
        // image keeps its layout.
        switch (exif_orientation) {
            case ExifInterface.ORIENTATION_NORMAL:
                return original_bitmap;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                mat.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                mat.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                mat.setRotate(180);
                mat.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                mat.setRotate(90);
                mat.postScale(-1, 1);
                break;
            // Quarter turns swap the sides: a 4000x3000 bitmap tagged ROTATE_90 comes out
            // 3000x4000.
            case ExifInterface.ORIENTATION_ROTATE_90:
                mat.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                mat.setRotate(-90);
                mat.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                mat.setRotate(-90);
                break;
        }

        // Passing true for filter smooths the pixels whenever the matrix does more than translate.
        return Bitmap.createBitmap(original_bitmap, 0, 0, original_bitmap.getWidth(),
                original_bitmap.getHeight(), mat, true);
    }

    /**
     * @param file
     * @param output_path
     * @param width
     * @param height
     * @param quality: quality of thumbnail,(range from 0 - 100)
     * @param percent: the position that create thumbnail from,
     *               0.5 means the middle of the video
     * @return 0 when create thumbnail successfully
     * -1 when failed to create thumbnail
     */
    public static int video_thumbnail(File file, String output_path, int width, int height, int quality, float percent) {
        // Unlike get_video_thumbnail_stream, the frame is cropped and saved inside one try, so any
        // exception thrown there is logged and the method returns -1.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            //extracts a frame at the percent of the video
            long i_duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            Bitmap original_bitmap = retriever.getFrameAtTime(((long) (i_duration * percent *1000)), MediaMetadataRetriever.OPTION_CLOSEST_SYNC);

            //Create the scaled version of the bitmap
            Bitmap tn_bitmap = android.media.ThumbnailUtils.extractThumbnail(original_bitmap, width, height);
            //ToDo: Check if scaled_bitmap has data
            return save_thumbnail(file, output_path, tn_bitmap, quality);
        } catch (Exception e) {
            Log.e(LOG_TAG, String.format("exception : %s, file %s", e.toString(), file.getAbsolutePath()));
        } finally {
            try {
                // The release also runs when the try returns normally, before the value from
                // save_thumbnail is handed back.
                retriever.release();
            } catch (Exception e) {
                Log.e(LOG_TAG, String.format("exception : %s, file %s", e.toString(), file.getAbsolutePath()));
            }
        }

        // Reached only when the try threw, since the try's one normal exit is its return.
        Log.w(LOG_TAG, "Video has something wrong: " + file.getAbsolutePath());
        return -1;
    }
}
