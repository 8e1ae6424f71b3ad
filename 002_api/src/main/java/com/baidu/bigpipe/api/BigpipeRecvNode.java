/*
 * Holder for one received message and its position data, with public fields filled by either
 * constructor.
 */
package com.baidu.bigpipe.api;

public class BigpipeRecvNode {
    public byte[] _msg;
    public int    _msgLen;
    public long   _pipeletMsgId;
    public long   _seqId;
    public boolean  _isLast;

    public BigpipeRecvNode() {
        super();
        // _msg stays null, and -1 marks fields that are not yet filled.
        this._msgLen = -1;
        this._pipeletMsgId = -1;
        this._seqId = -1;
        this._isLast = false;
    }

    public BigpipeRecvNode(byte[] msg, int msgLen, long pipeletMsgId,
                           long seqId, boolean is_last) {
        this._msg   = msg;
        this._msgLen    = msgLen;
        this._pipeletMsgId  = pipeletMsgId;
        this._seqId         = seqId;
        this._isLast        = is_last;
    }
}
