/*
 * Stand-in for Aliyun MQ (ons), for tests and tries on this machine (Aliyun MQ can't be reached from here):
 * the served RocketMQ broker, embedded on 127.0.0.1:10911 (it also opens 10909 and 10912), and a tiny name
 * server on 127.0.0.1:9876 that routes every topic to that broker, creating the topic there when absent,
 * as the Aliyun console would have. Every other name server request gets a plain success.
 * Usage: AliyunMQStandIn <store folder>
 */
package stubs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;

import io.netty.channel.ChannelHandlerContext;
import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.MixAll;
import org.apache.rocketmq.common.TopicConfig;
import org.apache.rocketmq.common.constant.PermName;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyRemotingServer;
import org.apache.rocketmq.remoting.netty.NettyRequestProcessor;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.remoting.protocol.RemotingCommand;
import org.apache.rocketmq.remoting.protocol.RequestCode;
import org.apache.rocketmq.remoting.protocol.ResponseCode;
import org.apache.rocketmq.remoting.protocol.route.BrokerData;
import org.apache.rocketmq.remoting.protocol.route.QueueData;
import org.apache.rocketmq.remoting.protocol.route.TopicRouteData;
import org.apache.rocketmq.store.config.MessageStoreConfig;

public class AliyunMQStandIn {
    private static final String HOST = "127.0.0.1";
    private static final String BROKER_ADDRESS = HOST + ":10911";
    private static final int QUEUE_NUMS = 4;

    public static void main(String[] args) throws Exception {
        String storeFolder = args[0];
        BrokerConfig brokerConfig = new BrokerConfig();
        brokerConfig.setBrokerIP1(HOST);
        brokerConfig.setNamesrvAddr(HOST + ":9876");
        brokerConfig.setAutoCreateTopicEnable(true);
        NettyServerConfig brokerServerConfig = new NettyServerConfig();
        brokerServerConfig.setBindAddress(HOST);
        brokerServerConfig.setListenPort(10911);
        MessageStoreConfig storeConfig = new MessageStoreConfig();
        storeConfig.setStorePathRootDir(storeFolder);
        storeConfig.setStorePathCommitLog(storeFolder + "/commitlog");
        BrokerController broker =
                new BrokerController(brokerConfig, brokerServerConfig, new NettyClientConfig(), storeConfig);

        NettyServerConfig nameServerConfig = new NettyServerConfig();
        nameServerConfig.setBindAddress(HOST);
        nameServerConfig.setListenPort(9876);
        NettyRemotingServer nameServer = new NettyRemotingServer(nameServerConfig);
        nameServer.registerDefaultProcessor(new NettyRequestProcessor() {
            @Override
            public RemotingCommand processRequest(ChannelHandlerContext context, RemotingCommand request) {
                RemotingCommand response = RemotingCommand.createResponseCommand(ResponseCode.SUCCESS, null);
                if (request.getCode() == RequestCode.GET_ROUTEINFO_BY_TOPIC) {
                    // A real name server answers an unknown topic with TOPIC_NOT_EXIST; here any
                    // topic asked for is created on the broker and routed, so a client never sees
                    // that error.
                    response.setBody(route(broker, request.getExtFields().get("topic")).encode());
                }
                return response;
            }

            @Override
            public boolean rejectRequest() {
                return false;
            }
        }, Executors.newFixedThreadPool(4));
        nameServer.start();

        if (!broker.initialize()) {
            throw new IllegalStateException("The broker did not initialize");
        }
        broker.start();
    }

    private static TopicRouteData route(BrokerController broker, String topic) {
        TopicConfig topicConfig = broker.getTopicConfigManager().createTopicIfAbsent(
                new TopicConfig(topic, QUEUE_NUMS, QUEUE_NUMS, PermName.PERM_READ | PermName.PERM_WRITE));
        String brokerName = broker.getBrokerConfig().getBrokerName();
        HashMap<Long, String> addresses = new HashMap<>();
        // The route is built from the broker object and a fixed address, whereas a real name
        // server uses what brokers registered with it.
        addresses.put(MixAll.MASTER_ID, BROKER_ADDRESS);
        QueueData queueData = new QueueData();
        queueData.setBrokerName(brokerName);
        queueData.setReadQueueNums(topicConfig.getReadQueueNums());
        queueData.setWriteQueueNums(topicConfig.getWriteQueueNums());
        queueData.setPerm(topicConfig.getPerm());

        TopicRouteData route = new TopicRouteData();
        route.setBrokerDatas(new ArrayList<>(List.of(
                new BrokerData(broker.getBrokerConfig().getBrokerClusterName(), brokerName, addresses))));
        route.setQueueDatas(new ArrayList<>(List.of(queueData)));
        route.setFilterServerTable(new HashMap<>());
        return route;
    }
}
