/*
 * Checks how MRGSJson maps text to MRGSMap and MRGSList values. Numbers keep their width, nested
 * objects and arrays become nested maps and lists, writing then reading gives an equal map, and
 * text that is malformed or of the other kind gives null.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MRGSJsonTest {

    @Test
    public void serverReplyKeepsItsTypes() {
        MRGSMap reply = MRGSJson.mapWithString(
                "{\"action\":\"ServerData\",\"currentTime\":1700000000,\"big\":4000000000,"
                        + "\"response\":{\"client\":{\"ok\":true}},\"list\":[1,{\"a\":\"b\"}]}");
        // 1700000000 fits an int and comes back as Integer. 4000000000 is above 2147483647 and
        // comes back as Long.
        assertEquals(1700000000, reply.get("currentTime"));
        assertEquals(4000000000L, reply.get("big"));
        assertEquals(Boolean.TRUE, reply.getFromPath("response", "client", "ok"));
        MRGSList list = (MRGSList) reply.get("list");
        assertEquals(1, list.get(0));
        assertTrue(list.get(1) instanceof MRGSMap);
        assertEquals(reply, MRGSJson.mapWithString(MRGSJson.stringWithMap(reply)));
    }

    @Test
    public void textThatIsNotTheAskedKindGivesNull() {
        // Cut-off text, an array asked for as a map, an object asked for as a list and null each
        // give null.
        assertNull(MRGSJson.mapWithString("{\"a\":"));
        assertNull(MRGSJson.mapWithString("[1]"));
        assertNull(MRGSJson.listWithString("{}"));
        assertNull(MRGSJson.mapWithString(null));
    }
}
