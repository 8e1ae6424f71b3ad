/*
 * Wraps a native subscriber bound to one pipelet. The caller initialises BigpipeInitEnv, then
 * calls one of three init overloads, which check the arguments and hand them to a native _init.
 * After that, connect, disconnect, peek and receive pass straight to native methods, and each
 * refuses to run until _is_init is set. uninit clears that flag and releases the native side, and
 * finalize calls it. The private setters store a handle and a pipelet count, and getPipeletNum
 * returns the last stored count.
 */
package com.baidu.bigpipe.api;

import com.baidu.bigpipe.api.exception.BigpipeException;
import com.baidu.bigpipe.api.exception.BigpipeHasInitException;
import com.baidu.bigpipe.api.exception.BigpipeNotInitException;

public class BigpipeSubscriber {
    private int _pipelet_num;
    private long    _jni_subscriber_point;
    private boolean _is_init;
    /**
     * Copied from the init argument only after native _init succeeds; -1 otherwise.
     */
    private int     _pipelet_id;


    /**
     * Sentinels of -1 and no native work until one of the init methods runs.
     */
    public BigpipeSubscriber() {
        _is_init = false;
        _jni_subscriber_point = -1;
        _pipelet_num = -1;
        _pipelet_id = -1;
    }


    //record subscriber created point in jni
    @SuppressWarnings("unused")
    private void setSubscriberPoint(long point) {//-1 no use
        _jni_subscriber_point = point;
    }

    //record subscriber pipelet number
    @SuppressWarnings("unused")
    private void setPipeletNum(int num) {// -1 no use
        _pipelet_num = num;
    }


    /**
     * The three native _init overloads differ in whether they take krb5_conf and token, and a role
     * name; each public init calls exactly one of them.
     */
    private native void  _init(String service_name,
                               String topic_name,
                               int  pipeletId,
                               long offset,
                               long seqId,
                               String super_user,
                               String super_user_group,
                               String krb5_conf,
                               String token,
                               int    api_role) throws BigpipeException;

    private native void  _init(String service_name,
                               String topic_name,
                               int  pipeletId,
                               long offset,
                               long seqId,
                               String super_user,
                               String super_user_group,
                               int    api_role) throws BigpipeException;

    private native void  _init(String service_name,
                               String topic_name,
                               String role_name,
                               int  pipeletId,
                               long offset,
                               long seqId,
                               String super_user,
                               String super_user_group,
                               String krb5_conf,
                               String token,
                               int    api_role) throws BigpipeException;

    // init  subscriber
    public void init(String service_name,
                     String topic_name,
                     int pipeletId,
                     long offset,
                     long seqId,
                     String super_user,
                     String super_user_group,
                     int   api_role)
            throws BigpipeException {
        // Checks run in order: already initialised, environment missing, seqId below 1, negative
        // pipeletId, wrong role. Example: seqId 0 with pipeletId 3 fails at the seqId test before
        // the pipelet is looked at.
        if (_is_init)
            throw new BigpipeHasInitException("bigpipe subscriber has been " +
                                              "inited");
        if (!BigpipeInitEnv.isInit())
            throw new BigpipeNotInitException("bigpipe api jni env don't init");
        if (seqId < 1)
            throw new BigpipeException ("seq should >= 1");
        if (pipeletId < 0)
            throw new BigpipeException ("seq should >= 0");
        if (api_role != BigpipeConst.BigpipeApiRole.BIGPIPE_API_SYNC_SUBSCRIBE)
            throw new BigpipeException("apiRole should = " +
                                       "BigpipeApiRole" +
                                       ".BIGPIPE_API_SYNC_SUBSCRIBE");
        // Reset before native _init; if that throws, _pipelet_id stays -1 and _is_init stays
        // false, so init can be called again.
        _jni_subscriber_point = -1;
        _pipelet_num = -1;
        _pipelet_id  = -1;
        _init(service_name, topic_name, pipeletId, offset, seqId,
              super_user, super_user_group, api_role);
        _pipelet_id  = pipeletId;
        _is_init = true;

    }

    // init  subscriber
    public void init(String service_name,
                     String topic_name,
                     int pipeletId,
                     long offset,
                     long seqId,
                     String super_user,
                     String super_user_group,
                     String krb5_conf,
                     String token,
                     int   api_role)
            throws BigpipeException {
        // Same checks as the eight-argument overload; krb5_conf and token go on to the
        // ten-argument native _init.
        if (_is_init)
            throw new BigpipeHasInitException("bigpipe subscriber has been " +
                                              "inited");
        if (!BigpipeInitEnv.isInit())
            throw new BigpipeNotInitException("bigpipe api jni env don't init");
        if (seqId < 1)
            throw new BigpipeException ("seq should >= 1");
        if (pipeletId < 0)
            throw new BigpipeException ("seq should >= 0");
        if (api_role != BigpipeConst.BigpipeApiRole.BIGPIPE_API_SYNC_SUBSCRIBE)
            throw new BigpipeException("apiRole should = " +
                                       "BigpipeApiRole" +
                                       ".BIGPIPE_API_SYNC_SUBSCRIBE");
        _jni_subscriber_point = -1;
        _pipelet_num = -1;
        _pipelet_id  = -1;
        _init(service_name, topic_name, pipeletId, offset, seqId,
              super_user, super_user_group, krb5_conf,
              token, api_role);
        _pipelet_id  = pipeletId;
        _is_init = true;

    }

    // init  subscriber with role name
    public void init(String service_name,
                     String topic_name,
                     String role_name,
                     int pipeletId,
                     long offset,
                     long seqId,
                     String super_user,
                     String super_user_group,
                     String krb5_conf,
                     String token)
            throws BigpipeException {
        // Has no api_role parameter, so the role check is skipped and BIGPIPE_API_SYNC_SUBSCRIBE
        // is always passed to native code.
        if (_is_init)
            throw new BigpipeHasInitException("bigpipe subscriber has been " +
                                              "inited");
        if (!BigpipeInitEnv.isInit())
            throw new BigpipeNotInitException("bigpipe api jni env don't init");
        if (seqId < 1)
            throw new BigpipeException ("seq should >= 1");
        if (pipeletId < 0)
            throw new BigpipeException ("seq should >= 0");
        _jni_subscriber_point = -1;
        _pipelet_num = -1;
        _pipelet_id  = -1;
        _init(service_name, topic_name, role_name, pipeletId, offset, seqId,
              super_user, super_user_group, krb5_conf, token,
              BigpipeConst.BigpipeApiRole.BIGPIPE_API_SYNC_SUBSCRIBE);
        _pipelet_id  = pipeletId;
        _is_init = true;

    }

    // get  subscriber pipelet number
    public int getPipeletNum() throws BigpipeException {
        // Returns -1 unless setPipeletNum stored a count after the last reset.
        if (!_is_init)
            throw new BigpipeNotInitException("bigpipe subscriber don't init");
        return _pipelet_num;
    }

    private native void   _uninit();

    // uninit connect - jni  subscriber resource
    public void uninit() {
        if (!_is_init) {
            return; //no effect
        }
        // Cleared first, so later calls, including the one from finalize, return early rather than
        // releasing the native subscriber twice.
        _is_init = false;
        _uninit();
    }

    public int getPipeletId()  throws BigpipeException {
        // Returns the pipelet passed to the last successful init.
        if (!_is_init)
            throw new BigpipeNotInitException("bigpipe subscriber don't init");
        return (_pipelet_id);
    }

    private native void _connect()  throws BigpipeException;

    //invoke jni _connect
    public void connect()  throws BigpipeException {
        // Only _is_init is checked in Java; everything else is left to native _connect.
        if (!_is_init)
            throw new BigpipeNotInitException("bigpipe subscriber don't init");
        _connect();
    }


    private native void _disconnect()  throws BigpipeException;

    public void disconnect()  throws BigpipeException {
        // Leaves _is_init set, so connect can be called again without a new init.
        if (!_is_init)
            throw new BigpipeNotInitException("bigpipe subscriber don't init");
        _disconnect();
    }

    private native boolean _peek(long timeo_ms)  throws BigpipeException;

    public boolean peek(long timeo_ms) throws BigpipeException {
        if (!_is_init)
            throw new BigpipeNotInitException("bigpipe subscriber don't init");
        // The timeout is in milliseconds, unlike the microsecond timeout of the publisher's send;
        // 0 passes the check. The boolean comes straight from native _peek.
        if (timeo_ms < 0)
            throw new BigpipeException("time_ms should >= 0");
        return _peek(timeo_ms);
    }

    private native BigpipeRecvNode _receive()  throws BigpipeException;

    public BigpipeRecvNode receive()  throws BigpipeException {
        // Returns the BigpipeRecvNode built by native _receive, with no Java-side check of its
        // fields.
        if (!_is_init)
            throw new BigpipeNotInitException("bigpipe subscriber don't init");
        return _receive();
    }

    //call uninit
    @Override
    public void finalize() {
        // Runs on garbage collection; uninit makes it a no-op after an explicit release.
        uninit();
    }
}
