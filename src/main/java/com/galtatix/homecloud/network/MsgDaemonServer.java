/*
 * Receives datagrams on the shared message socket, drops those from black-listed or local
 * addresses, and parses the rest into commands. Mode 128 is taken as an acknowledgement and
 * cancels retransmission in MsgDaemon. Any other command is acknowledged with its packet number
 * and queued once for MsgDaemonProcessor. A socket error ends the loop.
 */
package com.galtatix.homecloud.network;

import com.galtatix.homecloud.etc.Command;
import com.galtatix.homecloud.etc.GlobalConstant;
import com.galtatix.homecloud.etc.GlobalVar;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Vector;

// 接收 用户请求 
public class MsgDaemonServer extends Thread {
	private static final String TAG = "HomeCloud.MsgDaemonServer";
	private static int ackedCount;
	private Vector<Long> packetVector = new Vector<Long>(10);
	@Override
	public void run()
	{
		try
		{
			try
			{
				// receive cuts datagrams longer than 1500 bytes to the buffer length.
				byte[] buf = new byte[1500];
				DatagramPacket recv = new DatagramPacket(buf, buf.length);
				while (true)
				{
					UtilityNet.msgSocket.receive(recv);
					if (GlobalVar.BLACK_LIST.contains(recv.getAddress().getHostAddress()) ||
							GlobalVar.ALL_IP_ADDRESS.contains(recv.getAddress().getHostAddress()))
						continue;
					byte[] buf2 = new byte[recv.getLength()];
					System.arraycopy(recv.getData(), 0, buf2, 0, recv.getLength());
					Command tmpCom = Command.createCommand(buf2, recv.getAddress().getHostAddress());
					
					if (tmpCom != null)
					{
						if (GlobalConstant.GET_MODE(tmpCom.getFlag()) == 128)
							UtilityNet.msgDaemon.delMsgPacket(tmpCom);
						else
						{
							ackedCount ++;
							Command okCom = new Command(128);
							okCom.setPacketNo(tmpCom.getPacketNo());
							okCom.setIp(tmpCom.getIp());
							
							try
							{
								byte[] bText = okCom.exportToBuf();
								DatagramPacket sendPacket = new DatagramPacket(bText, bText.length, InetAddress.getByName(okCom.getIp()),
										GlobalConstant.IPMSG_DEFAULT_PORT);
								UtilityNet.msgSocket.send(sendPacket);
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
							// Retransmissions such as MsgDaemon's reuse the packet number, so each
							// copy is acknowledged but only the first is queued. The window keeps
							// recent numbers and is trimmed to 9 whenever it reaches 10.
							Long lPacket = new Long(tmpCom.getPacketNo());
							if (!packetVector.contains(lPacket))
							{
								// This blocks while the command queue is full, which also holds
								// back acknowledgements for later datagrams.
								GlobalVar.COMMAND_QUEUE_EMPTY.acquire();
								GlobalVar.pushCommand(tmpCom);
								GlobalVar.COMMAND_QUEUE_FULL.release();
								packetVector.add(lPacket);
							}
							if (packetVector.size() >= 10)
								packetVector.remove(0);
						}
					}
				}
			}
			catch (SocketException e)
			{
			}
			catch (IOException e)
			{
			}
		} catch (InterruptedException ex)
		{
			ex.printStackTrace();
		}
	}
}
