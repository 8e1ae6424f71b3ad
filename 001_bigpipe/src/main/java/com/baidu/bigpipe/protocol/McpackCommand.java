/*
 * Base for queue commands sent as an nshead header followed by a Mcpack body. A subclass's fields
 * go through Gson to JSON and then to Mcpack, and back the other way. protocolToBuffer builds the
 * whole frame and puts an Adler-32 checksum of the body in the header's reserved field.
 */
package com.baidu.bigpipe.protocol;

import com.baidu.bigpipe.transport.NSHead;
import com.baidu.gson.Gson;
import com.baidu.mcpack.Mcpack;
import com.baidu.mcpack.McpackException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.zip.Adler32;

/**
 * 
 * Content of Nshead.
 * <p>
 * The body content of Nshead is McPack format data.
 * </p>
 */
public class McpackCommand {

    // branch head need this number to form correct pack

    public final static int NSHEAD_MAGICNUM = 0xFB709394;

    /**
     * Charset name used for Mcpack strings in both directions; changing it affects every later
     * call.
     */
    public static String encoding = Charset.defaultCharset().name();

    public static final int            REQ_QUEUE_DATA      = 1;
    public static final int            ACK_QUEUE_TRUE_DATA = 2;
    public static final int            ACK_QUEUE_FAKE_DATA = 3;

    /**
     * 将ByteBuffer转换为实体对象.
     * 
     * <pre>
     * Bytebuffer中切分出nshead头之外的部分，并将之从McPack格式转换为Json格式，进而转换为实体对象
     * 
     * 对象映射关系根据映射类型规则而定，参见Gson API
     * </pre>
     * 
     * */
    public static <T> T bufferToProtocol(final ByteBuffer buffer, Class<T> classOfT)
                                                                                         throws McpackException {
        Gson gson = new Gson();
        Mcpack pack = new Mcpack();

        // The whole backing array is decoded, whatever the buffer's position or limit.
        return gson.fromJson(pack.toJsonElement(encoding, buffer.array()), classOfT);

    }

    public static ByteBuffer protocolToBuffer(McpackCommand cmd) throws McpackException {
        Gson gson = new Gson();
        Mcpack pack = new Mcpack();

        // Gson reads the runtime class, so the subclass's fields become Mcpack keys under their
        // own names.
        byte[] bytes = pack.toMcpack(encoding, gson.toJsonTree(cmd));
        int bodylen = bytes.length;

        ByteBuffer buffer = ByteBuffer.allocate(NSHead.HEAD_LEN + bodylen);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        buffer.position(NSHead.HEAD_LEN);
        buffer.put(bytes);

        //计算校验和
        Adler32 checksum = new Adler32();
        checksum.update(buffer.array(), NSHead.HEAD_LEN, bodylen);

        //取得并设置校验和

        NSHead head = NSHead.factory("QueueClient");
        head.setMagicNum(NSHEAD_MAGICNUM);
        head.setBodyLen(bodylen);
        head.setReserved((int) (checksum.getValue() & 0xFFFFFFFF));

        buffer.position(0);
        buffer.put(head.toBytes());
        // Rewound so the caller reads from the header. The buffer holds exactly HEAD_LEN plus the
        // body bytes.
        buffer.position(0);

        return buffer;
    }
}
