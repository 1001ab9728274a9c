package app.task;

import java.io.File;

/**
 * Lists and removes the track and event files kept under the files dir.
 */
public class FileManager {

  /**
   * A tid's files are named "f_<tid>-…", "r_<tid>-…" or "<tid>_…".
   */
  public static File[] listFiles(String dir, int tid) {
    // The separator after the tid keeps tid 1 from matching the files of tid 10: "f_1-" is not a
    // prefix of "f_10-".
    File[] files = new File(dir).listFiles((d, name) -> name.startsWith("f_" + tid + "-")
        || name.startsWith("r_" + tid + "-") || name.startsWith(tid + "_"));
    // listFiles gives null for a missing dir or an I/O error, and callers get an empty array
    // instead.
    return files != null ? files : new File[0];
  }

  public static File[] listAllFiles(String dir) {
    File[] files = new File(dir).listFiles();
    return files != null ? files : new File[0];
  }

  public static boolean deleteFile(File file) {
    return file.delete();
  }

  /**
   * Only top-level files are removed, and the dir delete fails if anything is left in it.
   */
  public static void deleteDir(String dir) {
    for (File file : listAllFiles(dir)) {
      deleteFile(file);
    }
    new File(dir).delete();
  }
}
