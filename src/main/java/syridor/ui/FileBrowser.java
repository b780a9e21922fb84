package syridor.ui;

import syridor.base.EGO;
import syridor.base.Settings;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;

/**
 * FileBrowser keeps each object as a file in its base directory: the
 * serialized object, in a file named after the object with the object
 * type as extension. Icons are TYPE.gif files in the icons directory
 * under the base directory.
 */
public class FileBrowser extends Browser {
    /**
     * blank is the icon of types that have no icon file.
     */
    private static Image blank = null;
    /**
     * managementFrame is the frame showing the objects, listed again at each save.
     */
    private ManagementFrame managementFrame = null;

    /**
     * Constructor, given the base directory.
     * @param dir the base directory to browse.
     */
    public FileBrowser(String dir) {
        super(dir);
    }

    /**
     * The handle points at the file the object would be saved to; nothing is written until save()
     * is called.
     */
    public ObjectAccess addObject(EGO object) {
        return new ObjectAccess(this, object, filename(object));
    }

    public ObjectAccess addObject(String filename) {
        EGO object = load(filename);
        // A file that fails to load has already been reported by load, and gives no handle.
        return object == null ? null : new ObjectAccess(this, object, filename);
    }

    public Image getIcon(String type) {
        String filename = getIconFilename(type);
        // An icon file is used only if it exists; every other type gets the one shared blank.
        if (new File(filename).exists())
            return Toolkit.getDefaultToolkit().getImage(filename);
        // blank is static, so it is built once, as a 50 by 50 white image, and shared by all
        // browsers.
        if (blank == null) {
            blank = new BufferedImage(50, 50, BufferedImage.TYPE_INT_RGB);
            Graphics g = blank.getGraphics();
            g.setColor(Color.white);
            g.fillRect(0, 0, 50, 50);
        }
        return blank;
    }

    public String getIconFilename(String type) {
        return new File(new File(dir, "icons"), type+".gif").getPath();
    }

    public EGO load(String filename) {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(filename))) {
            return (EGO)in.readObject();
        } catch (Exception e) {
            Settings.output.println("** Unable to load object file "+filename+": "+e);
            return null;
        }
    }

    public EGO load(String dir, String filename) {
        return load(new File(dir, filename).getPath());
    }

    /**
     * Read every object file of the base directory.
     */
    protected void retrieveObjects() {
        objects = new Hashtable<String,ObjectAccess>();
        // Only plain files are read, so the icons directory is skipped. The array is null when dir
        // is not a readable directory, which leaves the table empty.
        File[] files = new File(dir).listFiles(File::isFile);
        if (files != null)
            for (File f : files) {
                // Files that fail to load are reported and left out of the table.
                ObjectAccess access = addObject(f.getPath());
                if (access != null)
                    objects.put(f.getPath(), access);
            }
    }

    public void save(EGO object) {
        String filename = filename(object);
        // Makes the base directory, so that the first save into a new directory works.
        new File(dir).mkdirs();
        // An object never dated is stamped now, so that it is stored with its date.
        object.getDate();
        // An existing file of the same name and type is replaced.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(filename))) {
            out.writeObject(object);
        } catch (IOException e) {
            Settings.output.println("** Unable to save object file "+filename+": "+e);
            // After a failed write, the table and the frame are left as they were.
            return;
        }
        // The table exists only after retrieveObjects. The entry is keyed by the same path form
        // that listFiles gives, so saving again replaces it; the object is read back from its
        // file.
        if (objects != null)
            objects.put(filename, addObject(filename));
        if (managementFrame != null)
            managementFrame.list();
    }

    public void setFrame(Frame frame) {
        super.setFrame(frame);
        // Only a ManagementFrame is listed again after each save.
        if (frame instanceof ManagementFrame)
            managementFrame = (ManagementFrame)frame;
    }

    /**
     * The object file of an object: its name with its type as extension.
     * @param object the object.
     * @return String the file specification.
     */
    String filename(EGO object) {
        // For example, dir "lib", name "pump" and type "Unit" give lib/pump.Unit. Objects of the
        // same name and type share one file.
        return new File(dir, object.getName()+"."+object.getType()).getPath();
    }
}
