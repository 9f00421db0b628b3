/*
 * Holds storage paths worked out once, when the class loads, plus a lazily built singleton that
 * manages the save directory. Each path field appends a fixed subdirectory name to the files,
 * internal-files or data root, and dataDirC to dataDirI sit under dataDirA. Building the singleton
 * moves a legacy external folder into dataDir. getSaveDir reads the chosen directory from
 * SaveDirSettings and writes DCIM/Camera back when it is unusable, so later reads get that
 * fallback.
 */
package com.pribelio.function;

import android.os.Environment;

import com.android.absbase.AppContext;
import com.android.absbase.utils.StorageUtils;
import com.pribelio.utils.DeviceUtils;
import com.android.absbase.utils.FileUtils;
import com.pribelio.utils.SaveDirSettings;
import com.pribelio.utils.SdCardUtils;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppConstants {
    public static final String TAG = AppConstants.class.getSimpleName();
    /**
     * Marked volatile so the double-checked lock in getInstance never hands another thread a
     * partly built instance.
     */
    private static volatile AppConstants instance = null;
    /**
     * AppContext.getContext() must already return a context when this class is first used, because
     * these static initializers call methods on it.
     */
    public static final String filesDir = StorageUtils.getDirPath(AppContext.getContext(), "files");
    public static final String internalFilesDir = AppContext.getContext().getFilesDir().getAbsolutePath();
    public static final String ownPackageName = AppContext.getContext().getPackageName();
    public static final String internalDirA = internalFilesDir + File.separator + "96AB4E163F4EE03AAA4D1051AA51D204";
    public static final String filesDirB = filesDir + File.separator + "47A282DFE68A42D302E22C4920ED9B5E";
    public static final String filesDirC = filesDir + File.separator + "18D6769919266CD0BD6CD78AA405D5D0";
    private static final String externalRootDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "fantuan" + File.separator + "videoeditor";
    @Deprecated
    public static final String legacyExternalDir = externalRootDir + File.separator + "files";
    public static final String dataDir = StorageUtils.getDirPath(AppContext.getContext(), "data", true);
    public static final String dataDirA = dataDir + File.separator + "96AB4E163F4EE03AAA4D1051AA51D204";
    public static final String internalDirB = internalFilesDir + File.separator + "2245023265AE4CF87D02C8B6BA991139";
    public static final String dataDirB = dataDir + File.separator + "3D801AA532C1CEC3EE82D87A99FDF63F";
    public static final String dataDirC = dataDirA + File.separator + "47A282DFE68A42D302E22C4920ED9B5E";
    public static final String dataDirD = dataDirA + File.separator + "9173F7D7444D3161C4DEA50F35F5D15F";
    public static final String dataDirE = dataDirA + File.separator + "D229BBF31EAEEBC7C88897732D8B932D";
    public static final String dataDirF = dataDirA + File.separator + "10B5E1E383FFF2F51F8A7C9FD67F2E03";
    public static final String dataDirG = dataDirA + File.separator + "18D6769919266CD0BD6CD78AA405D5D0";
    public static final String dataDirH = dataDirA + File.separator + "f484570d7cf557020e11ace406901b10";
    public static final String dataDirI = dataDirA + File.separator + "0575C8D592FB7B088226750ACEEC2B4E";
    public boolean initialized = false;
    /**
     * Copy-on-write lets readers iterate without locking while writers swap in a fresh backing
     * array.
     */
    private List<String> pendingPaths = new CopyOnWriteArrayList<>();

    private AppConstants() {
        try {
            // Files are copied into dataDir before the whole external root is deleted, so nothing
            // is lost. If the copy throws, the delete is skipped, and the exception is swallowed
            // so the singleton is still built.
            File file = new File(legacyExternalDir);
            if (file.exists()) {
                File dir = new File(dataDir);
                FileUtils.copyDir(file, dir);
            }
            FileUtils.deleteDir(externalRootDir);
        } catch (Exception e) {
        }
    }

    public static AppConstants getInstance() {
        // The outer check avoids locking once the instance exists. The inner check stops two
        // threads that both saw null from each building one and running the migration twice.
        if (instance == null) {
            synchronized (AppConstants.class) {
                if (instance == null) {
                    instance = new AppConstants();
                }
            }
        }
        return instance;
    }


    public void setSaveDir(String path) {
        SaveDirSettings.INSTANCE.setPath(path);
    }

    // Falls back to DCIM/Camera when the saved directory is not usable.
    public String getSaveDir() {
        String dir = SaveDirSettings.INSTANCE.getPath();
        // Directories on an SD card only need the card mounted and the folder present. Any other
        // directory must also be readable and writable. For example, an SD path with the card
        // removed returns DCIM/Camera and stores it as the new setting.
        if (DeviceUtils.supportsExternalSdCard() && SdCardUtils.isOnSdCard(dir)) {
            boolean sdcardMounted = SdCardUtils.isSdCardMounted();
            File file = new File(dir);
            if (!sdcardMounted || !file.exists()) {
                dir = FileUtils.DCIM_PATH + File.separator + "Camera";
                setSaveDir(dir);
            }
        } else {
            File file = new File(dir);
            if (!file.exists() || !file.canRead() || !file.canWrite()) {
                dir = FileUtils.DCIM_PATH + File.separator + "Camera";
                setSaveDir(dir);
            }
        }
        return dir;
    }
}
