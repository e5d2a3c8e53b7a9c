/*
 * One report event. b turns it into JSON through b(); an event that gives null is skipped.
 */
package com.tencent.mm.opensdk.a;

import org.json.JSONObject;

public interface f {
    JSONObject b();
}
