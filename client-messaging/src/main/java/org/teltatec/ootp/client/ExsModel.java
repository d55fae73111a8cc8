package org.teltatec.ootp.client;

/**
 * 数据模型。可声明该数据模型对应的消息类型（prccod）。
 * <p>
 * 当使用 {@link org.teltatec.ootp.client.messaging.ExsMessageConverter} 转化MQ消息为 Java POJO
 * 或将POJO转化为MQ消息时，会自动为消息对象增加 type 消息头来标志消息类型。
 */
public interface ExsModel {
    /**
     * 获取消息类型
     * @return 消息类型
     */
    String getPrccod();
}
