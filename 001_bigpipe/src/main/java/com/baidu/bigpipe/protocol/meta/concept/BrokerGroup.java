/*
 * Holds one broker group's metadata as deserialized from JSON by NameService, which reads its
 * broker list to find the broker in a wanted role. The SerializedName annotations bind the JSON
 * keys repair_last_data, to_delete and to_delete_update_timestamp to fields with different Java
 * names, so those fields can be renamed freely but editing the annotation strings changes what
 * JSON is read.
 */
package com.baidu.bigpipe.protocol.meta.concept;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * broker group, holding brokers of different roles
 * 
 */
public final class BrokerGroup {
    /**
     * NameService scans this list in order for the first broker matching a role; null or empty
     * makes that lookup fail.
     */
    private List<Broker> brokers;
    private int epoch;

    private String name;

    @SerializedName("repair_last_data")
    private int repairLastData;
    private int status;
    @SerializedName("to_delete")
    private int delete;
    @SerializedName("to_delete_update_timestamp")
    private long timeStamp;

    public List<Broker> getBrokers() {
        return brokers;
    }

    public int getEpoch() {
        return epoch;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getRepairLastData() {
        return repairLastData;
    }

    public void setRepairLastData(int repairLastData) {
        this.repairLastData = repairLastData;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * The accessors take their names from the JSON key rather than the field: getToDelete and
     * setToDelete work on delete, and getToDeleteDpdateTimestamp and setToDeleteDpdateTimestamp
     * work on timeStamp.
     */
    public int getToDelete() {
        return delete;
    }

    public void setToDelete(int toDelete) {
        this.delete = toDelete;
    }

    public long getToDeleteDpdateTimestamp() {
        return timeStamp;
    }

    public void setToDeleteDpdateTimestamp(long toDeleteDpdateTimestamp) {
        this.timeStamp = toDeleteDpdateTimestamp;
    }
    /**
     * set brokers.
     * 
     * @param brokers
     *            the brokers to set
     */
    
    public void setBrokers(List<Broker> brokers) {
        this.brokers = brokers;
    }

    /**
     * set epoch.
     * 
     * @param epoch
     *            the epoch to set
     */
    
    public void setEpoch(int epoch) {
        this.epoch = epoch;
    }

}
