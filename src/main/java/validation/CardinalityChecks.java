/*
 * Compares how many values an output parameter has with how many the flattened execution graph
 * will deliver there, and describes any mismatch as a CardinalityParameter. The constructor first
 * sets the cardinality of source data nodes, and checkBoundOutputCardinality depends on this when
 * it asks CardinalityFinder for the expected count.
 */
package validation;

import data.URL;
import data.Variable;
import data.module.DataModule;
import data.module.Module;
import data.parameter.Parameter;

import execution.ExecutionGraph;
import execution.node.ExecutableNode;
import execution.node.ExecutionNode;

import java.io.IOException;
import java.util.List;

import translation.CardinalityFinder;
import validation.parameters.CardinalityParameter;

/**
 * Checks the number of values given to an output against what the workflow delivers there: a
 * data sink needs one location per value arriving, and another module's output one location per
 * run times its cardinality. Directory values are not counted.
 */
public class CardinalityChecks {

	private final ExecutionGraph flattenedGraph;

	public CardinalityChecks(ExecutionGraph flattenedGraph) {
		this.flattenedGraph = flattenedGraph;
		// With no graph, nothing is prepared and every check returns null.
		if (flattenedGraph == null) {
			return;
		}
		// Before a run the graph does not know that a data source runs once per value, as it
		// does when it runs (ExecutableNode); CardinalityFinder reads it from there.
		for (ExecutionNode n : flattenedGraph.getNodes()) {
			Module m = n instanceof ExecutableNode ? ((ExecutableNode) n).getModule() : null;
			// Only a cardinality below 0 is replaced, so one already set is kept; a source with
			// three values gets cardinality 3.
			if (m instanceof DataModule && ((DataModule) m).isSource() && ((ExecutableNode) n).getCardinality() < 0) {
				((ExecutableNode) n).setCardinality(((DataModule) m).getValues().size());
			}
		}
	}

	/**
	 * @return the problem found, or null when the count fits or cannot be known
	 */
	public CardinalityParameter checkBoundOutputCardinality(Module m, Parameter p, int total, boolean dirFlag)
			throws IOException {
		if (dirFlag || flattenedGraph == null) {
			return null;
		}
		ExecutableNode node = null;
		for (ExecutionNode n : flattenedGraph.getNodes()) {
			// The node is matched to the module by identity, so a module absent from this graph
			// has no node and goes unchecked.
			if (n instanceof ExecutableNode && ((ExecutableNode) n).getModule() == m) {
				node = (ExecutableNode) n;
				break;
			}
		}
		if (node == null) {
			return null;
		}
		// OutputChecks counts the pipeline URLs (and the entries of their list files); a local
		// path counts once here.
		List<Variable> values = p.getValues();
		if (m instanceof DataModule) {
			values = ((DataModule) m).getValues();
		}
		// Each value that is not a pipeline URL adds one to the total the caller passed in.
		for (Variable v : values) {
			if (!URL.isValidPipelineURL(v.getInterpretedValue())) {
				total++;
			}
		}
		int expected;
		if (m instanceof DataModule) {
			expected = CardinalityFinder.getParameterMultiplicity(p, node);
		} else {
			// An unset or open-ended parameter cardinality gives no expected count, so no check is
			// made.
			if (p.getCardinality() <= 0 || p.hasUnknownNumberOfArguments()) {
				return null;
			}
			// For example, a node that runs 4 times with a parameter cardinality of 2 expects 8
			// values, and a total of 7 returns a CardinalityParameter.
			expected = CardinalityFinder.findNodeCardinality(node) * p.getCardinality();
		}
		// An expected count of 0 or less is treated as unknown rather than as a mismatch.
		if (expected <= 0 || total == expected) {
			return null;
		}
		return new CardinalityParameter(total, p.getCardinality(), expected, m.getID(), p.getName(), "outputBoundParam");
	}
}
