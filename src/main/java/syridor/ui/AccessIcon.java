package syridor.ui;

import syridor.base.Settings;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.TextField;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * AccessIcon is a simple object for rendering a management icon which
 * we can then use for selecting (clicking) to open a window etc.
 */
public class AccessIcon extends Component implements ClipboardOwner {
    /*
     * The RCS identified in this instance.
     */
    private static String rcsid = "$Id: AccessIcon.java 2 2004-04-17 20:20:23Z devuser $";
    /**
     * access is the object being represented.
     */
    private ObjectAccess access;
    /**
     * dimenstion is the size of the icon.
     */
    private Dimension dimension;

    /**
     * inFocus describes whether or not we're targeted by the mouse
     * cursor for selection actions.
     */
    private boolean inFocus;
    /**
     * img is the graphics image for this object.
     */
    private Image img;
    /**
     * name is the printed name for this object.
     */
    private String name;
    /**
     * swidth is the width of the name string in pixels.
     */
    private int swidth;
    /**
     * sheight is the height of the name string in pixels.
     */
    private int sheight;

    /**
     * cursor
     */
    private Cursor cursor;

    /**
     * clipboard
     */
    private Clipboard clipboard;

    /**
     * textField displays the filespec when the mouse enters
     */
    private TextField textField = null;

    /**
     * font is the font being used for this label
     */
    private Font font = new Font("Monospaced", Font.PLAIN, 12);
    /**
     * Constants used for drawing the icon
     */
    private final static int ICON_WIDTH = 50;
    private final static int ICON_HEIGHT = 50;
    private final static int PADDING = 2;

    /**
     * Constructor, which creates an icon for a particular object.
     * @param access the ObjectAccess which describes the object.
     */
    public AccessIcon(ObjectAccess access) {
        // init must run first because the size below depends on swidth and sheight measured there.
        init(access);

        /*
         * extend width and height by the 'padding' size we use on the
         * icon.
         */
        dimension=new Dimension(Math.max(ICON_WIDTH,swidth)+2*PADDING, ICON_HEIGHT+sheight+2*PADDING);
    }

    /**
     * Constructor, which creates an icon for a particular object and
     * displays the fileSpec in the provided TextField.
     * @param access the ObjectAccess which describes the object.
     */
    public AccessIcon(ObjectAccess access, TextField textField) {
       this(access);
       this.textField=textField;
    }

    /**
     * Constructor, which creates an icon for a particular object, at
     * a specified size.
     * @param access the ObjectAccess which describes the object.
     * @param width the authorized width of the icon.
     * @param height the authorized height of the icon.
     */
    public AccessIcon(ObjectAccess access,int width,int height) {
        // An explicit size skips the measured layout, so a long name or the icon may be clipped.
        init(access);
        dimension=new Dimension(width,height);
    }

    /**
     * perform the actions for gaining or loosing focus.
     * @param gained specifies whether focus is gained (true) or lost (false).
     */
    public void doFocus(boolean gained) {
        inFocus = gained;
        if(gained) {
            // Taking keyboard focus when the mouse enters lets the ctrl-c and ctrl-h keys reach
            // processKey.
            requestFocus();
            if (textField!=null) {
                textField.setText(access.getFilename());
            }
        }

        this.repaint();
    }

    /**
     * @see java.awt.Component#getMinimumSize()
     */
    public Dimension getMinimumSize() {
        return dimension;
    }
    /**
     * @see java.awt.Component#getPreferredSize()
     */
    public Dimension getPreferredSize() {
        return dimension;
    }

    /**
     * init performs the common initialization for this icon.
     */
    private void init(ObjectAccess access) {
        this.access = access;
        name = access.getName();
        img = Settings.getBrowser().getIcon(access.getType());
        // Font metrics are taken at construction, so swidth and sheight do not follow later font
        // changes.
        FontMetrics fontMetrics = getFontMetrics(font);
        swidth = fontMetrics.stringWidth(name);
        sheight=fontMetrics.getHeight();

        /* set the component to receive mouse events. */
        addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    processMouseClick(e);
                }
                public void mouseEntered(MouseEvent e) {
                    doFocus(true);
                }
                public void mouseExited(MouseEvent e) {
                    doFocus(false);
                }
            });
        
        addKeyListener(new KeyAdapter() {
                public void keyTyped(KeyEvent e) {
                    processKey(e);
                }
        });
    }

    /**
     * This component can receive the keyboard focus.
     * @return boolean always true.
     */
    public boolean isFocusable() {
        return true;
    }

    /**
     * Method required by ClipboardOwner
     * @see ClipboardOwner#lostOwnership(Clipboard, Transferable)
     */
    public void lostOwnership(Clipboard theclip, Transferable contents) {
        return;
    }

    /**
     * @see java.awt.Component#paint(Graphics)
     */
    public void paint(Graphics g) {
        if(img != null) {
            // Centres the icon horizontally, but never closer than PADDING to the left edge.
            int offset=Math.max(PADDING,(dimension.width-ICON_WIDTH)/2);
            g.drawImage(img,offset,PADDING,this);
        }

        int offset=Math.max(PADDING,(dimension.width-swidth)/2);
        // The name baseline sits below the icon area, one text height past ICON_HEIGHT plus
        // padding.
        g.drawString(name,offset,ICON_HEIGHT+PADDING+sheight);
        
        if(inFocus) {           
            g.setColor(Color.blue);
            // One is subtracted so the right and bottom edges of the rectangle fall inside the
            // component.
            g.drawRect(0,0, dimension.width - 1, dimension.height - 1);
            g.setColor(Color.black);
        }

    }

    /**
     * Called when a key is pressed (C-c and C-h are currently implemented).
     * @param e the key event as a KeyEvent.
     */
    public void processKey(KeyEvent e) {
        switch (e.getKeyChar()) {
        // Key chars 3 and 8 are the control characters produced by ctrl-c and ctrl-h.
        case 3: // <ctrl>-c: copy the filspec to the clipboard
            setClipboard(access.getFilename());
            break;
        case 8: // <ctrl>-h: copy the html description to the clipboard
            setClipboard(access.toHTML(dimension));
            break;
        }
    }
    /**
     * Called when the mouse is clicked on this icon.
     * @param e the mouse event as a MouseEvent.
     */
    public void processMouseClick(MouseEvent e) {
        // Only a single click opens a viewer; a double click reports count 2 and opens nothing
        // more.
        if(e.getClickCount() == 1)
            (new AccessView(access)).setVisible(true);
    }

    /**
     * Set the clipboard to text.
     */
    private void setClipboard(String text) {
        // The system clipboard is fetched once and kept; its current contents are only printed.
        if (clipboard == null) {
            System.out.println("Getting system clipboard...");
            clipboard = getToolkit().getSystemClipboard();

            System.out.println("... clipboard is "+clipboard);
            Transferable tr = clipboard.getContents(this);
            try {
                System.out.println("... contents are "+tr);
                // Any failure reading the existing contents, such as non-string data, is printed
                // and does not stop the copy.
                Object val = tr.getTransferData(DataFlavor.stringFlavor);
                System.out.println("... transfer contents are "+val);
            } catch (Exception e) {
                System.out.println("... exception: "+e);
            }

        }

        // create a transferable object and set it into the clipboard
        Transferable transferableText = new StringSelection(text);
        // Passing this as owner means lostOwnership is called when another program takes the
        // clipboard; it does nothing here.
        clipboard.setContents(transferableText, this);

    }
}
