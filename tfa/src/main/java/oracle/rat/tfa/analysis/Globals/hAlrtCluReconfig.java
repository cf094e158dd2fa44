/*
 * Holds one static switch, shared by every instance, that defaults to false.
 */
package oracle.rat.tfa.analysis.Globals;

/**
 * Cluster reconfiguration handler settings.
 */
public class hAlrtCluReconfig extends GlobalWrapper {

	public static boolean printEntity = false;
}
