/*
 * Serialises values to and from a little-endian Netty buffer taken from the pooled allocator, for
 * protocol messages. Nothing in the stream tags a value's type, so a reader must call the get
 * methods in exactly the order and with the types the writer used for its put methods. Lists,
 * strings and protocol objects each start with a one-byte null flag. A list then holds an int
 * count and its elements, a string holds an int byte count and its UTF-8 bytes, and a protocol
 * object holds whatever its own encode writes. IProtocol implementations call back into the same
 * builder, so nested objects share one buffer and one pair of cursors.
 */
package com.game.params;

import com.server.util.ServerLogger;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.PooledByteBufAllocator;

import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * 从ArrayBuffer中读取出如下数据
 * 基础数据：
 * byte    	8bit
 * boolean    8bit
 * short        	16bit
 * int       	32bit
 * long       	64bit
 * float       	32bit
 * double   	64bit
 * 引用数据：
 * utf-8 String
 * List<xxx> 带输入的size
 * IProtocol
 * List<IProtocol>
 *
 * !!!!!!!!!!!!!此类仅提供了用于逻辑数据交换的功能，不适用于于性能和存储中使用!!!!!!!!!!!
 */
public class BufferBuilder {
    /**
     * Puts append at the writer index and gets consume from the reader index, so one instance can
     * read back what it just wrote.
     */
    private ByteBuf bb;
    final static Charset utf8charset = Charset.forName("UTF-8");

    /**
     * Copies len bytes, starting at position, into a new pooled buffer ready to be read; the
     * source array is not kept.
     */
    public BufferBuilder(byte[] bytes, int position, int len) {
        bb = PooledByteBufAllocator.DEFAULT.buffer().order(ByteOrder.LITTLE_ENDIAN);
        bb.writeBytes(bytes, position, len);
    }

    /**
     * Starts an empty buffer with 1024 bytes of initial capacity, which grows as puts need more
     * room.
     */
    public BufferBuilder() {
        bb = PooledByteBufAllocator.DEFAULT.buffer(1024).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Hands out the underlying buffer itself, so raw reads or writes on it move the same cursors
     * that the get and put methods use.
     */
    public ByteBuf getBuf(){
        return bb;
    }

    public int readableBytes(){return bb.readableBytes();}

    public boolean getBoolean() {
        // Only the byte 1 reads as true; 0 and every other value read as false.
        return getByte() == 1;
    }

    public byte getByte() {
        return bb.readByte();
    }

    public List<Byte> getByteList() {
        if (getNullFlag()) {
            return null;
        }
        // The count comes straight from the stream; at one byte per element, a list of n bytes
        // takes 1 + 4 + n bytes in all.
        final int len = getInt();
        List<Byte> vos = new ArrayList<Byte>();
        for (int i = 0; i < len; i++) {
            final byte vo = getByte();
            vos.add(vo);
        }
        return vos;
    }

    public short getShort() {
        return bb.readShort();
    }

    public List<Short> getShortList() {
        if (getNullFlag()) {
            return null;
        }
        final int len = getInt();
        List<Short> vos = new ArrayList<Short>();
        for (int i = 0; i < len; i++) {
            final short vo = getShort();
            vos.add(vo);
        }
        return vos;
    }

    public int getInt() {
        return bb.readInt();
    }

    public List<Integer> getIntList() {
        if (getNullFlag()) {
            return null;
        }
        final int len = getInt();
        List<Integer> vos = new ArrayList<Integer>();
        for (int i = 0; i < len; i++) {
            final int vo = getInt();
            vos.add(vo);
        }
        return vos;
    }

    public long getLong() {
        return bb.readLong();
    }

    public List<Long> getLongList() {
        if (getNullFlag()) {
            return null;
        }
        final int len = getInt();
        List<Long> vos = new ArrayList<Long>();
        for (int i = 0; i < len; i++) {
            final long vo = getLong();
            vos.add(vo);
        }
        return vos;
    }

    public float getFloat() {
        return bb.readFloat();
    }

    public List<Float> getFloatList() {
        if (getNullFlag()) {
            return null;
        }
        final int len = getInt();
        List<Float> vos = new ArrayList<Float>();
        for (int i = 0; i < len; i++) {
            final float vo = getFloat();
            vos.add(vo);
        }
        return vos;
    }

    public double getDouble() {
        return bb.readDouble();
    }

    public List<Double> getDoubleList() {
        if (getNullFlag()) {
            return null;
        }
        final int len = getInt();
        List<Double> vos = new ArrayList<Double>();
        for (int i = 0; i < len; i++) {
            final double vo = getDouble();
            vos.add(vo);
        }
        return vos;
    }

    public String getString() {
        if (getNullFlag()) {
            return null;
        }

        // The length counts UTF-8 bytes, not characters, matching what putString wrote.
        int len = getInt();
        // Zero means an empty string, which is distinct from the null flag, so both null and ""
        // come back as they were written.
        if (len == 0) {
            return Constants.empty;
        }
        // Rejects a negative length, or one beyond the bytes left, before the array is allocated,
        // so a bad length can't request a huge array.
        if (len < 0 || len > bb.readableBytes()) {
            throw new IndexOutOfBoundsException("string length " + len + " exceeds readable bytes " + bb.readableBytes());
        }

        byte[] bytes = new byte[len];

        for (int i = 0; i < len; i++) {
            bytes[i] = this.getByte();
        }


        return new String(bytes, utf8charset);
    }

    public List<String> getStringList() {
        if (getNullFlag()) {
            return null;
        }
        final int len = getInt();
        List<String> vos = new ArrayList<String>();
        for (int i = 0; i < len; i++) {
            final String vo = getString();
            vos.add(vo);
        }
        return vos;
    }

    /**
     * The class needs a public no-argument constructor. The new object's decode reads its fields
     * from this same builder and must consume exactly the bytes its encode wrote, because nothing
     * records the object's size.
     */
    public <T extends IProtocol> T getProtocolVo(Class<T> tClass) {
        if (getNullFlag()) {
            return null;
        }
        try {
            T t = tClass.newInstance();
            t.decode(this);
            return t;
        } catch (Exception e) {
            // The reader is left part way through: the message can't be read on.
            throw new RuntimeException(e);
        }
    }

    public <T extends IProtocol> List<T> getProtocolVoList(Class<T> tClass) {
        if (getNullFlag()) {
            return null;
        }
        final int len = getInt();
        List<T> vos = new ArrayList<T>();
        for (int i = 0; i < len; i++) {
            final T vo = getProtocolVo(tClass);
            vos.add(vo);
        }
        return vos;
    }

    /**
     * Reads the one byte written by putNullFlag: 1 means the value was null and nothing follows
     * it, 0 means the value's data follows.
     */
    public boolean getNullFlag(){
        return getBoolean();
    }
    public void putBoolean(boolean b) {
        bb.writeByte(b ? 1 : 0);
    }

    public void putByte(byte b) {
        bb.writeByte(b);
    }

    public void putByteList(List<Byte> bytes) {
        if (putNullFlag(bytes))
            return;
        final int len = bytes.size();
        putInt(len);
        for (int i = 0; i < len; i++) {
            putByte(bytes.get(i));
        }
    }

    public void putShort(short n) {
        bb.writeShort(n);
    }

    public void putShortList(List<Short> shorts) {
        if (putNullFlag(shorts))
            return;
        final int len = shorts.size();
        putInt(len);
        for (int i = 0; i < len; i++) {
            putShort(shorts.get(i));
        }
    }

    public void putInt(int n) {
        bb.writeInt(n);
    }

    public void putIntList(List<Integer> ints) {
        if (putNullFlag(ints))
            return;
        final int len = ints.size();
        putInt(len);
        for (int i = 0; i < len; i++) {
            // Example: [5, 7] writes flag 0, count 2, then 5 and 7 as four-byte little-endian
            // ints, 13 bytes in all; null writes only the single byte 1.
            putInt(ints.get(i));
        }
    }

    public void putLong(long n) {
        bb.writeLong(n);
    }

    public void putLongList(List<Long> longs) {
        if (putNullFlag(longs))
            return;
        final int len = longs.size();
        putInt(len);
        for (int i = 0; i < len; i++) {
            putLong(longs.get(i));
        }
    }

    public void putFloat(float n) {
        bb.writeFloat(n);
    }

    public void putFloatList(List<Float> floats) {
        if (putNullFlag(floats))
            return;
        final int len = floats.size();
        putInt(len);
        for (int i = 0; i < len; i++) {
            putFloat(floats.get(i));
        }
    }
    
    public void putDouble(double n) {
    	bb.writeDouble(n);
    }

    public void putDoubleList(List<Double> doubles) {
        if (putNullFlag(doubles))
            return;
        final int len = doubles.size();
        putInt(len);
        for (int i = 0; i < len; i++) {
            putDouble(doubles.get(i));
        }
    }

    public void putString(String t) {
        if (putNullFlag(t))
            return;
        // The early check uses the character count, but a non-empty string writes its UTF-8 byte
        // count, so "é" (one char) writes length 2 followed by its two bytes.
        int len = t.length();
        if (len == 0) {
            putInt(0);
            return;
        }
        try {
            byte[] bytes = t.getBytes(utf8charset);
            len = bytes.length;
            putInt(len);
            for (int i = 0; i < len; i++) {
                putByte(bytes[i]);
            }
        } catch (Exception e) {
            ServerLogger.err(e, "put String...");
        }
    }

    public void putStringList(List<String> strs) {
        if (putNullFlag(strs))
            return;
        final int len = strs.size();
        putInt(len);
        for (int i = 0; i < len; i++) {
            putString(strs.get(i));
        }
    }

    public <T extends IProtocol> void putProtocolVo(T t) {
        if (putNullFlag(t))
            return;

        // After the flag, the object writes its own fields into this builder with no length
        // prefix.
        t.encode(this);
    }

    public <T extends IProtocol> void putProtocolVoList(List<T> ts) {
        if (putNullFlag(ts))
            return;
        final int len = ts.size();
        putInt(len);
        for (int i = 0; i < len; i++) {
            T t = ts.get(i);
            putProtocolVo(t);
        }
    }

    /**
     * Writes 1 for null and 0 otherwise, and returns true when the caller has nothing more to
     * write.
     */
    private boolean putNullFlag(Object obj){
        if(obj == null){
            putBoolean(true);
        }else{
            putBoolean(false);
        }
        return obj == null;
    }
}
