/*
 * Encodes values in a JSON array. The writers append entries in order. The String constructor
 * parses an array, and the readers then take entries with cursor a up to length b. Values must
 * therefore be read back in the same order and types as they were written. Reading past the end
 * returns 0, false or null instead of throwing, and e() gives the array as text.
 */
package com.vivo.push.restructure.request.a.a;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public final class a_2 {
    private JSONArray c = new JSONArray();
    /**
     * b is set only by the String constructor; on an instance built with no arguments it stays 0,
     * so every reader returns its default.
     */
    private int b;
    private int a = 0;

    public a_2() {
    }

    public a_2(String str) throws JSONException {
        this.c = new JSONArray(str);
        this.a = 0;
        this.b = this.c.length();
    }

    public final void a(int i) {
        this.c.put(i);
    }

    public final void a(long j) {
        this.c.put(j);
    }

    public final void a(String str) {
        this.c.put(str);
    }

    public final void a(boolean z) {
        this.c.put(z);
    }

    // Writes the list size followed by each element, or null for a missing list.
    public final <T extends c> void a(List<T> list) {
        // For a list [x, y] this appends 2, then x.a(), then y.a().
        if (list != null) {
            this.c.put(list.size());
            for (T t : list) {
                this.c.put(t.a());
            }
            return;
        }
        // A null list becomes a JSON null entry, which the list reader skips without adding
        // anything.
        this.c.put((Object) null);
    }

    public final int a() throws JSONException {
        int i = this.a;
        if (i < this.b) {
            JSONArray jsonArray = this.c;
            // The cursor moves forward before getInt, so an entry that is not a number throws but
            // is still consumed.
            this.a = i + 1;
            return jsonArray.getInt(i);
        }
        return 0;
    }

    public final long b() throws JSONException {
        int i = this.a;
        if (i < this.b) {
            JSONArray jsonArray = this.c;
            this.a = i + 1;
            return jsonArray.getLong(i);
        }
        return 0;
    }

    public final String c() throws JSONException {
        int i = this.a;
        if (i >= this.b) {
            return null;
        }
        JSONArray jsonArray = this.c;
        this.a = i + 1;
        return jsonArray.getString(i);
    }

    public final boolean d() throws JSONException {
        int i = this.a;
        if (i < this.b) {
            JSONArray jsonArray = this.c;
            this.a = i + 1;
            return jsonArray.getBoolean(i);
        }
        return false;
    }

    // Reads a list written by a(List): the size, then one string per element.
    public final <T extends c> void a(c.a_2<T> factory, List<T> list) throws JSONException {
        int i = this.a;
        // A missing or null entry uses up one slot and leaves the list unchanged.
        if (i >= this.b || this.c.isNull(i)) {
            this.a++;
            return;
        }
        this.a++;
        int i2 = this.c.getInt(i);
        // If the array runs out partway through, nulls are added instead, so the list still gets
        // the full count; a size of 3 with one string left gives [t, null, null].
        for (int i3 = 0; i3 < i2; i3++) {
            T t = null;
            int i4 = this.a;
            if (i4 < this.b) {
                this.a++;
                t = factory.a(this.c.getString(i4));
            }
            list.add(t);
        }
    }

    public final String e() {
        JSONArray jsonArray = this.c;
        // Returns compact text such as [1,"x",true].
        return jsonArray != null ? jsonArray.toString() : "";
    }
}
