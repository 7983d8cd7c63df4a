// Stand-in for Firebase's Query: equality / greater-than filters and orderBy, evaluated against
// the in-process store. Snapshot listeners get the current result (posted to the main looper)
// and again after each write that changes it.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    private static final class Term {
        final char kind; // '=' equal, '>' greater than, 'o' order by
        final String field;
        final Object value; // the compared value, or the Direction for 'o'

        Term(char kind, String field, Object value) {
            this.kind = kind;
            this.field = field;
            this.value = value;
        }
    }

    final FirebaseFirestore db;
    final String path;
    private final List<Term> terms;

    Query(FirebaseFirestore db, String path) {
        this(db, path, Collections.<Term>emptyList());
    }

    private Query(FirebaseFirestore db, String path, List<Term> terms) {
        this.db = db;
        this.path = path;
        this.terms = terms;
    }

    private Query with(Term term) {
        List<Term> list = new ArrayList<>(terms);
        list.add(term);
        return new Query(db, path, list);
    }

    public Query whereEqualTo(String field, Object value) {
        return with(new Term('=', field, DocumentMapper.store(value)));
    }

    /**
     * A null bound is accepted here and matches no document, whereas Firestore refuses null in an
     * inequality filter.
     */
    public Query whereGreaterThan(String field, Object value) {
        return with(new Term('>', field, DocumentMapper.store(value)));
    }

    public Query orderBy(String field, Direction direction) {
        return with(new Term('o', field, direction));
    }

    public Task<QuerySnapshot> get() {
        // The Task is already complete on return, whereas Firestore completes a query task later.
        return Tasks.forResult(new QuerySnapshot(db.run(this)));
    }

    public ListenerRegistration addSnapshotListener(final EventListener<QuerySnapshot> listener) {
        final class Watch implements Runnable, ListenerRegistration {
            private volatile boolean removed;
            private List<Object> last;

            @Override
            public void run() {
                if (removed) return;
                List<QueryDocumentSnapshot> docs = db.run(Query.this);
                List<Object> key = new ArrayList<>();
                for (QueryDocumentSnapshot doc : docs) {
                    key.add(doc.getId());
                    key.add(doc.data);
                }
                if (key.equals(last)) return;
                last = key;
                listener.onEvent(new QuerySnapshot(docs), null);
            }

            @Override
            public void remove() {
                removed = true;
                db.watches.remove(this);
            }
        }
        Watch watch = new Watch();
        db.watches.add(watch);
        new Handler(Looper.getMainLooper()).post(watch);
        return watch;
    }

    /** Filters and sorts one collection's documents (id -> fields); called under the store's lock. */
    List<QueryDocumentSnapshot> select(Map<String, Map<String, Object>> docs) {
        final List<Term> orders = new ArrayList<>();
        for (Term t : terms) if (t.kind == 'o') orders.add(t);
        if (orders.isEmpty()) { // as in Firestore, an inequality filter implies ordering by its field
            for (Term t : terms) if (t.kind == '>') { orders.add(new Term('o', t.field, Direction.ASCENDING)); break; }
        }
        List<QueryDocumentSnapshot> out = new ArrayList<>();
        if (docs == null) return out;
        next:
        for (Map.Entry<String, Map<String, Object>> e : docs.entrySet()) {
            Map<String, Object> data = e.getValue();
            for (Term t : terms) {
                if (!data.containsKey(t.field)) continue next;
                Object v = data.get(t.field);
                if (t.kind == '=' && !equal(v, t.value)) continue next;
                if (t.kind == '>' && (rank(v) != rank(t.value) || compare(v, t.value) <= 0)) continue next;
            }
            out.add(new QueryDocumentSnapshot(e.getKey(), data));
        }
        final boolean idsDescending = !orders.isEmpty() && orders.get(orders.size() - 1).value == Direction.DESCENDING;
        Collections.sort(out, (a, b) -> {
            for (Term t : orders) {
                int c = compare(a.data.get(t.field), b.data.get(t.field));
                if (c != 0) return t.value == Direction.DESCENDING ? -c : c;
            }
            int c = a.getId().compareTo(b.getId());
            return idsDescending ? -c : c;
        });
        return out;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return 1;
        if (v instanceof Number) return 2;
        if (v instanceof String) return 3;
        return 4;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        int r = rank(a) - rank(b);
        if (r != 0) return r;
        if (a instanceof Long && b instanceof Long) return Long.compare((Long) a, (Long) b);
        // Double.compare sorts NaN after every other number, whereas Firestore puts NaN before all
        // numbers.
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof Comparable) return ((Comparable) a).compareTo(b);
        // Two lists or two maps compare as equal here, so the sort falls through to the next order
        // term or the id, whereas Firestore orders arrays and maps by their contents.
        return 0;
    }

    private static boolean equal(Object a, Object b) {
        return rank(a) == rank(b) && (rank(a) < 4 ? compare(a, b) == 0 : Objects.equals(a, b));
    }
}
