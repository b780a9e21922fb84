package syridor.base;

/**
 * A named warning.  The message is shown the first time the warning is
 * invoked; later invocations are only counted.
 */
public class Warning
{
  private String message;
  private int count = 0;

  public Warning(String message)
  {
    this.message = message;
  }

  /// Issues the warning.
  public void invoke()
  {
    invoke(null);
  }

  /// Issues the warning with some detail about this occurrence.
  public void invoke(String detail)
  {
    // The post-increment lets only the first invocation print; later ones just raise count.
    if (count++ == 0)
      Settings.output.println("** Warning: "+message+(detail == null ? "" : " ("+detail+")")
                              +" [further occurrences are not shown]");
  }
}
