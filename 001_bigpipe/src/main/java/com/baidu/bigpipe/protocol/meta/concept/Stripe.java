/*
 * JSON-mapped value of one stripe. Gson fills the fields directly: begin_pos, end_pos and
 * serving_group come from the snake_case keys named in the annotations, and name comes from a key
 * of the same name. A key missing from the JSON leaves its field at null or 0.
 */
package com.baidu.bigpipe.protocol.meta.concept;

import com.google.gson.annotations.SerializedName;

/**
 * A stripe holds the messages of a pipelet from beginPos to endPos and is served by one group.
 */
public final class Stripe {
    private String name;
    @SerializedName("begin_pos")
    private long beginPos;
    @SerializedName("end_pos")
    private long endPos;
    @SerializedName("serving_group")
    private String servingGroup;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getBeginPos() {
        return beginPos;
    }

    public void setBeginPos(long beginPos) {
        this.beginPos = beginPos;
    }

    public long getEndPos() {
        return endPos;
    }

    public void setEndPos(long endPos) {
        this.endPos = endPos;
    }

    public String getServingGroup() {
        return servingGroup;
    }

    public void setServingGroup(String servingGroup) {
        this.servingGroup = servingGroup;
    }
}
