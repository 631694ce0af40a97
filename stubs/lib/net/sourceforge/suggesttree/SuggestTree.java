// Stand-in for the generic SuggestTree autocomplete library, which is published only on
// SourceForge and no registry serves. It gives real prefix suggestions: for a prefix, up to k terms
// that start with it, the highest weight first and equal weights in term order.
package net.sourceforge.suggesttree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SuggestTree<T> {

    /** A term's weight and the object it stands for, as the caller builds them. */
    public static class WeightAndObject<T> {
        public Integer weight;
        public T object;

        public WeightAndObject() {
        }
    }

    /** The suggestions for one prefix, in order. */
    public static final class Node<T> {
        private final List<Entry<T>> entries;

        private Node(List<Entry<T>> entries) {
            this.entries = entries;
        }

        public int listLength() {
            return entries.size();
        }

        public String suggestionAt(int index) {
            return entries.get(index).term;
        }

        public T objectAt(int index) {
            return entries.get(index).object;
        }
    }

    private static final class Entry<T> {
        final String term;
        final int weight;
        final T object;

        Entry(String term, int weight, T object) {
            this.term = term;
            this.weight = weight;
            this.object = object;
        }
    }

    private static final Comparator<Entry<?>> BY_RANK = new Comparator<Entry<?>>() {
        @Override
        public int compare(Entry<?> a, Entry<?> b) {
            if (a.weight != b.weight) {
                return a.weight > b.weight ? -1 : 1;
            }
            return a.term.compareTo(b.term);
        }
    };

    private final int k;
    private final TreeMap<String, Entry<T>> terms = new TreeMap<String, Entry<T>>();

    /**
     * Builds the tree from the map as it is now: later changes to the map, or to the weights in
     * it, are not seen. The objects themselves are shared, not copied. A null weight counts as 0.
     */
    public SuggestTree(int k, Map<String, WeightAndObject<T>> termsWithWeights) {
        if (k < 1) {
            throw new IllegalArgumentException("k must be at least 1: " + k);
        }
        this.k = k;
        for (Map.Entry<String, WeightAndObject<T>> e : termsWithWeights.entrySet()) {
            WeightAndObject<T> value = e.getValue();
            int weight = value.weight != null ? value.weight.intValue() : 0;
            terms.put(e.getKey(), new Entry<T>(e.getKey(), weight, value.object));
        }
    }

    /** The up to k best terms that start with the prefix, or null when none does. */
    public Node<T> autocompleteSuggestionsFor(String prefix) {
        List<Entry<T>> matches = new ArrayList<Entry<T>>();
        for (Entry<T> entry : terms.tailMap(prefix, true).values()) {
            if (!entry.term.startsWith(prefix)) {
                break;
            }
            matches.add(entry);
        }
        if (matches.isEmpty()) {
            return null;
        }
        Collections.sort(matches, BY_RANK);
        if (matches.size() > k) {
            matches = new ArrayList<Entry<T>>(matches.subList(0, k));
        }
        return new Node<T>(matches);
    }
}
