/*
 * Holds the evictions being followed, as a public list shared as global analysis state.
 */
package oracle.rat.tfa.analysis.Globals;

import java.util.List;

import oracle.rat.tfa.entity.AlertClusterEviction;

/**
 * The evictions under way, at most one per node.
 */
public class hAlrtCluEviction extends GlobalWrapper {

	public List<AlertClusterEviction> eviction;
}
