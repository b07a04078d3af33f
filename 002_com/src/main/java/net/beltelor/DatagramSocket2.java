/*
 * Gives one connection its channel through the shared Route. Outgoing packets go to
 * route.sendPacket with di as the destination key, reads come from route.getPacket, and waiting
 * for handshake messages 2 and 3 is handed to the Route. ConnectionUDP holds this object's lock
 * during the handshake. Send failures for messages 1 and 3 are printed and swallowed, while
 * message 2 passes its IOException to the caller.
 */
package net.beltelor;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.LinkedList;
import java.util.Queue;

import net.beltelor.message.ConnectMessage1;
import net.beltelor.message.ConnectMessage2;
import net.beltelor.message.ConnectMessage3;

public class DatagramSocket2
    {

        Route route;

        private Queue<DatagramPacket> dpBuffer;

        DS2Ident di;
        public ConnectionUDP conn;
        boolean exceptionThrow = false;

        boolean waitConnectMessage = true;

        public DatagramSocket2(Route ro, DS2Ident di, ConnectionUDP conn)
        {
            this.route = ro;
            this.di = di;
            this.conn = conn;
            this.dpBuffer = new LinkedList<DatagramPacket>();
        }

        Queue<DatagramPacket> getBuffer()
        {
            return dpBuffer;
        }

        void send(DatagramPacket dp) throws IOException
        {
            route.sendPacket(dp, di);
        }

        /**
         * Synchronized, so only one thread at a time pulls this connection's next packet from the
         * Route.
         */
        synchronized DatagramPacket receive() throws IOException, ConnectException
        {
            return route.getPacket(di);
        }

        void sendConnectMessage1()
        { //创建Connection时，发送该包
            ConnectMessage1 cm1 = new ConnectMessage1();
            cm1.setDstAddress(di.dstIp);
            cm1.setDstPort(di.dstPort);
            try
            {
                this.send(cm1.getDatagramPacket());
            }
            catch (IOException e)
            {
                // Because the error is only printed, connect1 still goes on to wait for message 2.
                e.printStackTrace();
            }
        }

        void sendConnectMessage3()
        {
            ConnectMessage3 cm3 = new ConnectMessage3();
            cm3.setDstAddress(di.dstIp);
            cm3.setDstPort(di.dstPort);
            try
            {
                this.send(cm3.getDatagramPacket());
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

        }

        void sendConnectMessage2() throws IOException
        { // 回复ConnMsg2
            ConnectMessage2 cm2 = new ConnectMessage2();
            cm2.setDstAddress(di.dstIp);
            cm2.setDstPort(di.dstPort);
            this.send(cm2.getDatagramPacket());
        }

        void receiveConnectMessage2(InetAddress dstIp, int dstPort) throws
                ConnectException
        {
            route.receiveConnectMessage2(dstIp, dstPort);
        }

        void receiveConnectMessage3(DS2Ident di) throws Exception
        {
            route.receiveConnectMessage3(di);
        }

    }
