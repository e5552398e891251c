/*
 * Extracts every entry of a zip archive into the inbox directory under the root path, setting a
 * fixed password first when the archive is encrypted. Each file entry is written between creating
 * and deleting a companion ".lock" file. Zip4j or I/O failures wipe the working files and end the
 * process, each case with its own exit code.
 */
package com.dorrotor.jflash;

import java.io.File;
import java.io.IOException;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class Unzipper {
  private static final Logger logger = LogManager.getLogger();

  public Unzipper() {
  }

  public void unzipIntoInbox(String path) {
    try {
      ZipFile zipFile = new ZipFile(new File(path));

      // An encrypted archive needs its password set before any entry is extracted.
      if(zipFile.isEncrypted()) {
        try {
          char[] password = {'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R'};
          zipFile.setPassword(password);
        } catch(ZipException e) {
          logger.error("The secure zip couldn't be unlocked, Are you sure that's the right file?\n\tYou may need a newer version of this tool for newer Update Packages.");
          FileLocations.wipeFiles();
          System.exit(78);
        }
      }

      // The raw List holds FileHeader objects, hence the cast inside the loop.
      List headers = zipFile.getFileHeaders();

      for(Object object : headers) {
        FileHeader fileHeader = (FileHeader) object;
        extractFile(zipFile, fileHeader, FileLocations.rootpath + "/" + FileLocations.inbox);
      }
    } catch(ZipException e) {
      logger.error("There was an error while unzipping a file. \n\tTry running this tool as an Administrator/root");
      FileLocations.wipeFiles();
      System.exit(1);
    } catch(IOException e) {
      logger.error("There was an error while trying to extract a file.\n\tTry running this tool as an Administrator/root\n");
      Messages.CallSupport();
      FileLocations.wipeFiles();
      System.exit(73);
    }
  }

  private void extractFile(ZipFile zipFile, FileHeader fileHeader, String outputPath) throws IOException, ZipException {
    // Both paths are canonicalised, so ".." segments and symbolic links are resolved before
    // comparing. An entry such as "../x" resolves outside outputDir and is rejected with an
    // IOException, which the caller turns into exit code 73.
    File outputDir = new File(outputPath).getCanonicalFile();
    File target = new File(outputDir, fileHeader.getFileName()).getCanonicalFile();
    if(!target.toPath().startsWith(outputDir.toPath())) {
      throw new IOException("Zip entry is outside the target directory: " + fileHeader.getFileName());
    }

    // Directory entries are extracted without a lock file.
    if(fileHeader.isDirectory()) {
      zipFile.extractFile(fileHeader, outputPath);
    } else {

      File lockFile = new File(outputPath + fileHeader.getFileName() + ".lock");
      // createNewFile returns false when the lock already exists, so a lock left over from an
      // earlier run also ends the process with code 73.
      if(!lockFile.createNewFile()) {
        logger.error("There was an error while trying to create a lock file. \n" + "Try running this tool as an Administrator/root \n");
        Messages.CallSupport();
        FileLocations.wipeFiles();
        System.exit(73);
      }

      zipFile.extractFile(fileHeader, outputPath);

      logger.info(fileHeader.getFileName() + " Extraction finished");

      // A lock that cannot be deleted counts as an extraction failure.
      if(!lockFile.delete()) {
        throw new IOException("Error deleting lock file.");
      }
    }
  }
}
