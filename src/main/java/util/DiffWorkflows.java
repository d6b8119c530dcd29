/*
 * Compares two workflows given as modules with their graph nodes, which are added through the add
 * methods before runDiffAction is called. Every module pair is scored on name and package. The
 * scores are then repeatedly blended with how well each pair's nearest module parents and children
 * match, and the modules are paired greedily again after each round. Refinement stops when too few
 * pairings change or the scores barely move. Final pairs are classed by edit distance against the
 * thresholds, and the pairings with their scores are kept in two maps read through the getters.
 */
package util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import data.Variable;
import data.module.ConcreteModule;
import data.module.Module;
import data.parameter.Parameter;
import util.graph.Node;

/**
 * Compares two flattened workflows. Modules are paired by a weighted similarity of their
 * features, refined by the similarity of their parents and children in the graphs; the pairs
 * are then classed as unchanged or modified, and the modules left over as added or removed.
 * The modules handed out are the very objects that were added.
 */
public class DiffWorkflows {

    /**
     * UNCHANGED and MODIFIED describe a pair; REMOVED is an unpaired module of the first workflow
     * and ADDED an unpaired module of the second.
     */
    public enum Operation {
        UNCHANGED, MODIFIED, ADDED, REMOVED
    }

    /**
     * One step of the edit script: a module of the first workflow (null when ADDED) and its
     * counterpart in the second (null when REMOVED).
     */
    public static class EditOperation {
        private final Module sourceModule;
        private final Module destinationModule;
        private final Operation operation;

        public EditOperation(Module sourceModule, Module destinationModule, Operation operation) {
            this.sourceModule = sourceModule;
            this.destinationModule = destinationModule;
            this.operation = operation;
        }

        public Module getSourceModule() {
            return sourceModule;
        }

        public Module getDestinationModule() {
            return destinationModule;
        }

        public Operation getOperation() {
            return operation;
        }
    }

    /**
     * The module a module was paired with, and how similar the two were found.
     */
    public static class Mapping {
        private final Module counterpart;
        /**
         * The final propagated score, a weighted mean of values from 0 to 1 as long as the
         * propagation constants are not negative.
         */
        private final double similarity;

        public Mapping(Module counterpart, double similarity) {
            this.counterpart = counterpart;
            this.similarity = similarity;
        }
    }

    // two modules are paired only when their similarity reaches this
    private static final double MATCH_THRESHOLD = 0.5;
    // the refinement ends here even when the stop conditions allow more rounds
    private static final int MAX_ITERATIONS = 100;

    /**
     * Insertion order is kept, so the matrix indexes and the order of the edit operations follow
     * the order in which modules were added.
     */
    private final Map<Module, Node> firstModules = new LinkedHashMap<Module, Node>();
    private final Map<Module, Node> secondModules = new LinkedHashMap<Module, Node>();
    /**
     * Replaced by every runDiffAction; they are empty before the first run.
     */
    private HashMap<Module, Mapping> firstModuleToMapping = new HashMap<Module, Mapping>();
    private HashMap<Module, Mapping> secondModuleToMapping = new HashMap<Module, Mapping>();

    /**
     * Weights of the parent and child terms in the blend; with both at 0.5, a pair's score is (own
     * + 0.5 × parents + 0.5 × children) / 2.
     */
    private Double parentPropagationConstant = 0.5;
    private Double childPropagationConstant = 0.5;
    private int nameWeight = 3;
    private int authorNamesWeight = 1;
    private int tagsWeight = 1;
    private int packageNameWeight = 1;
    /**
     * A round that changes fewer pairings than minChanges, or moves no score by minImprovement or
     * more, ends the refinement.
     */
    private int minChanges = 1;
    private Double minImprovement = 0.01;
    /**
     * Edit distances above these thresholds count as a modification; at 0, any difference counts.
     */
    private int moduleEditDistanceThreshold = 0;
    private int parameterEditDistanceThreshold = 0;
    private boolean nameSelected = true;
    private boolean authorNamesSelected = true;
    private boolean tagsSelected = true;
    private boolean packageNameSelected = true;

    /**
     * Clearing a side leaves the mappings of the last run in place until the next run.
     */
    public void clearFirstWorkflow() {
        firstModules.clear();
    }

    public void clearSecondWorkflow() {
        secondModules.clear();
    }

    public void addFirstWorkflowModule(Module module, Node node) {
        firstModules.put(module, node);
    }

    public void addSecondWorkflowModule(Module module, Node node) {
        secondModules.put(module, node);
    }

    /**
     * Pairs the modules of the two workflows and returns the edit operations: the modules of the
     * first workflow in the order they were added, then those added in the second. Returns null
     * when every module is unchanged.
     */
    public List<EditOperation> runDiffAction() {
        // Positions in these lists are the row and column indexes of every score matrix below.
        List<Module> first = new ArrayList<Module>(firstModules.keySet());
        List<Module> second = new ArrayList<Module>(secondModules.keySet());
        // Neighbour lists are computed once here and reused in every round.
        Map<Module, List<Module>> firstParents = relatives(firstModules, true);
        Map<Module, List<Module>> firstChildren = relatives(firstModules, false);
        Map<Module, List<Module>> secondParents = relatives(secondModules, true);
        Map<Module, List<Module>> secondChildren = relatives(secondModules, false);

        // base holds the feature scores only and never changes. Each round blends it with the
        // neighbour terms again rather than building on earlier blends.
        double[][] base = new double[first.size()][second.size()];
        for (int i = 0; i < first.size(); i++) {
            for (int j = 0; j < second.size(); j++) {
                base[i][j] = featureSimilarity(first.get(i), second.get(j));
            }
        }

        // propagation: a pair's score is its own similarity plus, weighted by the constants, how
        // well the parents (children) of one find a similar parent (child) of the other
        Map<Module, Integer> firstIndex = index(first);
        Map<Module, Integer> secondIndex = index(second);
        double[][] sim = base;
        // The pairing before any propagation, used to count how many pairings the first round
        // changes.
        Map<Module, Module> matching = match(first, second, sim);
        for (int iteration = 0; iteration < MAX_ITERATIONS; iteration++) {
            double[][] next = new double[first.size()][second.size()];
            double improvement = 0;
            for (int i = 0; i < first.size(); i++) {
                for (int j = 0; j < second.size(); j++) {
                    // The pair's current score is passed as own, so a pair in which neither module
                    // has parents carries that score into the parent term.
                    double p = neighbourSimilarity(firstParents.get(first.get(i)), secondParents.get(second.get(j)), sim, sim[i][j], firstIndex, secondIndex);
                    double c = neighbourSimilarity(firstChildren.get(first.get(i)), secondChildren.get(second.get(j)), sim, sim[i][j], firstIndex, secondIndex);
                    // Example: base 0.6, parent term 1, child term 0.4 and both constants 0.5 give
                    // (0.6 + 0.5 + 0.2) / 2 = 0.65.
                    next[i][j] = (base[i][j] + parentPropagationConstant * p + childPropagationConstant * c)
                            / (1 + parentPropagationConstant + childPropagationConstant);
                    // improvement is the largest change of any single score in this round, not a
                    // sum.
                    improvement = Math.max(improvement, Math.abs(next[i][j] - sim[i][j]));
                }
            }
            sim = next;
            Map<Module, Module> nextMatching = match(first, second, sim);
            int changes = 0;
            for (Module m : first) {
                // Counterparts are compared by reference. A module left unpaired in both pairings
                // counts as unchanged, since null equals null.
                if (matching.get(m) != nextMatching.get(m)) {
                    changes++;
                }
            }
            matching = nextMatching;
            // At least one round always runs. With minChanges at 1, the loop ends on the first
            // round that leaves every pairing as it was, even if scores still move; MAX_ITERATIONS
            // caps it otherwise.
            if (changes < minChanges || improvement < minImprovement) {
                break;
            }
        }

        // New maps are made instead of clearing the old ones, so maps handed out by an earlier run
        // keep their contents.
        firstModuleToMapping = new HashMap<Module, Mapping>();
        secondModuleToMapping = new HashMap<Module, Mapping>();
        List<EditOperation> operations = new ArrayList<EditOperation>();
        boolean identical = true;
        for (Module m : first) {
            Module counterpart = matching.get(m);
            if (counterpart == null) {
                operations.add(new EditOperation(m, null, Operation.REMOVED));
                identical = false;
                continue;
            }
            // The stored similarity is the propagated score, not the feature score.
            double s = sim[firstIndex.get(m)][secondIndex.get(counterpart)];
            firstModuleToMapping.put(m, new Mapping(counterpart, s));
            secondModuleToMapping.put(counterpart, new Mapping(m, s));
            boolean modified = isModified(m, counterpart);
            operations.add(new EditOperation(m, counterpart, modified ? Operation.MODIFIED : Operation.UNCHANGED));
            if (modified) {
                identical = false;
            }
        }
        for (Module m : second) {
            if (!secondModuleToMapping.containsKey(m)) {
                operations.add(new EditOperation(null, m, Operation.ADDED));
                identical = false;
            }
        }
        // Null, not an empty list, means there are no differences; two empty workflows also give
        // null.
        return identical ? null : operations;
    }

    /**
     * The weighted mean of the selected features' similarities. Module carries no author names or
     * tags, so those two settings are kept for the dialog but add nothing to the score.
     */
    private double featureSimilarity(Module a, Module b) {
        double sum = 0;
        int weights = 0;
        // Example with the default weights: names with 1 edit in 4 letters (0.75) and equal
        // packages (1) give (3 × 0.75 + 1 × 1) / 4 = 0.8125.
        if (nameSelected && nameWeight > 0) {
            sum += nameWeight * stringSimilarity(a.getName(), b.getName());
            weights += nameWeight;
        }
        if (packageNameSelected && packageNameWeight > 0) {
            sum += packageNameWeight * stringSimilarity(a.getPackage(), b.getPackage());
            weights += packageNameWeight;
        }
        // With both features off or weighted 0, every score stays 0, nothing reaches the match
        // threshold, and every module comes out as removed or added.
        return weights == 0 ? 0 : sum / weights;
    }

    /**
     * For each neighbour of the first module, the best score it has with a neighbour of the
     * second, averaged. Both without neighbours tell nothing, so the pair keeps its own score;
     * only one without, not at all.
     */
    private static double neighbourSimilarity(List<Module> a, List<Module> b, double[][] sim, double own,
            Map<Module, Integer> firstIndex, Map<Module, Integer> secondIndex) {
        if (a.isEmpty() || b.isEmpty()) {
            // The average is taken over the first module's neighbours only. Example: parents whose
            // best scores with the other module's parents are 0.9 and 0.3 give 0.6.
            return a.isEmpty() && b.isEmpty() ? own : 0;
        }
        double sum = 0;
        for (Module x : a) {
            double best = 0;
            for (Module y : b) {
                best = Math.max(best, sim[firstIndex.get(x)][secondIndex.get(y)]);
            }
            sum += best;
        }
        return sum / a.size();
    }

    /**
     * Greedy pairing: the most similar pairs first, each module at most once, none below the
     * threshold. The result maps modules of the first workflow to modules of the second.
     */
    private static Map<Module, Module> match(List<Module> first, List<Module> second, final double[][] sim) {
        List<int[]> pairs = new ArrayList<int[]>();
        for (int i = 0; i < first.size(); i++) {
            for (int j = 0; j < second.size(); j++) {
                // Scores below MATCH_THRESHOLD are dropped before sorting, so a module whose best
                // score is under 0.5 stays unpaired.
                if (sim[i][j] >= MATCH_THRESHOLD) {
                    pairs.add(new int[] { i, j });
                }
            }
        }
        Collections.sort(pairs, new Comparator<int[]>() {
            @Override
            public int compare(int[] x, int[] y) {
                // Swapped arguments sort the highest score first. Collections.sort is stable, so
                // among equal scores the pair met first (lower i, then lower j) wins.
                return Double.compare(sim[y[0]][y[1]], sim[x[0]][x[1]]);
            }
        });
        Map<Module, Module> ret = new IdentityHashMap<Module, Module>();
        Set<Integer> usedSecond = new HashSet<Integer>();
        for (int[] pair : pairs) {
            // A pair is taken only if both modules are still free; usedSecond.add both tests and
            // reserves the second module. Example: A–X 0.9, B–X 0.8 and B–Y 0.6 pair A with X,
            // then B with Y.
            if (!ret.containsKey(first.get(pair[0])) && usedSecond.add(pair[1])) {
                ret.put(first.get(pair[0]), second.get(pair[1]));
            }
        }
        return ret;
    }

    /**
     * Whether a paired module differs beyond the thresholds: its name, package or command (the
     * location of its executable) by more than the module threshold, or a parameter missing or
     * its name or values by more than the parameter threshold.
     */
    private boolean isModified(Module a, Module b) {
        // Name and package distances are added together, so with threshold 0 one changed letter in
        // either one marks the pair as modified.
        if (editDistance(a.getName(), b.getName()) + editDistance(a.getPackage(), b.getPackage()) > moduleEditDistanceThreshold) {
            return true;
        }
        if (a instanceof ConcreteModule && b instanceof ConcreteModule && editDistance(((ConcreteModule) a).getLocation(),
                ((ConcreteModule) b).getLocation()) > moduleEditDistanceThreshold) {
            return true;
        }
        List<Parameter> unused = new ArrayList<Parameter>(b.getParameters());
        // A different number of parameters is a modification, whatever the thresholds are.
        if (a.getParameters().size() != unused.size()) {
            return true;
        }
        // Each parameter of a takes the remaining parameter of b with the nearest name, the first
        // one found on a tie, and uses it up. Because the counts are equal, closest is never null.
        for (Parameter p : a.getParameters()) {
            Parameter closest = null;
            int distance = Integer.MAX_VALUE;
            for (Parameter q : unused) {
                int d = editDistance(p.getName(), q.getName());
                if (d < distance) {
                    distance = d;
                    closest = q;
                }
            }
            unused.remove(closest);
            // Values are compared as text, each raw value followed by a newline, so a change in
            // order or in a single value adds to the distance.
            if (distance > parameterEditDistanceThreshold
                    || editDistance(values(p), values(closest)) > parameterEditDistanceThreshold) {
                return true;
            }
        }
        return false;
    }

    private static String values(Parameter p) {
        StringBuilder sb = new StringBuilder();
        // A null value list gives the same empty text as an empty one.
        if (p.getValues() != null) {
            for (Variable v : p.getValues()) {
                sb.append(v.getRawValue()).append('\n');
            }
        }
        return sb.toString();
    }

    /**
     * The nearest modules above (or below) each module in its graph, passing over graph nodes
     * that carry no module of this workflow.
     */
    private static Map<Module, List<Module>> relatives(Map<Module, Node> modules, boolean parents) {
        // Lookup from node to module by identity, which tells module nodes apart from intermediate
        // ones.
        Map<Node, Module> byNode = new IdentityHashMap<Node, Module>();
        for (Map.Entry<Module, Node> e : modules.entrySet()) {
            byNode.put(e.getValue(), e.getKey());
        }
        Map<Module, List<Module>> ret = new HashMap<Module, List<Module>>();
        for (Map.Entry<Module, Node> e : modules.entrySet()) {
            List<Module> found = new ArrayList<Module>();
            Set<Node> seen = new HashSet<Node>();
            // A breadth-first search from the direct parents (or children) that stops at each
            // module node and goes on through nodes that carry none. Example: A → n → B, with n
            // holding no module, makes A a parent of B.
            LinkedList<Node> queue = new LinkedList<Node>(neighbours(e.getValue(), parents));
            while (!queue.isEmpty()) {
                Node n = queue.removeFirst();
                // Null entries are skipped, and the seen set guards against cycles and against
                // nodes reached twice.
                if (n == null || !seen.add(n)) {
                    continue;
                }
                Module m = byNode.get(n);
                if (m != null) {
                    found.add(m);
                } else {
                    queue.addAll(neighbours(n, parents));
                }
            }
            ret.put(e.getKey(), found);
        }
        return ret;
    }

    private static List<Node> neighbours(Node node, boolean parents) {
        List<Node> ret = new ArrayList<Node>();
        Collection<String> names = parents ? node.getParentNames() : node.getChildrenNames();
        if (names != null) {
            for (String name : names) {
                // Names are looked up in the node's own graph; relatives skips any null result.
                ret.add(node.getGraph().getNode(name));
            }
        }
        return ret;
    }

    private static Map<Module, Integer> index(List<Module> modules) {
        Map<Module, Integer> ret = new IdentityHashMap<Module, Integer>();
        for (int i = 0; i < modules.size(); i++) {
            ret.put(modules.get(i), i);
        }
        return ret;
    }

    private static double stringSimilarity(String a, String b) {
        if (a == null) {
            a = "";
        }
        if (b == null) {
            b = "";
        }
        int length = Math.max(a.length(), b.length());
        // Two empty or null strings count as identical. Otherwise the score is 1 minus the
        // distance over the longer length, e.g. kitten and sitting give 1 − 3/7 ≈ 0.571.
        return length == 0 ? 1 : 1 - (double) editDistance(a, b) / length;
    }

    /**
     * Levenshtein distance: the fewest single-character insertions, deletions and substitutions
     * that turn one string into the other.
     */
    private static int editDistance(String a, String b) {
        if (a == null) {
            a = "";
        }
        if (b == null) {
            b = "";
        }
        // Only one row of the dynamic-programming table is kept: row[j] is the distance from the
        // first i characters of a to the first j characters of b.
        int[] row = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) {
            row[j] = j;
        }
        for (int i = 1; i <= a.length(); i++) {
            // diagonal carries the previous row's value at j − 1 before it is overwritten.
            int diagonal = row[0];
            row[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int above = row[j];
                // row[j] + 1 is a deletion from a, row[j − 1] + 1 an insertion, and diagonal a
                // match or a substitution.
                row[j] = Math.min(Math.min(row[j] + 1, row[j - 1] + 1),
                        diagonal + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1));
                diagonal = above;
            }
        }
        return row[b.length()];
    }

    /**
     * The maps are returned as held, not copied; the next run replaces them.
     */
    public HashMap<Module, Mapping> getFirstModuleToMapping() {
        return firstModuleToMapping;
    }

    public HashMap<Module, Mapping> getSecondModuleToMapping() {
        return secondModuleToMapping;
    }

    public Double getParentPropagationConstant() {
        return parentPropagationConstant;
    }

    /**
     * Each setter stores the value and returns true only when it differs from the old one; Double
     * values are compared with equals.
     */
    public boolean setParentPropagationConstant(Double parentPropagationConstant) {
        boolean changed = !this.parentPropagationConstant.equals(parentPropagationConstant);
        this.parentPropagationConstant = parentPropagationConstant;
        return changed;
    }

    public Double getChildPropagationConstant() {
        return childPropagationConstant;
    }

    public boolean setChildPropagationConstant(Double childPropagationConstant) {
        boolean changed = !this.childPropagationConstant.equals(childPropagationConstant);
        this.childPropagationConstant = childPropagationConstant;
        return changed;
    }

    public int getNameWeight() {
        return nameWeight;
    }

    public boolean setNameWeight(int nameWeight) {
        boolean changed = this.nameWeight != nameWeight;
        this.nameWeight = nameWeight;
        return changed;
    }

    public int getAuthorNamesWeight() {
        return authorNamesWeight;
    }

    public boolean setAuthorNamesWeight(int authorNamesWeight) {
        boolean changed = this.authorNamesWeight != authorNamesWeight;
        this.authorNamesWeight = authorNamesWeight;
        return changed;
    }

    public int getTagsWeight() {
        return tagsWeight;
    }

    public boolean setTagsWeight(int tagsWeight) {
        boolean changed = this.tagsWeight != tagsWeight;
        this.tagsWeight = tagsWeight;
        return changed;
    }

    public int getPackageNameWeight() {
        return packageNameWeight;
    }

    public boolean setPackageNameWeight(int packageNameWeight) {
        boolean changed = this.packageNameWeight != packageNameWeight;
        this.packageNameWeight = packageNameWeight;
        return changed;
    }

    public int getMinChanges() {
        return minChanges;
    }

    public boolean setMinChanges(int minChanges) {
        boolean changed = this.minChanges != minChanges;
        this.minChanges = minChanges;
        return changed;
    }

    public Double getMinImprovement() {
        return minImprovement;
    }

    public boolean setMinImprovement(Double minImprovement) {
        boolean changed = !this.minImprovement.equals(minImprovement);
        this.minImprovement = minImprovement;
        return changed;
    }

    public int getModuleEditDistanceThreshold() {
        return moduleEditDistanceThreshold;
    }

    public boolean setModuleEditDistanceThreshold(int moduleEditDistanceThreshold) {
        boolean changed = this.moduleEditDistanceThreshold != moduleEditDistanceThreshold;
        this.moduleEditDistanceThreshold = moduleEditDistanceThreshold;
        return changed;
    }

    public int getParameterEditDistanceThreshold() {
        return parameterEditDistanceThreshold;
    }

    public boolean setParameterEditDistanceThreshold(int parameterEditDistanceThreshold) {
        boolean changed = this.parameterEditDistanceThreshold != parameterEditDistanceThreshold;
        this.parameterEditDistanceThreshold = parameterEditDistanceThreshold;
        return changed;
    }

    public boolean isNameSelected() {
        return nameSelected;
    }

    public boolean setNameSelected(boolean nameSelected) {
        boolean changed = this.nameSelected != nameSelected;
        this.nameSelected = nameSelected;
        return changed;
    }

    public boolean isAuthorNamesSelected() {
        return authorNamesSelected;
    }

    public boolean setAuthorNamesSelected(boolean authorNamesSelected) {
        boolean changed = this.authorNamesSelected != authorNamesSelected;
        this.authorNamesSelected = authorNamesSelected;
        return changed;
    }

    public boolean isTagsSelected() {
        return tagsSelected;
    }

    public boolean setTagsSelected(boolean tagsSelected) {
        boolean changed = this.tagsSelected != tagsSelected;
        this.tagsSelected = tagsSelected;
        return changed;
    }

    public boolean isPackageNameSelected() {
        return packageNameSelected;
    }

    public boolean setPackageNameSelected(boolean packageNameSelected) {
        boolean changed = this.packageNameSelected != packageNameSelected;
        this.packageNameSelected = packageNameSelected;
        return changed;
    }
}
