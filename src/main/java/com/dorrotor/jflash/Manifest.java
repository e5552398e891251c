package com.dorrotor.jflash;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

/**
 * A class which loads the custom manifest file from the upgrade package and generates
 * information intended to be viewed by a user.
 **/

public class Manifest {

    private List<String> models = null;
    private int listIndex;
    private Iterator<String> modelIterator;
    private String amssVersion;
    private String androidVersion;
    private String packageVersion;
    private String linuxVersion;

    /**
     * The logger, reports any errors
     */
    private static final Logger logger = LogManager.getLogger();
    
    public Manifest(String xmlFilePath) {

        File file = new File(xmlFilePath);
        SAXBuilder sax = new SAXBuilder();
        // keep the parser from resolving external entities and DTDs
        sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
        sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        sax.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        listIndex = 0;
        models = new ArrayList<>();
        modelIterator = models.iterator();
        Document doc;
        try {
            // Build doc
            doc = sax.build(file);

        } catch (IOException ex){
            logger.error("The manifest file could not be found\n" +
                         "Make sure you selected the right zip file.\n");
            Messages.CallSupport();
            System.exit(1);
            return;

        } catch (JDOMException ex){
            logger.error("The provided Upgrade Package has a malformed manifest file\n" +
                    "Make sure you selected the right zip file.\n");
            Messages.CallSupport();
            System.exit(1);
            return;
        }

        // List of the second level children, <HW_Compatibility> (this contains one child, <Model>)
        Element rootNode = doc.getRootElement();
        List<Element> list = rootNode.getChildren("HW_Compatibility");

        for ( int i = 0; i < list.size(); i++ ) {
            Element node = list.get(i);
            models.add(node.getChildText("Model"));
        }

        this.modelIterator = models.iterator();
        this.amssVersion = doc.getRootElement().getChild("AMSS").getChild("Version").getText();

        // uses custom exception handling.
        // sets the version of Android if it exists
        // or linux if that exists (Android is null)
        try {
            this.androidVersion = doc.getRootElement().getChild("ANDROID").getChild("Version").getText();
        } catch (NullPointerException ex){
            this.androidVersion = "";
            this.linuxVersion = doc.getRootElement().getChild("LINUX").getChild("Version").getText();
        }

        this.packageVersion = doc.getRootElement().getChild("PackageVersion").getText();


    }

    /**
     * Returns the next hardware model listed in the manifest
     * @return the next model, or null once all models have been returned
     */
    String getModel(){
        if(this.modelIterator.hasNext()){
            return this.modelIterator.next();
        } else {
            return null;
        }
    }

    /**
     * function which creates and returns a String version of this manifest intended to be
     * used by a user before flashing the package
     * @return a string version of this manifest file intended for the user
     */
    String userManifest(){
        StringBuilder s = new StringBuilder("\n");

        s.append("Package Version: ").append(this.packageVersion).append("\n");

        for (int i = 0 ; i < models.size(); i ++){
            s.append("Hardware Model: ").append(this.models.get(i)).append("\n");
        }

        s.append("AMSS Version: ").append(this.amssVersion).append("\n");

        if (!this.androidVersion.equals("")) {
            s.append("Android Version: ").append(this.androidVersion).append("\n");
        }else{
            s.append("Linux Version: ").append(this.linuxVersion).append("\n");
        }

        return s.toString();
    }

}
