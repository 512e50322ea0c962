/*
 * Round-trips JSON written by TLWriterJson through TLReaderJson, checks that malformed input
 * raises JsonException, and checks that JsonBinder calls only the nodes registered for matching
 * keys. The binder test builds a tree under one root node, with a named object child and a named
 * array whose elements go to an unnamed object child, then parses one document and inspects what
 * each node collected.
 */
package com.raldator.common.root;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** JSON as the protocol writes it, reads it and binds it. */
public class JsonTest {

    /**
     * Discards every message, so the binder runs without output.
     */
    static final Logger LOG = new Logger() {
        public void error(String s, Throwable t) { }
        public void debug(String s) { }
        public void info(String s) { }
        public void warn(String s) { }
    };

    @Test
    public void writtenJsonReadsBack() throws Exception {
        // One array element as a lambda writing a float and a boolean; the array also gets a null
        // to check null elements.
        TLWriterJson.JsonWritable item = w -> w.name("x").value(0.5f).name("on").value(true);
        String text = new TLWriterJson().beginObject()
                .name("url").value("http://h/a b")
                .name("none").value((String) null)
                .name("items").array(Arrays.asList(item, null))
                .endObject().toString();

        // The writer escapes every slash as a backslash-slash pair but leaves the space alone.
        assertTrue(text, text.contains("http:\\/\\/h\\/a b"));
        TLReaderJson.JsonObject read = new TLReaderJson(text).parse();
        assertEquals("http://h/a b", read.getString("url"));
        assertNull(read.getString("none"));
        TLReaderJson.JsonArray items = read.getArray("items");
        assertEquals(2, items.size());
        assertEquals(0.5, items.getObject(0).getDouble("x"), 1e-6);
        assertTrue(items.getObject(0).getBoolean("on"));
        // A null element stays in the array, so the size is 2, and it reads back as a null object.
        assertNull(items.getObject(1));
        assertEquals(-1.5, new TLReaderJson("{\"d\":-1.5}").parse().getDouble("d"), 1e-9);
    }

    @Test(expected = TLReaderJson.JsonException.class)
    public void brokenJsonIsRejected() throws Exception {
        // A trailing comma inside the array must make parse throw.
        new TLReaderJson("{\"a\":[1,}").parse();
    }

    /** Collects the "name" of every array element it is bound to. */
    static class NameCollector extends JsonBinder.Node {
        final List<String> names = new ArrayList<>();

        public boolean isSatisfied() {
            // Records the current object's "name" on each call and always returns false.
            names.add(getObject().getString("name"));
            return false;
        }
    }

    @Test
    public void binderWalksNamedChildrenAndArrays() {
        JsonBinder binder = new JsonBinder(LOG);
        NameCollector people = new NameCollector();
        NameCollector owner = new NameCollector();
        binder.setRoot(JsonBinder.createRootNode());
        // The unnamed object child under the "people" array is applied to each array element, so
        // it sees Bo and Cy in order.
        binder.getRoot().addArrayChild("people", JsonBinder.createRootNode()).addObjectChild(null, people);
        binder.getRoot().addObjectChild("owner", owner);

        // "other" has no registered node, so its name is never collected.
        binder.parse("{\"owner\":{\"name\":\"Ann\"},\"other\":{\"name\":\"x\"},"
                + "\"people\":[{\"name\":\"Bo\"},{\"name\":\"Cy\"}]}");

        assertEquals(Arrays.asList("Bo", "Cy"), people.names);
        assertEquals(Arrays.asList("Ann"), owner.names);
        assertFalse(owner.isAttached() && owner.isArrayBound());
    }
}
