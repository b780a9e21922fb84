package syridor.ui;

import syridor.base.EGO;
import syridor.base.Settings;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

/**
 * ManagementFrame is the main frame of the object browser: one AccessIcon
 * per stored object, and a field showing the object file of the icon
 * under the mouse.
 */
public class ManagementFrame extends Frame {
    private Browser browser;
    private Panel icons = new Panel(new FlowLayout(FlowLayout.LEFT));
    private TextField filename = new TextField();

    /**
     * Constructor.
     * @param browser the browser whose objects are shown.
     * @param dir the base directory, for the title.
     */
    public ManagementFrame(Browser browser, String dir) {
        super(": Object Browser: "+dir);
        this.browser = browser;
        // The frame is registered first, so later saves list it again.
        browser.setFrame(this);
        // The field is filled by the icons, not by typing.
        filename.setEditable(false);
        add(icons, BorderLayout.CENTER);
        add(filename, BorderLayout.SOUTH);
        setSize(500, 300);
        list();
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                // Closing the frame ends the whole program.
                System.exit(0);
            }
        });
    }

    /**
     * Show one icon per object in the browser.
     */
    public void list() {
        // The panel is rebuilt from scratch each time; validate lays out the new icons on a frame
        // already shown.
        icons.removeAll();
        // This is null when the browser holds no objects yet.
        ObjectAccess[] objects = browser.getObjects();
        if (objects != null)
            for (ObjectAccess access : objects)
                icons.add(new AccessIcon(access, filename));
        validate();
    }

    /**
     * Open the browser on the directory given first (the current directory
     * if none). The objects defined by the input files named after it are
     * first stored in that directory.
     */
    public static void main(String[] args) {
        // args[0] is always the directory, so input files start at index 1.
        String dir = args.length > 0 ? args[0] : ".";
        Settings.browser = new FileBrowser(dir);
        for (int i = 1; i < args.length; i++)
            try {
                Parser parser = new Parser(args[i]);
                parser.run();
                // Each object is saved into dir; a later object with the same name and type
                // overwrites the earlier file.
                for (EGO object : parser.getObjects())
                    Settings.getBrowser().addObject(object).save();
            } catch (IOException e) {
                // An unreadable file is reported, and the remaining files still run.
                Settings.output.println("** Unable to read input file "+args[i]+": "+e.getMessage());
            }
        // The frame is made after all inputs are stored, so its first list includes them.
        new ManagementFrame(Settings.getBrowser(), dir).setVisible(true);
    }
}
