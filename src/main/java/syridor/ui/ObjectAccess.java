package syridor.ui;

import syridor.base.EGO;

import java.awt.Dimension;

/**
 * ObjectAccess is a handle on one object of a FileBrowser: the object
 * itself and the file specification of its object file.
 */
public class ObjectAccess {
    /**
     * browser is the browser that stores the object.
     */
    private FileBrowser browser;
    /**
     * object is the object.
     */
    private EGO object;
    /**
     * filename is the file specification of the object file.
     */
    private String filename;

    /**
     * Constructor.
     * @param browser the browser that stores the object.
     * @param object the object.
     * @param filename the object file.
     */
    public ObjectAccess(FileBrowser browser, EGO object, String filename) {
        this.browser = browser;
        this.object = object;
        // The file may not exist yet when the handle comes from addObject(EGO).
        this.filename = filename;
    }

    /**
     * @return EGO the object.
     */
    public EGO get() {
        return object;
    }

    /**
     * @return String the object's name.
     */
    public String getName() {
        return object.getName();
    }

    /**
     * @return String the object's type, the extension on the object file.
     */
    public String getType() {
        return object.getType();
    }

    /**
     * @return String the date of the object's last change.
     */
    public String getDate() {
        return object.getDate();
    }

    /**
     * @return String the file specification of the object file.
     */
    public String getFilename() {
        return filename;
    }

    /**
     * Record in the object's history the object file it was made from.
     * @param filename the parent's object file.
     */
    public void setParent(String filename) {
        // Only the object's history changes; this handle's own file stays as it is.
        object.updateHistory(filename);
    }

    /**
     * Save the object, under its current name.
     */
    public void save() {
        // The name may have changed since the handle was made, so the file is worked out again
        // after saving. A file under the old name is not removed.
        browser.save(object);
        filename = browser.filename(object);
    }

    /**
     * An HTML description of the object's icon.
     * @param size the size of the icon.
     * @return String the applet tag for the icon at that size.
     */
    public String toHTML(Dimension size) {
        // Only the first "width=N height=N" with one blank between them is replaced; HTML without
        // it is returned unchanged. For example, size 50 by 40 turns width=100 height=80 into
        // width=50 height=40.
        return object.toHTML().replaceFirst("width=\\d+ height=\\d+",
                                            "width="+size.width+" height="+size.height);
    }
}
