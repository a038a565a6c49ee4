/*
 * Resends UDP commands until they are acknowledged or out of retries. addMsgPacket sends a command
 * at once and queues it, run resends the head of the queue about every half second, and
 * delMsgPacket drops a queued entry when its acknowledgement arrives. The list is guarded by lock,
 * which is also the monitor the run loop waits on while the list is empty. Interrupting the thread
 * ends run.
 */
package com.galtatix.homecloud.network;

import com.galtatix.homecloud.etc.Command;
import com.galtatix.homecloud.etc.GlobalConstant;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;

public class MsgDaemon extends Thread {
	private static final String TAG="HomeCloud.MsgDaemon";
	private Object lock = new Object();
	private Object waiter = new Object();
	
	private ArrayList<Packet> mPacketList = new ArrayList<Packet>(8);
	
	@Override
	public void run() 
	{
		try
		{
			while(true)
			{
				if (mPacketList.size() != 0)
				{
					synchronized (lock)
					{
						Packet p = mPacketList.get(0);
						if (mPacketList.contains(p))
						{
							try
							{
								byte[] bText = p.command.exportToBuf();
								DatagramPacket sendPacket = new DatagramPacket(bText, bText.length, InetAddress.getByName(p.ip), GlobalConstant.IPMSG_DEFAULT_PORT);
								UtilityNet.msgSocket.send(sendPacket);
								sleep(10);
							}
							catch(InterruptedException e)
							{
								return;
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
							// With the count of 4 set in addMsgPacket, an unacknowledged command
							// is sent five times in all: once on adding and four times here, after
							// which it leaves the list. Later packets wait until the head is
							// removed.
							p.retryCount--;
							if (p.retryCount <= 0)
								mPacketList.remove(p);
						}
					}
				}
				else
				{
					synchronized (lock)
					{
						try
						{
							// The size is checked again under the lock because a packet added
							// after the unlocked check would otherwise have its notifyAll missed.
							if (mPacketList.size() == 0)
								lock.wait();
						} 
						catch (InterruptedException e)
						{
							return;
						}
						catch (Exception e) 
						{
							e.printStackTrace();
						}
					}
				}
				
				try
				{
					sleep(500);
				}
				catch(InterruptedException e)
				{
					return;
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public void addMsgPacket(Command com, String ip)
	{
		Packet p = new Packet(com, ip, 4);
		synchronized (lock)
		{
			mPacketList.add(p);
			try
			{
				lock.notifyAll();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		try
		{
			byte[] bText = com.exportToBuf();
			DatagramPacket sendPacket = new DatagramPacket(bText, bText.length, InetAddress.getByName(ip), GlobalConstant.IPMSG_DEFAULT_PORT);
			UtilityNet.msgSocket.send(sendPacket);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void delMsgPacket(Command com)
	{
		if (!mPacketList.isEmpty())
		{
			synchronized (lock)
			{
				Iterator<Packet> it = mPacketList.iterator();
				while (it.hasNext())
				{
					Packet p = it.next();
					if (mPacketList.contains(p))
					{
						try
						{
							// Acknowledgements are matched only by packet number, and the loop
							// stops at the first match.
							if (p.command.getPacketNo() == com.getPacketNo())
							{
								mPacketList.remove(p);
								break;
							}
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
				}
			}
		}
	}
	
	class Packet
	{
		Command command;
		String ip;
		int retryCount;
		
		public Packet(Command com, String ip, int count)
		{
			command = com;
			this.ip = ip;
			retryCount = count;
		}
	}
}
