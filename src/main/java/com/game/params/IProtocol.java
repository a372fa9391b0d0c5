/*
 * Contract for messages that write and read their own fields through BufferBuilder.
 */
package com.game.params;

/**
 * 数据传输的基类
 * 所有的逻辑数据内容传输的Bean继承此类
 */
public interface IProtocol {
    public void decode(BufferBuilder reader);

    public void encode(BufferBuilder builder);
}
