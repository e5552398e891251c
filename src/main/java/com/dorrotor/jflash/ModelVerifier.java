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
 * (merged into STDout by Command.start) with a line "product: NAME".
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
        Command getvar = new Command("fastboot getvar product", null);
        Process p = getvar.start(getvar.getCommand());
        String product = null;
        try (BufferedReader output = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            String line;
            while ((line = output.readLine()) != null) {
                if (line.startsWith("product:")) {
                    product = line.substring("product:".length()).trim();
                }
            }
        } catch (IOException e) {
            logger.error("There was an issue while executing a fastboot command. \n" +
                    "Please try running this application again, possibly on a different computer \n");
            Messages.CallSupport();
            FileLocations.wipeFiles();
            System.exit(1);
        }
        return swModel.equals(product);
    }
}
