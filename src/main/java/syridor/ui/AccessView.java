package syridor.ui;

import syridor.base.EGO;
import syridor.base.Method;
import syridor.base.Settings;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * AccessView is a viewer which can be used to inspect the details of the
 * object described by an ObjectAccess.
 */
public class AccessView extends Frame implements ActionListener {
    /**
     * rcsid is the identity string for version control.
     */
    private static String rcsid = "$Id: AccessView.java 2 2004-04-17 20:20:23Z devuser $";

    /**
     * object is the object being viewed
     */
    EGO object;
    Method [] methods;
    ObjectAccess access;
    AccessIcon icon;
    String parent;
    TextField nameField;

    /**
     * constructor
     * @param access the ObjectAccess for this instance, used to save the object.
     */
    public AccessView(ObjectAccess access) {
        // The title is taken from the original access, before the copy is registered.
        super(": Object Viewer: "+access.getName());

        /* clone the original object so the original won't be changed if we play
         * with this one.
         */
        object = (EGO)access.get().clone();
        // The clone is registered with the browser as a new object, which may clash with an
        // existing one, and it records the original file as its parent.
        this.access = Settings.getBrowser().addObject(object);
        this.access.setParent(access.getFilename());
        icon = new AccessIcon(this.access);
        parent=object.getParent();

        
        /* now set up the viewer: the icon next to the object information
         * at the top, and the File and Method menus.
         */
        Panel iconPanel = new Panel(); 
        iconPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        iconPanel.add(icon);
        iconPanel.add(objectInfo());
        add(iconPanel, BorderLayout.NORTH);

        MenuBar mb = new MenuBar();
        setMenuBar(mb);
        Menu fileMenu = new Menu("File");
        mb.add(fileMenu);

        MenuItem mi =new MenuItem("Save",new MenuShortcut('S'));fileMenu.add(mi);
        mi.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                save();
            }
        });
        fileMenu.addSeparator();
        mi =new MenuItem("Close",new MenuShortcut('W'));fileMenu.add(mi);
        mi.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                close();
            }
        });
        mi=new MenuItem("Quit",new MenuShortcut('Q')); fileMenu.add(mi);
        mi.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                System.exit(0);
            }
        });

        Menu methodMenu=new Menu("Method");
        mb.add(methodMenu);
        // Menu items are labelled with method names, and actionPerformed matches them by name, so
        // methods sharing a name run only the first one.
        methods=object.getMethods();
        for(int i=0;i<methods.length;i++) {
            MenuItem mi2 = new MenuItem(methods[i].getName());
            mi2.addActionListener(this);
            methodMenu.add(mi2);
        }   

        pack();
        this.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                // Closing the window only disposes this viewer; Quit in the File menu exits the
                // whole program.
                close();
            }});
    }

    /**
     * Called for menu action items.
     * @param ae the ActionEvent what to do.
     */
    public void actionPerformed(ActionEvent ae) {
        String mname=ae.getActionCommand();
        for(int i=0;i<methods.length;i++){
            if(methods[i].getName().equals(mname)) {
                methods[i].apply(object);
                // Only the first method whose name matches the menu command is applied.
                break;
            }
        }
    }

    /**
     * close
     */
    public void close() {
        dispose();
    }

    /**
     * Builds the panel showing the object's name, date, class and,
     * if present, its parent.
     */
    private Panel objectInfo() {
        Panel p = new Panel();
        GridBagLayout g = new GridBagLayout();
        p.setLayout(g);
  
        Label l = new Label("Name",Label.CENTER);
        g.setConstraints(l,makeGridCons(0,0,1,1,
                                             100,100,GridBagConstraints.BOTH));
        p.add(l);

        l = new Label("Date",Label.CENTER);
        g.setConstraints(l,makeGridCons(0,1,1,1,
                                             100,100,GridBagConstraints.BOTH));
        p.add(l);

        l = new Label("Class",Label.CENTER);
        g.setConstraints(l,makeGridCons(0,2,1,1,
                                             100,100,GridBagConstraints.BOTH));
        p.add(l);

        // The parent button and field appear only when the object has a parent, filling row 3 of
        // the grid.
        if(parent!=null) {
            final Button b=new Button("Parent");
            g.setConstraints(b,makeGridCons(0,3,1,1,
                                            100,100,GridBagConstraints.BOTH));
            p.add(b);
            b.addMouseListener(new MouseAdapter(){
                public void mouseClicked(MouseEvent ae) {
                    (new AccessView(Settings.getBrowser().addObject(parent))
                        ).setVisible(true);
                }
            });
        }

        nameField = new TextField(access.getName());
        // Labels fill column 0 and values span columns 1 to 2, one row per field.
        g.setConstraints(nameField,makeGridCons(1,0,2,1,
                                                100,100,GridBagConstraints.BOTH));
        p.add(nameField);

        // Date and class are read-only; only the name can be edited and saved.
        TextField tf = new TextField(access.getDate());
        tf.setEditable(false);
        g.setConstraints(tf,makeGridCons(1,1,2,1,
                                              100,100,GridBagConstraints.BOTH));
        p.add(tf);

        tf = new TextField(object.getClass().getName());
        tf.setEditable(false);
        g.setConstraints(tf,makeGridCons(1,2,2,1,
                                              100,100,GridBagConstraints.BOTH));
        p.add(tf);

        if(parent!=null) {
            tf=new TextField(parent);
            tf.setEditable(false);
            g.setConstraints(tf,makeGridCons(1,3,2,1,
                                             100,100,GridBagConstraints.BOTH));
            p.add(tf);
        }

        return p;
    }

    /**
     * Creates grid bag constraints for the given position, size, weights
     * and fill.
     */
    private GridBagConstraints makeGridCons(int x, int y, int width, int height, int wx, int wy, int fill) {
        GridBagConstraints gc = new GridBagConstraints();
        gc.weightx = wx;
        gc.weighty = wy;
        gc.gridx = x;                   // put it here
        gc.gridy = y;
        gc.gridwidth = width;
        gc.gridheight = height;
        gc.fill = fill;
        return gc;
    }    

    /** 
     * save this object, with the name from the name field, through its access.
     */
    public void save() {
        // The edited name is written onto the clone before the access saves it.
        object.setName(nameField.getText());
        access.save();
    }
}
