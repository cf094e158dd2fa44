package oracle.rat.tfa.tnt;

/**
 * Marks a holder of the results of an analysis.
 */
public interface AnalyzedMessages {
}
