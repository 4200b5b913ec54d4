/*
 * Writes app data into a zip archive, restores it, and reads an archive's header without
 * restoring. An archive starts with a "version" entry holding the format number and a "manifest"
 * JSON entry. These are followed by the files found under the source's files and shared_prefs
 * directories, stored under data/files and data/shared_prefs. backup walks those directories
 * recursively, skipping workout subfolders the Database does not report as custom. restore checks
 * the version, runs Util.deleteDirectory on both target directories, then writes back each data
 * entry whose resolved path stays inside the target root, with resolveDataFile mapping stored
 * names to disk paths by dropping the leading "data/".
 */
package net.aldaro.indoorcyclingworkout.data;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import net.aldaro.indoorcyclingworkout.ICW;

import org.json.JSONException;
import org.json.JSONObject;

public class BackupRestoreTool {
    /**
     * Keys of the manifest JSON written by backup and returned by readVersionAndManifest.
     */
    static public final String MANIFEST_ICW_VERSION = "icwVersion";
    static public final String MANIFEST_ICW_PKG_NAME = "icwPkgName";
    static public final String MANIFEST_DEVICE_MODEL = "deviceModel";

    /**
     * Restore input: uriFrom, when set, is opened through the context's ContentResolver and takes
     * precedence over isFrom; pathTo is the root whose files and shared_prefs subdirectories are
     * restored.
     */
    static public class RestoreConfig {
        public Context context;
        public InputStream isFrom;
        public Uri uriFrom;
        public String pathTo;
    }

    /**
     * Backup input: pathTo is the zip file to create, pathFrom the root whose files and
     * shared_prefs subdirectories are archived.
     */
    static public class BackupConfig {
        public Context context;
        public String pathTo;
        public String pathFrom;
    }

    /**
     * Format number written into the version entry; restore and readVersionAndManifest refuse
     * archives carrying a higher number.
     */
    private final static int VERSION = 1;

    /**
     * Returns null on success, or the IOException that stopped the backup, in which case the
     * partial zip file is deleted; other exception types are not caught here.
     */
    public static Exception backup(BackupConfig config) {
        IOException e = null;
        Exception returnValue = null;
        //noinspection ResultOfMethodCallIgnored
        ICW.BACKUP_DIR.mkdirs();
        File fileTo = new File(config.pathTo);
        FileOutputStream dataFileOutputStream = null;
        ZipOutputStream dataZipOutputStream = null;
        try {
            dataFileOutputStream = new FileOutputStream(fileTo);
            dataZipOutputStream = new ZipOutputStream(dataFileOutputStream);
            // The version entry must come first, because restore and readVersionAndManifest read
            // the first entry and reject the archive if it is not named version.
            dataZipOutputStream.putNextEntry(new ZipEntry("version"));
            dataZipOutputStream.write(String.valueOf(VERSION).getBytes());
            dataZipOutputStream.closeEntry();

            JSONObject manifest = new JSONObject();
            // A JSONException is swallowed, so the manifest may hold only the keys put before the
            // failure.
            try {
                manifest.put(MANIFEST_ICW_VERSION, Util.getMyPackageVersion(config.context));
                manifest.put(MANIFEST_ICW_PKG_NAME, config.context.getPackageName());
                manifest.put(MANIFEST_DEVICE_MODEL, Build.MODEL);
            } catch (JSONException e1) {
            }

            // Second entry, which readVersionAndManifest expects directly after version.
            dataZipOutputStream.putNextEntry(new ZipEntry("manifest"));
            dataZipOutputStream.write(manifest.toString().getBytes());
            dataZipOutputStream.closeEntry();

            backupAppData(config, dataZipOutputStream);

            // Closing here finishes the zip before success is reported; the finally block closes
            // again to cover the error path.
            dataZipOutputStream.flush();
            dataZipOutputStream.close();
            dataFileOutputStream.close();
        } catch (IOException e1) {
            e1.printStackTrace();
            e = e1;
            returnValue = e;
        } finally {
            if (dataZipOutputStream != null)
                try {
                    dataZipOutputStream.close();
                } catch (IOException ignored) {
                }
            if (dataFileOutputStream != null)
                try {
                    dataFileOutputStream.close();
                } catch (IOException ignored) {
                }

            // Only an IOException sets e, so only that case removes the incomplete file.
            if (e != null) {
                fileTo.delete();
            }
        }

        return returnValue;
    }

    /**
     * Maps pathFrom to its files and shared_prefs directories, e.g. /x/app gives /x/app/files
     * stored under data/files, and writes a directory entry for each before its contents.
     */
    private static void backupAppData(BackupConfig config, ZipOutputStream dataZipOutputStream) throws IOException {
        File fileFrom = new File(config.pathFrom);
        String filePath = fileFrom.getAbsolutePath();
        writeDirectoryEntry(dataZipOutputStream, "data/files");
        File dataFilesDirectory = resolveDataFile(filePath, "data", "data/files");
        backupDirectory(config, dataZipOutputStream, dataFilesDirectory, "data/files");

        writeDirectoryEntry(dataZipOutputStream, "data/shared_prefs");
        File sharedPrefsDirectory = resolveDataFile(filePath, "data", "data/shared_prefs");
        backupDirectory(config, dataZipOutputStream, sharedPrefsDirectory, "data/shared_prefs");
    }

    private static void writeDirectoryEntry(ZipOutputStream dataZipOutputStream, String directoryName) throws IOException {
        dataZipOutputStream.putNextEntry(new ZipEntry(directoryName + '/'));
        dataZipOutputStream.closeEntry();
    }

    private static void backupDirectory(BackupConfig config, ZipOutputStream dataZipOutputStream, File directory, String storedPrefix) throws IOException {
        // listFiles returns null when the path is not a readable directory, so a missing directory
        // contributes nothing.
        File files[] = directory.listFiles();
        if (files == null)
            return;

        Database database = ICW.from(config.context).getDatabase();
        String workoutsDirectoryPath = database.getWorkoutsDir().getAbsolutePath();

        for (File file : files) {
            if (file.isDirectory()) {
                String filePath = file.getAbsolutePath();

                // Directories strictly below the workouts directory are kept only if the database
                // places them under a custom workout folder; the workouts directory itself and
                // directories outside it are always descended into.
                if (!filePath.equals(workoutsDirectoryPath) && filePath.startsWith(workoutsDirectoryPath)) {
                    if (!database.isUnderCustomWorkoutFolder(file)) {
                        continue;
                    }
                }

                // The stored prefix grows by one segment per level, e.g.
                // data/files/workouts/custom; nested levels get no directory entry of their own.
                backupDirectory(config, dataZipOutputStream, file, storedPrefix + "/" + file.getName());
            } else {
                backupFile(config, dataZipOutputStream, file, storedPrefix);
            }
        }
    }

    private static void backupFile(BackupConfig config, ZipOutputStream dataZipOutputStream, File file, String storedPrefix) throws IOException {
        // Skips a file that disappeared between listing and reading.
        if (!file.exists())
            return;

        InputStream is = new FileInputStream(file);
        // copyEntry takes over the stream and closes it.
        copyEntry(config, is, dataZipOutputStream, file.getName(), storedPrefix);
    }

    /**
     * Writes one entry named storedPath/name, e.g. data/shared_prefs/settings.xml, and closes the
     * input stream whether or not the copy succeeds.
     */
    private static void copyEntry(BackupConfig config, InputStream is, ZipOutputStream dataZipOutputStream, String name, String storedPath) throws IOException {
        try {
            dataZipOutputStream.putNextEntry(new ZipEntry(storedPath + "/" + name));
            Util.copy(is, dataZipOutputStream);
            dataZipOutputStream.closeEntry();
        } finally {
            try {
                is.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Returns false if the first entry is missing or not version, if the version exceeds VERSION,
     * or on an IOException; otherwise true, even when some entries were skipped. The source stream
     * is closed in every case, including a caller-supplied isFrom.
     */
    public static boolean restore(RestoreConfig config) {
        //noinspection ResultOfMethodCallIgnored
        ICW.BACKUP_DIR.mkdirs();
        InputStream dataFileInputStream = null;
        ZipInputStream dataZipInputStream = null;
        boolean result = true;

        try {
            if(config.uriFrom != null) {
                dataFileInputStream = config.context.getContentResolver().openInputStream(config.uriFrom);
            } else {
                dataFileInputStream = config.isFrom;
            }
            dataZipInputStream = new ZipInputStream(dataFileInputStream);

            ZipEntry zipEntry = dataZipInputStream.getNextEntry();
            if(zipEntry == null || !zipEntry.getName().equals("version")) {
                return false;
            }
            // The version entry holds only the short decimal text written by backup, e.g. "1",
            // taken with one read.
            byte[] data = new byte[30];
            int count = dataZipInputStream.read(data);
            String versionString = new String(data, 0, count);
            int version = Integer.parseInt(versionString);
            if(version > VERSION) {
                return false;
            }

            // Both target directories go through Util.deleteDirectory before any entry is written,
            // so an IOException later in the loop leaves only what was restored up to that point.
            File dataFilesDirectory = resolveDataFile(config.pathTo, "data", "data/files");
            File sharedPrefsDirectory = resolveDataFile(config.pathTo, "data", "data/shared_prefs");
            Util.deleteDirectory(dataFilesDirectory, false);
            Util.deleteDirectory(sharedPrefsDirectory, false);

            while (true) {
                zipEntry = dataZipInputStream.getNextEntry();
                if (zipEntry == null) {
                    break;
                }

                String entryName = zipEntry.getName();

                // Filters out the manifest and any entry outside the two data areas.
                if (entryName.startsWith("data/files") || entryName.startsWith("data/shared_prefs")) {
                    FileOutputStream fileOutputStream = null;
                    try {
                        // For example, entry data/shared_prefs/a.xml maps to
                        // pathTo/shared_prefs/a.xml.
                        File destination = resolveDataFile(config.pathTo, "data", entryName);
                        // skip entries whose path would escape the restore directory
                        String rootPath = new File(config.pathTo).getCanonicalPath() + File.separator;
                        // The trailing separator keeps a sibling such as /x/app2 from passing for
                        // root /x/app; an entry like data/files/../../other canonicalizes outside
                        // the root and is skipped.
                        if (!destination.getCanonicalPath().startsWith(rootPath)) {
                            continue;
                        }
                        // Nested folders have no entries of their own in the archive, so parents
                        // are created on demand.
                        File parent = destination.getParentFile();
                        if(!parent.exists()) {
                            parent.mkdirs();
                        }
                        fileOutputStream = new FileOutputStream(destination);
                        // ZipInputStream signals end of stream at the end of the current entry, so
                        // the copy takes only this entry's bytes.
                        Util.copy(dataZipInputStream, fileOutputStream);
                    } catch (IOException ignored) {
                        // a file that cannot be written is skipped
                    } finally {
                        if(fileOutputStream != null) {
                            try {
                                fileOutputStream.close();
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
            }

        } catch (IOException e2) {
            e2.printStackTrace();
            result = false;
        } finally {
            if (dataZipInputStream != null)
                try {
                    dataZipInputStream.close();
                } catch (IOException ignored) {
                }
            if (dataFileInputStream != null)
                try {
                    dataFileInputStream.close();
                } catch (IOException ignored) {
                }
        }
        return result;
    }

    /**
     * Drops baseFile plus one separator character from storedPath and resolves the rest under
     * baseDirectory: base /x/app, baseFile data and storedPath data/files give /x/app/files.
     * storedPath needs at least baseFile.length() + 1 characters.
     */
    private static File resolveDataFile(String baseDirectory, String baseFile, String storedPath) {
        return new File(baseDirectory, storedPath.substring(baseFile.length() + 1));
    }

    /**
     * Returns the manifest when the first entry is version with a number not above VERSION and the
     * second is manifest; returns null otherwise, or on an IOException or JSONException. Closing
     * the ZipInputStream also closes is, so restoring needs a fresh stream.
     */
    public static JSONObject readVersionAndManifest(InputStream is) {
        JSONObject manifest = null;

        ZipInputStream dataZipInputStream = null;
        try {
            dataZipInputStream = new ZipInputStream(is);
            ZipEntry zipEntry = dataZipInputStream.getNextEntry();
            if(zipEntry != null && zipEntry.getName().equals("version")) {
                byte[] data = new byte[30];
                int count = dataZipInputStream.read(data);
                String versionString = new String(data, 0, count);
                int version = Integer.parseInt(versionString);
                if (version <= VERSION) {
                    zipEntry = dataZipInputStream.getNextEntry();
                    if(zipEntry != null && zipEntry.getName().equals("manifest")) {
                        byte[] dataManifest = new byte[4000];
                        count = dataZipInputStream.read(dataManifest);
                        manifest = new JSONObject(new String(dataManifest, 0, count));
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            if (dataZipInputStream != null)
                try {
                    dataZipInputStream.close();
                } catch (IOException ignored) {
                }
        }

        return manifest;
    }
}
