/*
 * Keeps one shared socket to a fixed host and port. The class opens it when it loads, and
 * getSocket opens it again whenever it is null or closed. A failed connect leaves it null, and
 * getSocket then returns null to the caller.
 */
package com.synotor.app.task;

import com.synotor.utils.MyLog;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * 类功能描述：发起socket请求的帮助类
 */
public class SocketUtils {

    private static SocketUtils utils = new SocketUtils();

    private Socket socket = null;

    private SocketUtils() {
        try {
            setSocket(new Socket("192.168.4.1", 898));
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static SocketUtils getSocketInstance() {
        return utils;
    }

    public Socket getSocket() {
        // A closed socket is replaced rather than returned, so callers holding the old reference
        // keep the closed one.
        if (socket == null || socket.isClosed()){
            try {
                socket = new Socket("192.168.4.1", 898);
            } catch (IOException e) {
                MyLog.debug("IOException" + e.getMessage());
                e.printStackTrace();
            }
        }
        return socket;
    }

    private void setSocket(Socket socket) {
        this.socket = socket;
    }
}
