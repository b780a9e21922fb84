package syridor.ui;

import syridor.base.EGO;
import syridor.base.Settings;

import java.awt.Frame;
import java.awt.Image;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Browser handles the interface between an object ManagementFrame and it's base
 * directory. This handles storing and maintenance of object
 * representations (access icons).
 * <br>
 * Note there are methods for loading() and saving() an object. There is no
 * textual representation of an object defined.
 */
public abstract class Browser {
    /** rcsid is our internal version control string.*/
    private static String rcsid = "$Id: Browser.java 2 2004-04-17 20:20:23Z devuser $";
    /**
     * objects is a Hashtable of ObjectAccesses.
     */
    protected Hashtable<String,ObjectAccess> objects;

    /**
     * dir is the base directory for objects.
     */
    protected String dir;

    /**
     * frame is the main ManagementFrame.
     */
    private Frame frame;

    /**
     * selectedObject is the currently selected object.
     */
    EGO selectedObject=null;

    static {
        // Printed once when the class is loaded, before any Browser is constructed.
        Settings.output.println(": Object Browser, "+rcsid);
    }

    /**
     * Default Constructor.
     */
    public Browser() {
    }

    /**
     * Constructor, given the base directory.
     * @param dir the base directory to browse.
     */
    public Browser(String dir) {
        init(dir);
    }

    /**
     * A well-defined way to add an object to the Browser and obtain
     * its ObjectAccess to save etc.
     * @param object the object to add.
     * @return ObjectAccess the ObjectAccess representing the object, which may
     * clash with an existing object!
     */
    public abstract ObjectAccess addObject(EGO object);

    /**
     * A well-defined way to add an object to the Browser and obtain
     * its ObjectAccess to save etc. use filename to load from?
     * @param filename the objectfile to load.
     * @return ObjectAccess the Objectccess representing the object, which may
     * clash with an existing object!
     */
    public abstract ObjectAccess addObject(String filename);

    /** 
     * Set the base directory for objects.
     * @param dir the base directory.
     */
    protected void init(String dir) {
        this.dir = dir;
    }

    /**
     * Access to the icons for particular object types.
     * @param type the object type.
     * @return Image the icon image.
     */
    public abstract Image getIcon(String type);

    /**
     * Access to the icon filename for particular object types.
     * @param type the object type.
     * @return String the icon filename.
     */
    public abstract String getIconFilename(String type);

    /**
     * Get a particular object from a name, type and date.
     * @param name the object's name
     * @param type the extension on the object file.
     * @param date a string giving the last modification date.
     * @return ObjectAccess the access information.
     */
    public ObjectAccess getObject(String name, String type, String date) {
        ObjectAccess oi = null;
        // Objects are read lazily on first lookup; if retrieval leaves the table null, the result
        // is null.
        if (objects == null) retrieveObjects();
        if (objects != null) {
            Enumeration<ObjectAccess> e = objects.elements();
            while (e.hasMoreElements()) {
                ObjectAccess objectInfo= e.nextElement();
                // An object is returned only when name, type and date all match; otherwise null is
                // returned.
                if ((name.equals(objectInfo.getName()))&&
                        (type.equals(objectInfo.getType()))&&
                        (date.equals(objectInfo.getDate()))) {
                    oi = objectInfo;
                    break;
                }
            }
        }
        return oi;
    }

    /**
     * Access to the array of all objects.
     * @return ObjectAccess[] an object array of all objects.
     */
    public ObjectAccess[] getObjects() {
        ObjectAccess[] ois = null;
        int         i = 0;


        // The lazy load here is the same as in getObject.
        if (objects == null) retrieveObjects();
        // Returns null rather than an empty array when there are no objects, so callers must check
        // for null.
        if (objects != null)
            if (objects.size() > 0) {
                ois = new ObjectAccess[objects.size()];
                Enumeration<ObjectAccess> e = objects.elements();
                while (e.hasMoreElements()) {
                    // The array order follows the Hashtable enumeration and is not sorted.
                    ois[i++] = e.nextElement();
                }
            }
        return ois;
    }

    /**
     * Read an object from the repository.
     * @param filename and filespec for the object file to load.
     * @return EGO the read object, or null if the read fails.
     */
    public abstract EGO load(String filename);

    /**
     * Read an object from the repository.
     * @param dir the directory to load the file from.
     * @param filename the bname for the object file to load.
     * @return EGO the read object, or null if the read fails.
     */
    public abstract EGO load(String dir, String filename);

    /**
     * Read object names and descriptions from the repository.
     */
    protected abstract void retrieveObjects();

    /**
     * Save an object. Overwrite if already exists.
     * @param object the object to save.
     */
    public abstract void save(EGO object);

    /**
     * Assign the current frame to support popups.
     * @param frame the frame.
     */
    public void setFrame(Frame frame) {
        this.frame = frame;
    }
}
