// Stands in for the external vector store: keeps repositories, schemas and vectors in memory, embeds text by hashed character n-grams and searches by cosine similarity.
package vectorstore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class VectorStore {

    /** Length of every embedding. */
    private static final int DIMENSION = 256;

    private static final AtomicLong IDS = new AtomicLong(100000L);

    /** repository id -> name */
    private static final Map<Long, String> REPOSITORIES = new ConcurrentHashMap<>();

    /** schema number -> schema */
    private static final Map<String, Schema> SCHEMAS = new ConcurrentHashMap<>();

    private VectorStore() {
    }

    private static class Schema {
        final Map<String, Entry> entries = new LinkedHashMap<>();
    }

    private static class Entry {
        final String id;
        final String text;
        final float[] vector;
        final Map<String, Object> meta;

        Entry(String id, String text, Map<String, Object> meta) {
            this.id = id;
            this.text = text;
            this.vector = embed(text);
            this.meta = meta;
        }
    }

    public static long createRepository(String name) {
        long id = IDS.incrementAndGet();
        REPOSITORIES.put(id, name);
        return id;
    }

    public static boolean existsRepository(long repositoryId) {
        return REPOSITORIES.containsKey(repositoryId);
    }

    /** Creates a schema in the repository and returns its number. */
    public static String createSchema(long repositoryId, String name, List<String> fields) {
        if (!REPOSITORIES.containsKey(repositoryId)) {
            throw new IllegalArgumentException("no repository " + repositoryId);
        }
        String number = "schema_" + IDS.incrementAndGet();
        SCHEMAS.put(number, new Schema());
        return number;
    }

    public static boolean existsSchema(String schemaNumber) {
        return schemaNumber != null && SCHEMAS.containsKey(schemaNumber);
    }

    public static boolean deleteSchema(String schemaNumber) {
        return schemaNumber != null && SCHEMAS.remove(schemaNumber) != null;
    }

    public static void upsert(String schemaNumber, String id, String text, Map<String, Object> meta) {
        Schema schema = schema(schemaNumber);
        synchronized (schema) {
            schema.entries.put(id, new Entry(id, text, meta == null ? new LinkedHashMap<>() : new LinkedHashMap<>(meta)));
        }
    }

    public static int delete(String schemaNumber, Collection<String> ids) {
        Schema schema = schema(schemaNumber);
        int removed = 0;
        synchronized (schema) {
            for (String id : ids) {
                if (schema.entries.remove(id) != null) {
                    removed++;
                }
            }
        }
        return removed;
    }

    /** The topK entries most similar to the text, best first: id, text, score and the entry's meta values. */
    public static List<Map<String, Object>> search(String schemaNumber, String text, int topK) {
        Schema schema = schema(schemaNumber);
        float[] query = embed(text);
        List<Object[]> scored = new ArrayList<>();
        synchronized (schema) {
            for (Entry entry : schema.entries.values()) {
                scored.add(new Object[]{entry, cosine(query, entry.vector)});
            }
        }
        scored.sort((a, b) -> Double.compare((Double) b[1], (Double) a[1]));
        List<Map<String, Object>> result = new ArrayList<>();
        for (int i = 0; i < scored.size() && i < topK; i++) {
            Entry entry = (Entry) scored.get(i)[0];
            Map<String, Object> hit = new LinkedHashMap<>(entry.meta);
            hit.put("id", entry.id);
            hit.put("text", entry.text);
            hit.put("score", scored.get(i)[1]);
            result.add(hit);
        }
        return result;
    }

    /** Character unigrams and bigrams of the lower-cased text, hashed into DIMENSION buckets, normalised. */
    private static float[] embed(String text) {
        float[] vector = new float[DIMENSION];
        String value = text == null ? "" : text.toLowerCase().trim();
        for (int i = 0; i < value.length(); i++) {
            vector[Math.floorMod(value.charAt(i) * 31, DIMENSION)] += 1f;
            if (i + 1 < value.length()) {
                vector[Math.floorMod(value.substring(i, i + 2).hashCode(), DIMENSION)] += 2f;
            }
        }
        double norm = 0;
        for (float v : vector) {
            norm += v * v;
        }
        if (norm > 0) {
            float n = (float) Math.sqrt(norm);
            for (int i = 0; i < vector.length; i++) {
                vector[i] /= n;
            }
        }
        return vector;
    }

    private static double cosine(float[] a, float[] b) {
        double dot = 0;
        for (int i = 0; i < a.length; i++) {
            dot += a[i] * b[i];
        }
        return dot;
    }

    private static Schema schema(String schemaNumber) {
        Schema schema = schemaNumber == null ? null : SCHEMAS.get(schemaNumber);
        if (schema == null) {
            throw new IllegalArgumentException("no schema " + schemaNumber);
        }
        return schema;
    }
}
