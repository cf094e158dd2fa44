/*
 * Provides handlers that do nothing: each run overload and both static methods write one fixed
 * trace line at level 3 and ignore every argument. The overloads differ only in the handler types
 * they take, and the compiler picks one by the argument types at the call site.
 */
package oracle.rat.tfa;

import java.util.Date;

import oracle.rat.tfa.analysis.Globals.GlobalWrapper;
import oracle.rat.tfa.analysis.Globals.hAlrtCluEviction;
import oracle.rat.tfa.analysis.Globals.hAlrtCluReconfig;
import oracle.rat.tfa.analysis.Globals.hAlrtDbGenErr;
import oracle.rat.tfa.analysis.Globals.hAlrtDbParam;
import oracle.rat.tfa.analysis.Globals.hAlrtDbStartShut;
import oracle.rat.tfa.analysis.Globals.hGeneric;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.type.SearchString;
import oracle.rat.tfa.util.Output;

public class ClassWrapper
{
  public ClassWrapper()
  {
    super();
  }

  public void run(FileEntity file, String comp, Date timestamp, SearchString s)
  {
    Output.printTrace("Running ClassWrapper run 1", 3);
  }

  public void run(FileEntity file, String comp, Date timestamp, SearchString s, hGeneric h)
  {
    Output.printTrace("Running ClassWrapper run 2", 3);
  }

  public void run(FileEntity file, String comp, Date timestamp, SearchString s, hAlrtDbStartShut h)
  {
    Output.printTrace("Running ClassWrapper run 3", 3);
  }

  public void run(FileEntity file, String comp, Date timestamp, SearchString s, hAlrtDbParam h, hAlrtDbStartShut h1)
  {
    Output.printTrace("Running ClassWrapper run 4", 3);
  }

  /**
   * Traced as "run 4.5", which tells it apart from the overload that traces "run 4".
   */
  public void run(FileEntity file, String comp, Date timestamp, SearchString s, GlobalWrapper gl)
  {
    Output.printTrace("Running ClassWrapper run 4.5", 3);
  }

  public void run(FileEntity file, String comp, Date timestamp, SearchString s, hAlrtDbGenErr h, hAlrtDbStartShut h1)
  {
    Output.printTrace("Running ClassWrapper run 5", 3);
  }

  public void run(FileEntity file, String comp, Date timestamp, SearchString s, hAlrtCluReconfig h1)
  {
    Output.printTrace("Running ClassWrapper run 6", 3);
  }

  public void run(FileEntity file, String comp, Date timestamp, SearchString s, hAlrtCluEviction h1)
  {
    Output.printTrace("Running ClassWrapper run 7", 3);
  }

  /**
   * Static, so it needs no instance; it does nothing besides its trace line.
   */
  public static void printAll()
  {
    Output.printTrace("Running ClassWrapper printAll", 3);
  }

  public static void dumpXml()
  {
    Output.printTrace("Running ClassWrapper dumpXml", 3);
  }
}
