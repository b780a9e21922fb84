/*
 * Exercises the object store and its windows. Objects parsed from input text are saved into a
 * temporary directory, then a fresh browser reloads them and looks them up by name, extension and
 * date. Stored phases and composite units must come back with their components and connections.
 * The window tests start the management frame on such a directory and drive icons and viewers with
 * synthetic events. Output is read through the shared static Settings.output.
 */
package syridor.ui;

import static org.junit.Assert.*;

import java.awt.*;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.*;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Assume;
import org.junit.Test;

import syridor.Run;
import syridor.base.EGO;
import syridor.base.Settings;

public class BrowserTest
{
  /**
   * Defines the global k = 2, an EGO named reactor and a Counter named counter, each with the
   * model a = 3*k. The counter runs increment once while parsing, so it is stored with n = 1.
   */
  static final String INPUT = "k = 2\nsyridor.base.EGO reactor\n  model\n    a = 3*k\n  end\nend\n"
    + "syridor.ui.Counter counter\n  model\n    a = 3*k\n  end\n  increment\nend\n";

  /**
   * Frames outlive a test, so every frame is disposed; otherwise frame() could find a window left
   * over from an earlier test.
   */
  @After
  public void dispose()
  {
    for (Frame f : Frame.getFrames())
      f.dispose();
  }

  @Test
  public void browserFindsAndLoadsStoredObjects() throws Exception
  {
    File dir = Files.createTempDirectory("objects").toFile();
    FileBrowser b = new FileBrowser(dir.getPath());
    // A directory with no stored objects gives null, not an empty array.
    assertNull(b.getObjects());
    Parser p = new Parser(new StringReader(INPUT), "test");
    Run.capture(p::run);
    for (EGO o : p.getObjects())
      b.addObject(o).save();
    // A non-object file in the directory is reported as "Unable to load object file" but is not
    // counted, so the count stays at 2.
    Files.writeString(new File(dir, "notes.txt").toPath(), "not an object");
    // the date is that of storing, not of a later loading
    EGO reactor = (EGO)p.getIdentifier("reactor");
    String stored = reactor.getDate();
    // Waits over a second because the date has one-second resolution (14 digits, as the viewer
    // test checks); a date set on loading would then differ from the stored one.
    Thread.sleep(1100);

    FileBrowser again = new FileBrowser(dir.getPath());
    assertTrue(Run.capture(() -> assertEquals(2, again.getObjects().length)).contains("Unable to load object file"));
    ObjectAccess a = again.getObject("reactor", "ego", stored);
    assertEquals(new File(dir, "reactor.ego").getPath(), a.getFilename());
    assertNull(again.getObject("reactor", "ego", "19990101000000"));
    assertNull(again.getObject("reactor", "hen", stored));
    assertNull(again.getObject("reactors", "ego", stored));

    EGO loaded = again.load(dir.getPath(), "reactor.ego");
    assertEquals(EGO.class, loaded.getClass());
    assertEquals(stored, loaded.getDate());
    assertEquals(Run.capture(() -> reactor.print()), Run.capture(() -> loaded.print()));
    assertTrue(Run.capture(() -> loaded.print()).contains("k = 2.0"));
    // counter was stored after one increment: n = 0 + 1
    assertEquals(1, ((Counter)again.load(new File(dir, "counter.ego").getPath())).n);
    // A missing file gives null from addObject and prints the same load message.
    assertTrue(Run.capture(() -> assertNull(again.addObject(new File(dir, "none.ego").getPath())))
               .contains("Unable to load object file"));
  }

  /** Stores the objects of the input in a new directory. */
  private static File store(String input) throws Exception
  {
    File dir = Files.createTempDirectory("objects").toFile();
    Parser p = new Parser(new StringReader(input), "test");
    Run.capture(p::run);
    FileBrowser b = new FileBrowser(dir.getPath());
    // Fails if saving any object prints an "Unable" message.
    assertFalse(Run.capture(() -> { for (EGO o : p.getObjects()) b.addObject(o).save(); }).contains("Unable"));
    return dir;
  }

  @Test
  public void storedPhaseTakesTheComponentsOfItsNames() throws Exception
  {
    File dir = store("syridor.design.ps.PseudoComponent pa\nend\nsyridor.design.ps.PseudoComponent pb\nend\n"
                     + "syridor.design.ps.Phase ph\n add pa 10\n add pb 5\nend\n");
    // as in a later session: pa and pb no longer registered under their names, others before them
    syridor.design.ps.Component.find("pa").setName("water");
    syridor.design.ps.Component.find("pb").setName("ethanol");
    FileBrowser again = new FileBrowser(dir.getPath());
    assertEquals(3, again.getObjects().length);
    syridor.design.ps.Phase ph = (syridor.design.ps.Phase)again.load(dir.getPath(), "ph.phase");
    // After loading, the components are registered again under their stored names. So find("pb")
    // returns the loaded component, and loading pa.component returns the very instance the phase
    // holds.
    assertEquals("pa", ph.getComponent(0).getName());
    assertEquals(10, ph.cflow(0), 0);
    assertEquals(5, ph.cflow(1), 0);
    assertSame(syridor.design.ps.Component.find("pb"), ph.getComponent(1));
    assertSame(ph.getComponent(0), again.load(dir.getPath(), "pa.component"));
  }

  @Test
  public void compositeUnitStoredAndReopened() throws Exception
  {
    // A splitter s inside a composite unit tank, with the unit's feed port connected to the
    // splitter's feed; the reloaded printout must still show that connection.
    File dir = store("syridor.design.units.vle.Splitter s\nend\nsyridor.design.units.CompositeUnit tank\n add s\n"
                     + " connect feedtank feed s feed\nend\n");
    EGO tank = new FileBrowser(dir.getPath()).load(dir.getPath(), "tank.unit");
    assertTrue(Run.capture(() -> tank.print()).contains("StreamConnection: feedtank.feed -> s.feed"));
  }

  /**
   * Depth-first search of the component tree; a matching container is both collected and searched.
   */
  private static ArrayList<Component> all(Container c, Class<?> type)
  {
    ArrayList<Component> found = new ArrayList<>();
    for (Component child : c.getComponents())
      {
        if (type.isInstance(child))
          found.add(child);
        if (child instanceof Container)
          found.addAll(all((Container)child, type));
      }
    return found;
  }

  /**
   * Returns the first displayable frame with exactly this title, or null. Displayable rather than
   * showing, so a window still being laid out is found.
   */
  private static Frame frame(String title)
  {
    for (Frame f : Frame.getFrames())
      if (f.getTitle().equals(title) && f.isDisplayable())
        return f;
    return null;
  }

  private static File start() throws Exception
  {
    // The input file sits beside the directory, named after it with ".in", so the browser does not
    // list it among the objects.
    File dir = Files.createTempDirectory("objects").toFile(), in = new File(dir.getParentFile(), dir.getName()+".in");
    Files.writeString(in.toPath(), INPUT);
    Run.capture(() -> ManagementFrame.main(new String[]{dir.getPath(), in.getPath()}));
    return dir;
  }

  @Test
  public void browserWindowShowsIconsAndCopies() throws Exception
  {
    Assume.assumeFalse(GraphicsEnvironment.isHeadless());
    File dir = start();
    Frame f = frame(": Object Browser: "+dir);
    ArrayList<Component> icons = all(f, AccessIcon.class);
    // One icon each for reactor and counter.
    assertEquals(2, icons.size());
    TextField field = (TextField)all(f, TextField.class).get(0);
    ArrayList<String> shown = new ArrayList<>();
    for (Component icon : icons)
      {
        // Hovering an icon puts its file path in the first text field. The icon order is not
        // assumed, so the paths are only checked for membership.
        icon.dispatchEvent(new MouseEvent(icon, MouseEvent.MOUSE_ENTERED, 0, 0, 1, 1, 0, false));
        shown.add(field.getText());
      }
    assertTrue(shown.contains(new File(dir, "reactor.ego").getPath()));
    assertTrue(shown.contains(new File(dir, "counter.ego").getPath()));

    AccessIcon icon = (AccessIcon)icons.get(0);
    Dimension size = icon.getPreferredSize();
    // Character 3 is what Ctrl+C types; the icon copies its file path to the system clipboard.
    icon.dispatchEvent(new KeyEvent(icon, KeyEvent.KEY_TYPED, 0, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_UNDEFINED, (char)3));
    Object clip = Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
    assertEquals(shown.get(0), clip);
    // Character 8 (Ctrl+H) copies an HTML snippet carrying the icon's preferred size and a name
    // parameter.
    icon.dispatchEvent(new KeyEvent(icon, KeyEvent.KEY_TYPED, 0, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_UNDEFINED, (char)8));
    String html = (String)Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
    assertTrue(html.contains("width="+size.width+" height="+size.height+">"));
    // The regex drops the directory and the .ego extension, leaving the object name.
    assertTrue(html.contains("<param name=\"name\" value=\""+shown.get(0).replaceAll(".*/|\\.ego", "")+"\">"));
  }

  /**
   * Polls up to 100 times at 50 ms, about five seconds, until the text appears. It returns the
   * output either way, so the caller's assertion reports a timeout.
   */
  private static String await(StringWriter out, String text) throws InterruptedException
  {
    for (int i = 0; i < 100 && !out.toString().contains(text); i++)
      Thread.sleep(50);
    return out.toString();
  }

  @Test
  public void viewerRunsMethodsSavesCopiesAndOpensParent() throws Exception
  {
    Assume.assumeFalse(GraphicsEnvironment.isHeadless());
    File dir = start();
    String counterFile = new File(dir, "counter.ego").getPath();
    // Hovers each icon and clicks only the one whose shown path is counter.ego, which opens that
    // object's viewer.
    for (Component c : all(frame(": Object Browser: "+dir), AccessIcon.class))
      {
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_ENTERED, 0, 0, 1, 1, 0, false));
        if (((TextField)all(frame(": Object Browser: "+dir), TextField.class).get(0)).getText().equals(counterFile))
          ((AccessIcon)c).processMouseClick(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
      }
    AccessView view = (AccessView)frame(": Object Viewer: counter");
    ArrayList<String> fields = new ArrayList<>();
    for (Component c : all(view, TextField.class))
      fields.add(((TextField)c).getText());
    // The viewer's fields in order: name, 14-digit date, class, file.
    assertEquals("counter", fields.get(0));
    assertTrue(fields.get(1).matches("\\d{14}"));
    assertEquals("syridor.ui.Counter", fields.get(2));
    assertEquals(counterFile, fields.get(3));
    Menu methods = view.getMenuBar().getMenu(1);
    // Item 2 of the Method menu is increment, the method Counter adds to the inherited ones.
    assertEquals("increment", methods.getItem(2).getLabel());

    // Settings.output is static and shared, so it is redirected to a buffer here and restored in
    // finally even if an assertion fails.
    PrintWriter saved = Settings.output;
    StringWriter out = new StringWriter();
    Settings.output = new PrintWriter(out, true);
    try
      {
        // The actions may print later, hence await before each check.
        view.actionPerformed(new ActionEvent(view, ActionEvent.ACTION_PERFORMED, "print"));
        assertTrue(await(out, "k = 2.0").contains("a = 3*k"));
        view.actionPerformed(new ActionEvent(view, ActionEvent.ACTION_PERFORMED, "printHTML"));
        assertTrue(await(out, "</pre></td></tr>").contains("<tr><td><pre>"));
        // stored after one increment in the input, so this one gives 2
        view.actionPerformed(new ActionEvent(view, ActionEvent.ACTION_PERFORMED, "increment"));
        assertTrue(await(out, ": counter n = 2").contains(": counter n = 2"));

        // Saving under a new name adds counter2.ego, so the browser and its window both go up to
        // three objects.
        view.nameField.setText("counter2");
        view.save();
      }
    finally
      {
        Settings.output = saved;
      }
    assertEquals(3, Settings.getBrowser().getObjects().length);
    assertEquals(3, all(frame(": Object Browser: "+dir), AccessIcon.class).size());
    Counter copy = (Counter)Settings.getBrowser().load(new File(dir, "counter2.ego").getPath());
    assertEquals(2, copy.n);
    // The copy records the file it was made from as its parent.
    assertEquals(counterFile, copy.getParent());

    // The first button opens the parent, a second viewer of counter, so two displayable viewers
    // share that title.
    Component parent = all(view, Button.class).get(0);
    parent.dispatchEvent(new MouseEvent(parent, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
    int viewers = 0;
    for (Frame f : Frame.getFrames())
      if (f.getTitle().equals(": Object Viewer: counter") && f.isDisplayable())
        viewers++;
    assertEquals(2, viewers);
  }
}
