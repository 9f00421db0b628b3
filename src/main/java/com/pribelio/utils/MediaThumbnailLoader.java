/*
 * Reads image and video rows from the MediaStore external tables and turns them into ThumbnailBean
 * lists and AlbumBean folder lists. Media lists are queried one type at a time, each sorted newest
 * first by DATE_TAKEN, then joined by a two-pointer merge that keeps that order. Folder lists come
 * from bucket-grouped queries and are joined by directory path: counts are summed, the newer cover
 * is kept, and a quicksort re-places folders whose cover changed. Each query closes its cursor in
 * a finally block and catches failures, so callers get whatever was collected before the failure.
 * The only state is static: screen sizes, a derived height and the heap ceiling, read once when
 * the class loads.
 */
package com.pribelio.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;
import android.text.TextUtils;

import com.android.absbase.AppContext;
import com.android.absbase.helper.log.ErrorLogger;
import com.android.absbase.utils.DisplayUtils;
import com.android.absbase.utils.FileUtils;
import com.pribelio.R;
import com.pribelio.ui.bean.AlbumBean;
import com.pribelio.ui.bean.ThumbnailBean;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class MediaThumbnailLoader {
    /**
     * Screen size in pixels, read once from DisplayUtils when the class loads; being public and
     * non-final, other code can read or overwrite them.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Screen height minus the two bar heights taken from dimension resources, which is the
     * vertical space left between those bars; filled in by the static block.
     */
    private static int availableHeight = 0;
    private static final String TAG = MediaThumbnailLoader.class.getSimpleName();

    /**
     * Heap ceiling from Runtime.maxMemory(), which is in bytes, narrowed to int by the static
     * block.
     */
    private static int maxMemory;

    static {
        // Runs once at class load, so AppContext.getContext() must already be usable before any
        // member of this class is first touched; if it returned null, getResources() would throw
        // and class initialisation would fail.
        screenWidth = DisplayUtils.getScreenWidth();
        screenHeight = DisplayUtils.getScreenHeight();
        availableHeight = screenHeight - AppContext.getContext().getResources().getDimensionPixelSize(R.dimen.image_eidt_select_bar_height) - AppContext.getContext().getResources().getDimensionPixelSize(R.dimen.image_edit_bottom_bar_height);
        maxMemory = (int) Runtime.getRuntime().maxMemory();
    }

    /**
     * Private constructor: every member is static.
     */
    private MediaThumbnailLoader() {
    }

    /**
     * @param context 上下文
     * @param path    文件夹路径
     * @return 视频或者图片缩略图数据集合
     */
    public static ArrayList<ThumbnailBean> loadMediaThumbnails(Context context, String path) {
        // A maxDuration of 0 means no length cap, since loadVideoThumbnails keeps every video when
        // maxDuration is not positive.
        return loadMediaThumbnailsWithinDuration(context, path, 0);
    }

    /**
     * @param context     上下文
     * @param path        文件夹路径
     * @param maxDuration 最大视频时长
     * @return 视频或者图片缩略图数据集合
     */
    public static ArrayList<ThumbnailBean> loadMediaThumbnailsWithinDuration(Context context, String path, long maxDuration) {
        // Both lists come back sorted newest first by DATE_TAKEN, which the merge below relies on.
        ArrayList<ThumbnailBean> image = loadImageThumbnails(context, path);
        ArrayList<ThumbnailBean> video = loadVideoThumbnails(context, path, maxDuration);
        return mergeThumbnailsByKey(image, video);
    }

    /**
     * @param context 上下文
     * @param path    文件夹路径
     * @return 图片缩略图集合
     */
    public static ArrayList<ThumbnailBean> loadImageThumbnails(Context context, String path) {
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;
        ArrayList<ThumbnailBean> thumbnails = new ArrayList<ThumbnailBean>();
        try {
            int idIndex = 0;
            int dataIndex = 0;
            int dateTakenIndex = 0;
            int orientationIndex = 0;
            // An empty or null path lists every image on external storage. Otherwise the LIKE
            // pattern folder + separator + % matches any stored path that starts with that folder,
            // so files in nested subfolders are included too. Rows are ordered newest first, with
            // _ID ascending as the tiebreak for equal dates.
            if (TextUtils.isEmpty(path)) {
                cursor = cr.query(Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{Images.Media._ID,
                                Images.Media.DATA,
                                Images.Media.DATE_TAKEN,
                                MediaStore.Images.Media.ORIENTATION},
                        null,
                        null,
                        Images.Media.DATE_TAKEN + " DESC, "
                                + Images.Media._ID + " ASC");
            } else {
                cursor = cr.query(Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{Images.Media._ID,
                                Images.Media.DATA,
                                Images.Media.DATE_TAKEN,
                                MediaStore.Images.Media.ORIENTATION},
                        Images.Media.DATA + " like ? ",
                        new String[]{path + File.separator + "%"},
                        Images.Media.DATE_TAKEN + " DESC, "
                                + Images.Media._ID + " ASC");
            }
            // The cursor is checked for null before use; the finally block still runs on this
            // early return and does nothing because cursor is null.
            if (cursor == null) {
                return thumbnails;
            }
            // Column indices are looked up once, and only when there is at least one row; an empty
            // result leaves the list empty.
            if (cursor.moveToFirst()) {
                idIndex = cursor
                        .getColumnIndex(Images.Media._ID);
                dataIndex = cursor
                        .getColumnIndex(Images.Media.DATA);
                dateTakenIndex = cursor
                        .getColumnIndex(Images.Media.DATE_TAKEN);
                orientationIndex = cursor
                        .getColumnIndex(MediaStore.Images.Media.ORIENTATION);
                do {
                    ThumbnailBean iti = new ThumbnailBean();
                    iti.setUri(ContentUris.withAppendedId(
                            Images.Media.EXTERNAL_CONTENT_URI,
                            cursor.getInt(idIndex)));
                    String path1 = cursor.getString(dataIndex);

                    // Drops rows whose file no longer exists on disk or is not recognised as an
                    // image. Inside a do-while, continue jumps to the moveToNext() test, so the
                    // loop simply goes on to the next row.
                    if (isInvalidImagePath(path1)) {
                        continue;
                    }

                    iti.setPath(path1);
                    iti.setDate(cursor.getLong(dateTakenIndex));
                    iti.setDegree(cursor.getInt(orientationIndex));
                    // Type codes used throughout: 1 for GIF, 3 for SVG, 2 for PNG, 0 for anything
                    // else, with GIF tested first.
                    if (MediaFileUtils
                            .isGif(iti.getPath())) {
                        iti.setType(1);
                    } else if (MediaFileUtils
                            .isSvg(iti.getPath())) {
                        iti.setType(3);
                    } else if (MediaFileUtils
                            .isPng(iti.getPath())) {
                        iti.setType(2);
                    } else {
                        iti.setType(0);
                    }
                    thumbnails.add(iti);
                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            // A failure is printed and swallowed; beans added before it are still returned.
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return thumbnails;
    }

    /**
     * Same query shape as loadImageThumbnails but against the video table, with DURATION in place
     * of ORIENTATION. Each kept bean gets type 4 and its duration. A maxDuration of zero or less
     * keeps every video.
     */
    private static ArrayList<ThumbnailBean> loadVideoThumbnails(Context context, String path, long maxDuration) {
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;
        ArrayList<ThumbnailBean> thumbnails = new ArrayList<ThumbnailBean>();
        try {
            int idIndex = 0;
            int dataIndex = 0;
            int dateTakenIndex = 0;
            int durationIndex = 0;
            if (TextUtils.isEmpty(path)) {
                cursor = cr.query(
                        Video.Media.EXTERNAL_CONTENT_URI,
                        new String[]{Video.Media._ID,
                                Video.Media.DATA,
                                Video.Media.DATE_TAKEN,
                                Video.Media.DURATION},
                        null,
                        null,
                        Video.Media.DATE_TAKEN + " DESC, "
                                + Video.Media._ID + " ASC");
            } else {
                // The ORDER BY here uses the Images.Media constants, which name the same datetaken
                // and _id columns as their Video.Media counterparts.
                cursor = cr.query(
                        Video.Media.EXTERNAL_CONTENT_URI,
                        new String[]{Video.Media._ID,
                                Video.Media.DATA,
                                Video.Media.DATE_TAKEN,
                                Video.Media.DURATION},
                        Video.Media.DATA + " like ? ",
                        new String[]{path + File.separator + "%"},
                        Images.Media.DATE_TAKEN + " DESC, "
                                + Images.Media._ID + " ASC");
            }

            if (cursor == null) {
                return thumbnails;
            }
            if (cursor.moveToFirst()) {
                idIndex = cursor
                        .getColumnIndex(Video.Media._ID);
                dataIndex = cursor
                        .getColumnIndex(Video.Media.DATA);
                dateTakenIndex = cursor
                        .getColumnIndex(Video.Media.DATE_TAKEN);
                durationIndex = cursor
                        .getColumnIndex(Video.Media.DURATION);
                do {
                    ThumbnailBean iti = new ThumbnailBean();
                    iti.setUri(ContentUris.withAppendedId(
                            Video.Media.EXTERNAL_CONTENT_URI,
                            cursor.getInt(idIndex)));
                    String path1 = cursor.getString(dataIndex);

                    if (isInvalidVideoPath(path1)) {
                        continue;
                    }
                    iti.setPath(path1);
                    iti.setDate(cursor.getLong(dateTakenIndex));
                    iti.setType(
                            4);
                    long duration = cursor.getLong(durationIndex);

                    // Videos with a missing or zero duration are skipped before the cap is
                    // applied.
                    if (duration <= 0) {
                        continue;
                    }
                    iti.setDuration(duration);
                    // Example: with maxDuration 15000, a 20000 ms clip is dropped and a 15000 ms
                    // clip is kept; with maxDuration 0, both are kept.
                    if (maxDuration <= 0 || duration <= maxDuration)
                        thumbnails.add(iti);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return thumbnails;
    }

    /**
     * Merges two lists already sorted newest first into one list in the same order, visiting each
     * element once.
     */
    private static ArrayList<ThumbnailBean> mergeThumbnailsByKey(
            ArrayList<ThumbnailBean> image, ArrayList<ThumbnailBean> video) {
        int i = image == null ? 0 : image.size();
        int j = video == null ? 0 : video.size();
        int len = i + j;
        ArrayList<ThumbnailBean> tempList = new ArrayList<ThumbnailBean>(len);
        // If the image list is empty or null, the video list itself is returned, which is null
        // when both inputs are null. If only the video list is empty, the image list is returned.
        // In these cases the caller gets an input list, not a new one.
        if (len == 0 || i == 0) {
            return video;
        } else if (j == 0) {
            return image;
        } else {
            int posI = 0;
            int posJ = 0;
            // Each pass appends exactly one bean. Once one side is used up, the other is drained;
            // otherwise the newer date wins, and on equal dates the video goes first because the
            // test is strictly greater. Example: image dates [9,5] and video dates [7,5] give 9
            // (image), 7 (video), 5 (video), 5 (image).
            for (int posIMG = 0; posIMG < len; posIMG++) {
                if (posI == i) {
                    tempList.add(video.get(posJ++));
                } else if (posJ == j) {
                    tempList.add(image.get(posI++));
                } else if (image.get(posI).getDate() > video
                        .get(posJ).getDate()) {
                    tempList.add(image.get(posI++));
                } else {
                    tempList.add(video.get(posJ++));
                }
            }
        }
        return tempList;
    }

    /**
     * Lists the images under folderPath newest first with GIFs left out, so the first element is
     * the newest non-GIF image. getImageFolders uses it to pick a cover and a count. Unlike the
     * other image loaders, it does not filter rows by file existence.
     */
    public static ArrayList<ThumbnailBean> loadFolderImages(Context context, String folderPath) {
        ContentResolver cr;
        Cursor cursor = null;
        // Stays null only if getting the resolver throws; the method then returns null, which
        // getImageFolders treats like an empty folder.
        ArrayList<ThumbnailBean> thumbnails = null;
        try {
            cr = context.getContentResolver();
            thumbnails = new ArrayList<ThumbnailBean>();
            // Same path rule as loadImageThumbnails: an empty path means all images; otherwise it
            // means anything under folderPath, including subfolders.
            if (TextUtils.isEmpty(folderPath))
                cursor = cr.query(Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{Images.Media._ID,
                                Images.Media.DATA,
                                Images.Media.DATE_TAKEN,
                                "orientation"},
                        null,
                        null,
                        Images.Media.DATE_TAKEN + " DESC, "
                                + Images.Media._ID + " ASC");
            else
                cursor = cr.query(Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{Images.Media._ID,
                                Images.Media.DATA,
                                Images.Media.DATE_TAKEN,
                                "orientation"},
                        Images.Media.DATA + " like ? ",
                        new String[]{folderPath + File.separator + "%"},
                        Images.Media.DATE_TAKEN + " DESC, "
                                + Images.Media._ID + " ASC");

            if (cursor.moveToFirst()) {
                int idIndex = cursor
                        .getColumnIndex(Images.Media._ID);
                int dataIndex = cursor
                        .getColumnIndex(Images.Media.DATA);
                int dateTakenIndex = cursor
                        .getColumnIndex(Images.Media.DATE_TAKEN);
                int orientationIndex = cursor
                        .getColumnIndex("orientation");
                do {
                    ThumbnailBean iti = new ThumbnailBean();
                    iti.setUri(ContentUris.withAppendedId(
                            Images.Media.EXTERNAL_CONTENT_URI,
                            cursor.getInt(idIndex)));
                    iti.setPath(cursor.getString(dataIndex));
                    iti.setDate(cursor.getLong(dateTakenIndex));
                    iti.setDegree(cursor.getInt(orientationIndex));
                    if (MediaFileUtils
                            .isGif(iti.getPath())) {
                        // GIFs are skipped here instead of being given type 1.
                        continue; // ignore Gif
                    } else if (MediaFileUtils
                            .isSvg(iti.getPath())) {
                        iti.setType(3);
                    } else if (MediaFileUtils
                            .isPng(iti.getPath())) {
                        iti.setType(2);
                    } else {
                        iti.setType(0);
                    }
                    thumbnails.add(iti);
                } while (cursor.moveToNext());
            }
        } catch (Throwable e) {
            // Throwable is caught here, not just Exception, so errors are also printed and
            // swallowed and the partial list is returned.
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return thumbnails;
    }

    /**
     * 此处加载的文件夹是包含视频和图片的文件夹
     */

    public static ArrayList<AlbumBean> getFolders(Context context) {
        // Delegates with a maxDuration of -1.
        return getMediaFolders(context, -1);
    }

    public static ArrayList<AlbumBean> getMediaFolders(Context context, long maxDuration) {
        // Image folders use the grouped query's newest image as cover because defaultThumbnail is
        // true.
        ArrayList<AlbumBean> imageFolders = getImageFolders(context, true);
        ArrayList<AlbumBean> videoFolders = getVideoFolders(context);
        // Maps each image folder's directory to its index in imageFolders, so mergeFolderLists can
        // find the image folder for a video folder by path.
        HashMap<String, Integer> maps = new HashMap<String, Integer>();
        if (imageFolders != null) {
            int size = imageFolders.size();
            for (int i = 0; i < size; i++) {
                AlbumBean folderInfo = imageFolders.get(i);
                ThumbnailBean thumbnail = folderInfo.getThumbnail();
                // The directory is the cover path up to its last separator; for example,
                // /storage/emulated/0/DCIM/Camera/a.jpg gives /storage/emulated/0/DCIM/Camera. If
                // two folders gave the same directory, the later index would replace the earlier
                // one.
                maps.put(thumbnail.getPath().substring(0, thumbnail.getPath().lastIndexOf(File.separator)), i);
            }
        }
        ArrayList<AlbumBean> folders = mergeFolderLists(imageFolders, videoFolders, maps);
        return folders;
    }

    /**
     * @param context          上下文
     * @param defaultThumbnail true 直接使用查询到的图片作为缩略图，false 取文件夹内第一张非 GIF 图片作为缩略图
     * @return 图片所有文件夹 包含缩略图
     */
    public static ArrayList<AlbumBean> getImageFolders(Context context, boolean defaultThumbnail) {
        ArrayList<AlbumBean> folders = new ArrayList<AlbumBean>();
        Cursor cursor = null;
        try {
            String selection = null;
            // The selection is placed inside parentheses in the provider's WHERE clause. The
            // leading 1=1) closes that parenthesis, and the trailing text relies on the provider's
            // own closing one, giving WHERE (1=1) GROUP BY (bucket_id) HAVING
            // datetaken=max(datetaken). The HAVING part makes each group's row the bucket's newest
            // image; below API 16 only the grouping is added, so SQLite chooses which row stands
            // for a bucket.
            if (Build.VERSION.SDK_INT >= 16) {
                selection = "1=1) group by (" + Images.Media.BUCKET_ID + ") having "
                        + Images.Media.DATE_TAKEN + "=max(" + Images.Media.DATE_TAKEN;
            } else {
                selection = "1=1) group by (" + Images.Media.BUCKET_ID;
            }
            // count(bucket_id) AS count gives the number of images in each bucket, and ordering by
            // max(datetaken) DESC puts the folder with the newest image first.
            cursor = context.getContentResolver().query(Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{"count(" + Images.Media.BUCKET_ID + ") as count",
                            Images.Media.BUCKET_DISPLAY_NAME, Images.Media._ID,
                            Images.Media.DATA, Images.Media.DATE_TAKEN,
                            MediaStore.Images.Media.ORIENTATION, Images.Media.BUCKET_ID},
                    selection, null, "max(" + Images.Media.DATE_TAKEN + ") DESC");

            if (cursor == null) {
                return folders;
            }
            if (cursor.moveToFirst()) {
                int idIndex = cursor.getColumnIndex(Images.Media._ID);
                int dataIndex = cursor.getColumnIndex(Images.Media.DATA);
                int dateTakenIndex = cursor
                        .getColumnIndex(Images.Media.DATE_TAKEN);
                int orientationIndex = cursor
                        .getColumnIndex(MediaStore.Images.Media.ORIENTATION);
                int displayNameIndex = cursor.getColumnIndex(Images.Media.BUCKET_DISPLAY_NAME);
                int countIndex = cursor.getColumnIndex("count");
                int bucketIdIndex = cursor.getColumnIndex(Images.Media.BUCKET_ID);
                do {
                    AlbumBean folderInfo = new AlbumBean();

                    // The grouped count is the initial folder size; it is replaced below when
                    // defaultThumbnail is false.
                    int count = cursor.getInt(countIndex);
                    folderInfo.setCount(count);
                    String displayName = cursor.getString(displayNameIndex);
                    ThumbnailBean thumbnail = new ThumbnailBean();
                    thumbnail.setDate(cursor.getLong(dateTakenIndex));
                    thumbnail.setDegree(cursor.getInt(orientationIndex));
                    thumbnail.setPath(cursor.getString(dataIndex));

                    if (MediaFileUtils.isGif(thumbnail.getPath())) {
                        thumbnail
                                .setType(1);
                    } else if (MediaFileUtils.isSvg(thumbnail.getPath())) {
                        thumbnail.setType(
                                3);
                    } else if (MediaFileUtils.isPng(thumbnail.getPath())) {
                        thumbnail.setType(
                                2);
                    } else {
                        thumbnail.setType(
                                0);
                    }
                    thumbnail.setUri(ContentUris.withAppendedId(
                            Images.Media.EXTERNAL_CONTENT_URI,
                            cursor.getInt(idIndex)));
                    // The folder path is the cover's directory. A null path, or one with no
                    // separator (lastIndexOf gives -1, so substring throws), ends the scan through
                    // the outer catch, and the folders collected so far are returned.
                    String path = thumbnail.getPath().substring(0, thumbnail.getPath().lastIndexOf(File.separator));
                    // Without a bucket display name, the directory path itself is used via
                    // setPathAsName.
                    if (displayName == null) {
                        folderInfo.setPathAsName(path);
                    } else {
                        folderInfo.setPath(path);
                        folderInfo.setName(displayName);
                    }
                    folderInfo.setBucketId(cursor.getString(bucketIdIndex));
                    // With defaultThumbnail false, the folder is re-read by path with GIFs
                    // excluded. Its newest non-GIF image becomes the cover and that list's size
                    // becomes the count. A folder holding only GIFs yields an empty list and is
                    // left out entirely.
                    if (!defaultThumbnail) {
                        ArrayList<ThumbnailBean> list = loadFolderImages(context, path);
                        if (list == null || list.size() <= 0) {
                            continue;
                        }
                        folderInfo.setThumbnail(list.get(0));
                        folderInfo.setCount(list.size());
                    } else {
                        folderInfo.setThumbnail(thumbnail);
                    }
                    folders.add(folderInfo);
                } while (cursor.moveToNext());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return folders;
    }

    /**
     * @param context 上下文
     * @return 视频文件夹信息包含缩略图
     */
    public static ArrayList<AlbumBean> getVideoFolders(Context context) {
        // Video counterpart of getImageFolders with defaultThumbnail true: one AlbumBean per
        // bucket, newest first. Covers have type 4 and degree 0, and neither durations nor file
        // existence are checked.
        ArrayList<AlbumBean> folders = new ArrayList<AlbumBean>();
        Cursor cursor = null;
        try {
            String selection = null;
            if (Build.VERSION.SDK_INT >= 16) {
                // Images.Media.BUCKET_ID and Video.Media.BUCKET_ID are the same bucket_id column
                // name, so grouping by it works on the video table too.
                selection = "1=1) group by (" + Images.Media.BUCKET_ID + ") having "
                        + Video.Media.DATE_TAKEN + "=max(" + Video.Media.DATE_TAKEN;
            } else {
                selection = "1=1) group by (" + Images.Media.BUCKET_ID;
            }
            cursor = context.getContentResolver().query(Video.Media.EXTERNAL_CONTENT_URI,
                    new String[]{"count(" + Images.Media.BUCKET_ID + ") as count",
                            Video.Media.BUCKET_DISPLAY_NAME, Video.Media._ID,
                            Video.Media.DATA, Video.Media.DATE_TAKEN,
                            Video.Media.BUCKET_ID},
                    selection, null, "max(" + Video.Media.DATE_TAKEN + ") DESC");
            if (cursor == null) {
                return folders;
            }
            if (cursor.moveToFirst()) {
                int idIndex = cursor
                        .getColumnIndex(Video.Media._ID);
                int dataIndex = cursor
                        .getColumnIndex(Video.Media.DATA);
                int dateTakenIndex = cursor
                        .getColumnIndex(Video.Media.DATE_TAKEN);
                int displayNameIndex = cursor.getColumnIndex(Video.Media.BUCKET_DISPLAY_NAME);
                int countIndex = cursor.getColumnIndex("count");
                int bucketIdIndex = cursor.getColumnIndex(Video.Media.BUCKET_ID);
                do {
                    AlbumBean folderInfo = new AlbumBean();
                    int count = cursor.getInt(countIndex);
                    ErrorLogger.log(TAG, "count = " + count);
                    folderInfo.setCount(count);
                    String displayName = cursor.getString(displayNameIndex);
                    ThumbnailBean thumbnail = new ThumbnailBean();
                    thumbnail.setType(
                            4);
                    thumbnail.setDate(cursor.getLong(dateTakenIndex));
                    // No orientation column is requested for videos, so the degree is fixed at 0.
                    thumbnail.setDegree(0);
                    thumbnail.setPath(cursor.getString(dataIndex));
                    thumbnail.setUri(ContentUris.withAppendedId(
                            Video.Media.EXTERNAL_CONTENT_URI,
                            cursor.getInt(idIndex)));
                    String path = thumbnail.getPath().substring(0, thumbnail.getPath().lastIndexOf(File.separator));
                    if (displayName == null) {
                        folderInfo.setPathAsName(path);
                    } else {
                        folderInfo.setPath(path);
                        folderInfo.setName(displayName);
                    }
                    folderInfo.setThumbnail(thumbnail);
                    folderInfo.setBucketId(cursor.getString(bucketIdIndex));
                    folders.add(folderInfo);
                } while (cursor.moveToNext());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return folders;
    }

    // 同path合并，其余按时间大小合并。
    private static ArrayList<AlbumBean> mergeFolderLists(
            ArrayList<AlbumBean> imageFolders,
            ArrayList<AlbumBean> videoFolders,
            HashMap<String, Integer> maps) {
        // imageFolders must be newest first, and maps must index it by directory path, as
        // getMediaFolders builds it. The matched image folders are changed in place.
        if (videoFolders == null) {
            return imageFolders;
        }
        if (imageFolders == null) {
            return videoFolders;
        }
        int size = videoFolders.size();
        Set<String> keys = maps.keySet();
        ArrayList<AlbumBean> temp = new ArrayList<AlbumBean>();
        int index = 0;
        // 同path合并，同path留取最新的文件夹信息
        while (index < size) {
            AlbumBean folderInfo = videoFolders.get(index);
            ThumbnailBean thumbnail = folderInfo.getThumbnail();
            String path = folderInfo.getPath();
            // A video folder matches when its getPath() equals an image folder's cover directory.
            // The map index is read before anything is removed from imageFolders, so it still
            // points at the right entry.
            if (keys.contains(path)) {
                AlbumBean folder_image = imageFolders.get(maps.get(path));
                ThumbnailBean image = folder_image.getThumbnail();
                // If the video cover is newer, the image folder takes it and is noted in temp,
                // because its place in the date-ordered imageFolders is now too low. Example:
                // image folders A(10) and B(8), plus a video folder at B's path dated 12: B's
                // cover becomes 12 and B goes into temp.
                if (thumbnail.getDate() > image.getDate()) {
                    folder_image.setThumbnail(thumbnail);
                    temp.add(folder_image);
                }
                // Counts add up whether or not the cover changed; for example, 5 images plus 3
                // videos gives 8.
                int s = folder_image.getCount();
                folder_image.setCount(folderInfo.getCount() + s);
                // Removing the matched video folder shifts the next one into the same index, so
                // index is not advanced, and size drops to keep the bound right.
                videoFolders.remove(index);
                size--;
            } else {
                index++;
            }
        }
        // Folders whose cover changed are pulled out of imageFolders, sorted newest first and
        // merged back in; then the unmatched video folders are merged in. In the example this
        // yields B(12), A(10).
        if (temp.size() != 0) {
            imageFolders.removeAll(temp);
            quickSortFolders(temp, 0, temp.size() - 1);
            return mergeFoldersByKey(mergeFoldersByKey(imageFolders, temp), videoFolders);
        } else
            return mergeFoldersByKey(imageFolders, videoFolders);
    }

    // 按照时间大小合并文件夹集合
    private static ArrayList<AlbumBean> mergeFoldersByKey(
            ArrayList<AlbumBean> image, ArrayList<AlbumBean> video) {
        // Same two-pointer merge as mergeThumbnailsByKey, but comparing cover dates. Both inputs
        // must be newest first, equal dates put the second list's entry first, and an empty side
        // makes the other input be returned as is.
        int i = image == null ? 0 : image.size();
        int j = video == null ? 0 : video.size();
        int len = i + j;
        ArrayList<AlbumBean> tempList = new ArrayList<AlbumBean>(len);
        if (len == 0 || i == 0) {
            return video;
        } else if (j == 0) {
            return image;
        } else {
            int posI = 0;
            int posJ = 0;
            for (int posIMG = 0; posIMG < len; posIMG++) {
                if (posI == i) {
                    tempList.add(video.get(posJ++));
                } else if (posJ == j) {
                    tempList.add(image.get(posI++));
                } else if (image.get(posI).getThumbnail().getDate() > video
                        .get(posJ).getThumbnail().getDate()) {
                    tempList.add(image.get(posI++));
                } else {
                    tempList.add(video.get(posJ++));
                }
            }
        }
        return tempList;
    }

    /**
     * Recursive in-place quicksort that orders list[low..high] by cover date, newest first; call
     * it with 0 and size-1. For an empty list high is -1, so low < high fails and nothing happens.
     */
    public static void quickSortFolders(ArrayList<AlbumBean> list, int low, int high) {
        if (low < high) {
            int middle = partitionFolders(list, low, high); //单趟排序
            quickSortFolders(list, low, middle - 1); //递归排序前一部分
            quickSortFolders(list, middle + 1, high); //递归排序后一部分
        }
    }

    /**
     * Takes list[low] as pivot and fills the hole it leaves, alternating between the right and
     * left scans. The pivot lands where the two pointers meet, with newer or equal dates to its
     * left and older or equal dates to its right. Example: dates [5,9,3] give tmp 5; high stops at
     * 9, which moves to index 0; low stops at 1; the pivot goes to index 1, giving [9,5,3] and
     * returning 1.
     */
    public static int partitionFolders(ArrayList<AlbumBean> list, int low, int high) {
        AlbumBean tmp = list.get(low);
        while (low < high) {

            while (low < high && list.get(high).getThumbnail().getDate() <= tmp.getThumbnail().getDate()) { //从后向前依次找第一个比基准值大的元素
                high--;
            }
            list.set(low, list.get(high)); //直接前移

            while (low < high && list.get(low).getThumbnail().getDate() >= tmp.getThumbnail().getDate()) { //从前向后依次找第一个比基准值小的元素
                low++;
            }
            list.set(high, list.get(low));
        }
        // low equals high here, and that slot already has its value copied elsewhere, so the pivot
        // fills it.
        list.set(low, tmp);
        return low;
    }

    /**
     * @param context 上下文
     * @param bucket  文件夹ID
     * @return 此文件夹下所有媒体集合
     */
    public static ArrayList<ThumbnailBean> getFolderMedia(Context context, String bucket) {
        // -1 turns off the duration filter in getFolderMediaWithinDuration.
        return getFolderMediaWithinDuration(context, bucket, -1);
    }

    /**
     * @param context  上下文
     * @param bucket   文件夹ID
     * @param duration 视频时长
     * @return 此文件夹下所有媒体集合
     */
    public static ArrayList<ThumbnailBean> getFolderMediaWithinDuration(Context context, String bucket, long duration) {
        // Both lists are newest first for the given bucket id, which the merge needs.
        ArrayList<ThumbnailBean> image = getFolderImages(context, bucket);
        ArrayList<ThumbnailBean> video = getFolderVideos(context, bucket);
        // A positive duration keeps only videos no longer than it, in milliseconds.
        for (java.util.Iterator<ThumbnailBean> it = video.iterator(); duration > 0 && it.hasNext(); ) {
            if (it.next().getDuration() > duration) it.remove();
        }
        return mergeThumbnailsByKey(image, video);
    }

    public static ArrayList<ThumbnailBean> getFolderImages(Context context, String bucket) {
        // GIFs are included and given type 1.
        return queryFolderImages(context, bucket, true);
    }

    /**
     * Returns images whose BUCKET_ID equals bucket exactly, so only that one folder and not its
     * subfolders, newest first. Rows whose file is missing or not an image are dropped, and GIFs
     * are dropped too when includeGif is false. A null or empty bucket returns an empty list
     * without querying.
     */
    public static ArrayList<ThumbnailBean> queryFolderImages(Context context, String bucket, boolean includeGif) {
        Cursor cursor = null;
        ArrayList<ThumbnailBean> thumbnails = new ArrayList<ThumbnailBean>();
        if (TextUtils.isEmpty(bucket)) {
            return thumbnails;
        }
        try {
            ContentResolver cr = context.getContentResolver();
            cursor = cr.query(Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{Images.Media._ID,
                            Images.Media.DATA,
                            Images.Media.DATE_TAKEN,
                            "orientation"},
                    Images.Media.BUCKET_ID + " = ? ",
                    new String[]{bucket},
                    Images.Media.DATE_TAKEN + " DESC, "
                            + Images.Media._ID + " ASC");
            if (cursor == null) {
                return thumbnails;
            }
            if (cursor.moveToFirst()) {
                int idIndex = cursor
                        .getColumnIndex(Images.Media._ID);
                int dataIndex = cursor
                        .getColumnIndex(Images.Media.DATA);
                int dateTakenIndex = cursor
                        .getColumnIndex(Images.Media.DATE_TAKEN);
                int orientationIndex = cursor
                        .getColumnIndex("orientation");
                do {
                    ThumbnailBean iti = new ThumbnailBean();
                    iti.setUri(ContentUris.withAppendedId(
                            Images.Media.EXTERNAL_CONTENT_URI,
                            cursor.getInt(idIndex)));
                    String path = cursor.getString(dataIndex);

                    if (isInvalidImagePath(path)) {
                        continue;
                    }

                    iti.setPath(path);
                    iti.setDate(cursor.getLong(dateTakenIndex));
                    iti.setDegree(cursor.getInt(orientationIndex));
                    if (MediaFileUtils
                            .isGif(iti.getPath())) {
                        if (!includeGif) {
                            continue; // ignore Gif
                        }
                        iti.setType(
                                1);
                    } else if (MediaFileUtils
                            .isSvg(iti.getPath())) {
                        iti.setType(
                                3);
                    } else if (MediaFileUtils
                            .isPng(iti.getPath())) {
                        iti.setType(
                                2);
                    } else
                        iti.setType(
                                0);
                    thumbnails.add(iti);
                } while (cursor.moveToNext());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return thumbnails;
    }

    /**
     * Returns the videos in one bucket, newest first, each with type 4. Invalid paths are logged
     * and skipped, and so are rows without a positive duration. No duration cap is applied here;
     * getFolderMediaWithinDuration applies it afterwards.
     */
    public static ArrayList<ThumbnailBean> getFolderVideos(Context context, String bucket) {
        Cursor cursor = null;
        ArrayList<ThumbnailBean> thumbnails = new ArrayList<ThumbnailBean>();
        if (TextUtils.isEmpty(bucket)) {
            return thumbnails;
        }
        try {
            ContentResolver cr = context.getContentResolver();
            // The projection's Images.Media.DATE_TAKEN names the same datetaken column that the
            // index lookup below finds through Video.Media.DATE_TAKEN.
            cursor = cr.query(
                    Video.Media.EXTERNAL_CONTENT_URI,
                    new String[]{Video.Media._ID,
                            Video.Media.DATA,
                            Images.Media.DATE_TAKEN,
                            Video.Media.DURATION},
                    Video.Media.BUCKET_ID + " = ? ",
                    new String[]{bucket},
                    Video.Media.DATE_TAKEN + " DESC, "
                            + Video.Media._ID + " ASC");
            if (cursor == null) {
                return thumbnails;
            }
            if (cursor.moveToFirst()) {
                int idIndex = cursor
                        .getColumnIndex(Video.Media._ID);
                int dataIndex = cursor
                        .getColumnIndex(Video.Media.DATA);
                int dateTakenIndex = cursor
                        .getColumnIndex(Video.Media.DATE_TAKEN);
                int durationIndex = cursor
                        .getColumnIndex(Video.Media.DURATION);
                do {
                    ThumbnailBean iti = new ThumbnailBean();
                    iti.setUri(ContentUris.withAppendedId(
                            Video.Media.EXTERNAL_CONTENT_URI,
                            cursor.getInt(idIndex)));
                    String path = cursor.getString(dataIndex);

                    if (isInvalidVideoPath(path)) {
                        ErrorLogger.log(TAG, "error video path = " + path);
                        continue;
                    }

                    iti.setPath(path);
                    long duration = cursor.getLong(durationIndex);

                    if (duration <= 0) {
                        continue;
                    }

                    iti.setDuration(duration);
                    iti.setDate(cursor.getLong(dateTakenIndex));
                    iti.setType(
                            4);
                    thumbnails.add(iti);
                } while (cursor.moveToNext());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return thumbnails;
    }

    /**
     * True when the path does not name an existing file or MediaFileUtils does not recognise it as
     * an image; this lets the loaders drop MediaStore rows whose file has gone.
     */
    private static boolean isInvalidImagePath(String path) {
        return !FileUtils.exists(path) || !MediaFileUtils.isImageFile(path);
    }

    /**
     * Video counterpart of isInvalidImagePath: true when the file is absent or MediaFileUtils does
     * not recognise it as a video.
     */
    private static boolean isInvalidVideoPath(String path) {
        return !FileUtils.exists(path) || !MediaFileUtils.isVideoFile(path);
    }
}
