package com.cyvevo.ondjoss.data;

import com.cyvevo.ondjoss.cb.OnQuickAckCallback;
import com.cyvevo.ondjoss.cb.OnWriteToSocketCallback;

import java.util.concurrent.atomic.AtomicInteger;

import rpc.RpcObject;
import rpc.RpcRequest;

import sessionmanager.NetworkManager;

import transport.RequestCallback;

/**
 * Network side of the data facade: requests, guids, connection state and server time, all handed
 * to sessionmanager.NetworkManager.
 */
class NetworkSession {

    /**
     * Class guids tag the requests of one screen so they can be cancelled together. The first one
     * handed out is 1.
     */
    private static final AtomicInteger lastClassGuid = new AtomicInteger(0);

    private NetworkSession() {
    }

    private static NetworkManager network() {
        return NetworkManager.getInstance();
    }

    public static <T extends RpcObject> int performRPCRequest(RpcRequest<T> request, RequestCallback<T> callback) {
        return network().sendRequest(request, callback);
    }

    public static <T extends RpcObject> int performRPCRequest(RpcRequest<T> request, RequestCallback<T> callback, int classGuid) {
        return network().sendRequestWithPriority(request, callback, classGuid);
    }

    public static <T extends RpcObject> int performRPCRequest(RpcRequest<T> request, RequestCallback<T> callback, int classGuid, int connectionType) {
        return network().sendRequestWithOptions(request, callback, classGuid, connectionType);
    }

    public static <T extends RpcObject> int performRPCRequest(RpcRequest<T> request, RequestCallback<T> callback, OnQuickAckCallback quickAckCallback, int classGuid) {
        return network().sendRequestWithAck(request, callback, quickAckCallback, classGuid);
    }

    public static <T extends RpcObject> int performRPCRequest(RpcRequest<T> request, RequestCallback<T> callback, OnQuickAckCallback quickAckCallback, OnWriteToSocketCallback writeToSocketCallback, int classGuid, int connectionType, boolean immediate) {
        return network().sendRequestFull(request, callback, quickAckCallback, writeToSocketCallback, classGuid, connectionType, immediate);
    }

    public static void applyDatacenterAddress(int datacenterId, String address, int port) {
        network().applyDatacenterAddress(datacenterId, address, port);
    }

    public static void bindRequestToGuid(int requestToken, int guid) {
        network().bindRequestToGuid(requestToken, guid);
    }

    public static void cancelRequest(int requestToken, boolean notifyServer) {
        network().postCancelRequest(requestToken, notifyServer);
    }

    public static void cancelRequestsForGuid(int guid) {
        network().postCancelRequestsForGuid(guid);
    }

    public static int generateClassGuid() {
        return lastClassGuid.incrementAndGet();
    }

    public static int getConnectionState() {
        return network().getConnectionState();
    }

    /**
     * Server time in seconds.
     */
    public static int getCurrentTime() {
        return network().getServerTime();
    }

    public static long getCurrentTimeMillis() {
        return network().getServerTimeMillis();
    }

    /**
     * Seconds the server clock is ahead of the device clock.
     */
    public static int getTimeDifference() {
        return network().getTimeDifference();
    }

    /**
     * The device clock corrected by the last known difference to the server, in seconds. Unlike
     * getCurrentTime it does not ask the transport for the time.
     */
    public static int getCurrentFixedTime() {
        return (int) (System.currentTimeMillis() / 1000) + getTimeDifference();
    }

    /**
     * Live rooms run over the same server connection as everything else.
     */
    public static boolean isConnectedToBrivoviaServer() {
        return network().isConnected();
    }

    public static void updateDcSettings() {
        network().updateDcSettings();
    }

    public static void resumeNetworkMaybe() {
        network().resumeNetwork();
    }

    public static void setUserId(int userId) {
        network().setUserId(userId);
    }
}
