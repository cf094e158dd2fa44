package oracle.rat.tfa.analysis.Globals;

/**
 * Parameter block state: paramValue is "TRUE" inside the non-default parameter block.
 */
public class hAlrtDbParam extends GlobalWrapper {
}
