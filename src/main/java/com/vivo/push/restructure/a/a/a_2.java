/*
 * Links nodes that each process the same payload in turn. a() runs a node, and when f is set it
 * hands d() to execute() on g.a(). d() times the abstract a(T) and records its code and cost. A
 * non-zero code stops the chain and goes to the callback with that code. Otherwise control passes
 * to the next node, and the last node hands the payload to the callback's success method. b() and
 * c() report name, code and cost for the chain as JSON.
 */
package com.vivo.push.restructure.a.a;

import com.vivo.push.util.g;
import com.vivo.push.util.t;

import org.json.JSONArray;
import org.json.JSONObject;

abstract class a_2<T> {
    private boolean f = false;
    private i e;
    /**
     * Cost and code both start at -1, so b() reports -1 for a node that has not run.
     */
    private long c = -1;
    private int d_3 = -1;
    private a_2 g_3;
    private String b_3;
    protected T a;

    /**
     * A result of 0 means success; any other value ends the chain at this node.
     */
    protected abstract int a(T t);

    public a_2(String name, com.vivo.push.restructure.a.a_2 messageData, j callback) {
        this.b_3 = name;
        // This cast is unchecked because of erasure, so a payload of the wrong type is only caught
        // later, when it is used as T.
        this.a = (T) messageData;
        this.e = callback;
    }

    public final void a(a_2 node) {
        // Linking a node to itself is refused, because d() and c() would then loop forever on the
        // same node.
        if (this != node) {
            this.g_3 = node;
        }
    }

    public final void a(long cost) {
        this.c = cost;
    }

    public final void a() {
        if (this.f) {
            g.a().execute(new Runnable() {
                public final void run() {
                    a_2.this.d();
                }
            });
            return;
        }
        d();
    }

    // Handles the payload, then either reports the failure or passes on to the next node.
    final void d() {
        long currentTimeMillis = System.currentTimeMillis();
        this.d_3 = a(this.a);
        // Cost is the wall-clock milliseconds spent in a(T) alone, not counting later nodes.
        this.c = System.currentTimeMillis() - currentTimeMillis;
        if (this.d_3 != 0) {
            i nodeCallback = this.e;
            if (nodeCallback != null) {
                nodeCallback.a(this, this.a, this.d_3);
                return;
            }
            return;
        }
        a_2 node = this.g_3;
        if (node != null) {
            node.a();
            return;
        }
        i successCallback = this.e;
        if (successCallback != null) {
            successCallback.a(this.a);
        }
    }

    public synchronized String b() {
        JSONObject json;
        json = new JSONObject();
        try {
            json.put("name", this.b_3);
            json.put("code", this.d_3);
            json.put("cost", this.c);
        } catch (Exception e) {
            t.a("AbstractMessageNodeMoni", e);
        }
        return json.toString();
    }

    // Collects the JSON of this node and all nodes after it.
    public final JSONArray c() {
        JSONArray jsonArray = new JSONArray();
        a_2<T> node = this;
        while (node != null) {
            try {
                // Each node's b() result is added as a string element, so the array holds JSON
                // text rather than nested objects.
                jsonArray.put(node.b());
                node = node.g_3;
            } catch (Exception e) {
                t.a("AbstractMessageNodeMoni", e);
                break;
            }
        }
        return jsonArray;
    }
}
