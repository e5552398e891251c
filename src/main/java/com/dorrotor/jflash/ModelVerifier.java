package com.dorrotor.jflash;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Asks the connected device which hardware model it is, so that an upgrade package
 * is only flashed onto a device its manifest lists.
 *
 * The device is asked with "fastboot getvar product", which answers on STDerr
 * with a line "product: NAME".
 * @see #verify(String)
 */
class ModelVerifier {

    /**
     * The logger, reports any errors
     */
    private static final Logger logger = LogManager.getLogger();

    /**
     * Checks whether the connected device is of the given model
     *
     * @param swModel is a hardware model listed in the manifest
     * @return true if the device reports swModel as its product, false otherwise
     */
    boolean verify(String swModel){
        String command = "fastboot getvar product";
        String product = null;
        try {
            Process p;
            if (System.getProperty("os.name").contains("Linux")){
                p = Runtime.getRuntime().exec("./AdbFastboot/" + command);
            } else {
                p = Runtime.getRuntime().exec("AdbFastboot\\" + command);
            }
            BufferedReader stderr = new BufferedReader(new InputStreamReader(p.getErrorStream()));
            String line;
            while ((line = stderr.readLine()) != null) {
                if (line.startsWith("product:")) {
                    product = line.substring("product:".length()).trim();
                }
            }
        } catch (IOException e) {
            logger.error("An unexpected error occurred while running '"+command+"'\n"+
                    "Please try running this tool again, maybe on a different machine \n");
            Messages.CallSupport();
            FileLocations.wipeFiles();
            System.exit(1);
        }
        return swModel.equals(product);
    }
}
