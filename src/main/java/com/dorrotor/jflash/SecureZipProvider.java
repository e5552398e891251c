package com.dorrotor.jflash;

import java.io.File;
import java.util.List;
import java.util.Scanner;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class SecureZipProvider {
  private final HiddenFilesManager hiddenFiles = new HiddenFilesManager();
  private final Unzipper unzipper = new Unzipper();
  private static final Logger logger = LogManager.getLogger();


  /**
   * Given a successfully opened secure zip. Open the inner zip so flashing can take place.
   */
  void open(String path, boolean prompt) {
    File visibleZip = new File(path);
    if(!visibleZip.exists()) {
      logger.error("The provided Upgrade Package does not exist.\n\tMake sure you selected the right zip file.\n");
      Messages.CallSupport();
      FileLocations.wipeFiles();
      System.exit(1);
    }

    /* After unzipping to a tempory location there should be at least two files at the root of the unziped zip */
    unzipper.unzipIntoInbox(path);
    List<String> zipAndHash = hiddenFiles.lsHidden();
    if(zipAndHash.size() < 2) {
      logger.error("The provided Upgrade Package does not have the right contents \n\t 1. Make sure you selected the right zip file.\n");
      Messages.CallSupport();
      FileLocations.wipeFiles();
      System.exit(1);
    }

    String zipHash = null;
    String expectedHash = null;
    String flashPackageName = null;
    for(String name : zipAndHash) {
      if(name.endsWith(".zip")) {
        zipHash = hiddenFiles.calculateMD5(name);
        flashPackageName = name;
      } else if(name.endsWith(".txt")) {
        expectedHash = hiddenFiles.readMD5FromFile(name);
      } else if(name.endsWith(".sh")) {
        //ignored, dealt with later
      } else {
        logger.error("The provided Upgrade Package does not have the right contents \n\t 2. Make sure you selected the right zip file.\n");
        Messages.CallSupport();
        FileLocations.wipeFiles();
        System.exit(1);
      }
    }

    //if the required files weren't found then something is wrong
    if(zipHash == null || expectedHash == null) {
      logger.error("The provided Upgrade Package does not have the right contents \n\t 3. Make sure you selected the right zip file.\n");
      Messages.CallSupport();
      FileLocations.wipeFiles();
      System.exit(1);
    }

    //compare hashes
    if(!zipHash.equals(expectedHash)) {
      logger.error("The provided Upgrade Package did not have the correct MD5 checksum. \n" + "\tTry downloading the Upgrade Package again.\n");
      Messages.CallSupport();
      FileLocations.wipeFiles();
      System.exit(1);
    }

    // expose the zip file and wipe the aux files
    File flashPackage = hiddenFiles.expose(flashPackageName);
    unzipper.unzipIntoInbox(flashPackage.getPath());
    //all the uneeded files can be wiped now
    hiddenFiles.deleteHidden(flashPackageName);
    hiddenFiles.deleteExposed(flashPackage);

    List<String> thirdLayerZips = hiddenFiles.lsHidden();

    String amssZipName = null;
    String androidZipName = null;
    String manifestName = null;

    //inspect the filenames
    for(String filename : thirdLayerZips) {
      if(filename.endsWith("/AMSS.zip")) {
        amssZipName = filename;
      } else if(filename.endsWith(".xml")) {
        manifestName = filename;
      }
    }

    if(amssZipName == null || manifestName == null) {
      logger.error("The provided Upgrade Package is not formed correctly. \n It's either the wrong file or the file hasn't been created correctly");
      FileLocations.wipeFiles();
      System.exit(65);
    }

    //Read the manifest
    File manifestFile = hiddenFiles.expose(manifestName);
    Manifest manifest = new Manifest(manifestFile.getPath());
    Dbg.Msg(manifest.userManifest());
    hiddenFiles.deleteExposed(manifestFile);

    //Interactive confirmation is currently disabled
    prompt = false;
    if(prompt) {
      //Visually verify the manifest
      while(true) {
        System.out.print("\nDoes that information look correct and do you want to continue flashing? (y/N)");
        Scanner scanner = new Scanner(System.in);
        String input = scanner.next();

        if(input.equalsIgnoreCase("Y")) {
          break;
        } else {
          Dbg.Warn("Cancelling flashing");
          FileLocations.wipeFiles();
          System.exit(0);
        }
      }
    }

    //Verify manifest model
    boolean validDevice = false;
    for(String swModel; null != (swModel = manifest.getModel()); ) {
      Dbg.Info("Testing for Model " + swModel);

      if(new ModelVerifier().verify(swModel)) {
        Dbg.Info("Model " + swModel + " Found");
        validDevice = true;
        break;
      }
    }

    if(!validDevice) {
      //The manifest had no matching models. Exit.
      logger.error("This Upgrade Package is not intended for the connected device.\n" + "Some older Upgrade Packages must use the Windows only Flashing Utility\n" + "Please contact Contoso Support if you believe this message is in error\n");
      FileLocations.wipeFiles();
      System.exit(1);
    }

    //Read the appropriate zip
    File amssZip = hiddenFiles.expose(amssZipName);
    unzipper.unzipIntoInbox(amssZip.getPath());
    //all the uneeded files can be wiped now
    hiddenFiles.deleteHidden(amssZipName);
    hiddenFiles.deleteExposed(amssZip);
  }

  public boolean hasOwnScript() {
    for(String file : hiddenFiles.lsHidden()) {
      if(file.endsWith(".sh")) {
        return true;
      }
    }

    return false;
  }

  public String getScript() {
    String fileName = hiddenFiles.searchHidden(".sh");

    if(fileName == null) {
      FileLocations.wipeFiles();
      throw new RuntimeException("Tool Attempted to read a file which doesn't exist.");
    }

    return hiddenFiles.readFile(fileName);
  }

}
