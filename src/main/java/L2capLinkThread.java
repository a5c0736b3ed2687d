/*
 * Runs a Bluetooth L2CAP link to one peer on its own thread and sends game events as fixed 48-byte
 * packets: a type byte, its fields, then a 0xFF end byte. The run loop polls for incoming packets,
 * dispatches on the type byte to update RaceCanvas and Level statics, and sends the state packet
 * queued by requestSync. Remote car state is parsed into parallel arrays under this object's lock
 * and later copied onto RaceCanvas.remoteCar by applyPending on the caller's thread. Sending or
 * receiving type 11, or any I/O failure, sets closed; the loop then ends, closes the connection
 * and clears RaceCanvas.multiplayer.
 */
import java.io.IOException;

import javax.bluetooth.L2CAPConnection;

final class L2capLinkThread extends Thread
	{
		L2CAPConnection connection;
		public boolean closed;
		public int[] xs, ys;
		public byte[] frames, states;
		public short[] healths;
		public boolean[] nearFlags;
		public short[] speeds;
		public byte count;
		/**
		 * Set by run after a complete state packet is parsed and cleared by applyPending; both
		 * happen under this lock.
		 */
		boolean haveState=false;
		/**
		 * Filled by requestSync and sent by run only while sendPending is true, so one buffer is
		 * reused for every state update.
		 */
		byte[] outBuf=new byte[48];
		boolean sendPending=false;
		public RaceCanvas listener;
		/**
		 * Counts passes of the run loop across all link threads.
		 */
		public static long tickCount = 0L;
		L2capLinkThread(L2CAPConnection connection, RaceCanvas listener)
			{
				this.connection=connection;
				this.listener=listener;
				closed=false;
				// One slot fewer than Level.carCount is kept, so each remote car has an entry and
				// the local player's does not.
				count=(byte)(Level.carCount-1);
				xs=new int[count];
				ys=new int[count];
				frames=new byte[count];
				states=new byte[count];
				healths=new short[count];
				nearFlags=new boolean[count];
				speeds=new short[count];
				RaceCanvas.splashProgress=100;
		  }
		public final void applyStateTo(Car target, int idx) 
			{
			target.frame = frames[idx];
			// Angle comes from the frame, not from the packet; frame 5 gives 75.
			target.angle = target.heading = TileSprite.frameToAngle(target.frame);
			target.tileX = xs[idx];
			target.tileY = ys[idx];
			// A change in health is taken as a hit. Only a drop (d > 0) applies damage, while a
			// rise just takes the new value and still flashes.
			if(target.health != healths[idx]) 
				{
						// For example, local health 100 and received 80 give d = 20, which is
						// passed to applyDamage.
						short d=(short)(target.health-healths[idx]);
						target.health=healths[idx];
						target.hitFlash=16;
						if(d>0) Car.applyDamage(target, d);
				}
			target.nearOther = nearFlags[idx];
			target.speed = speeds[idx];
			target.state = states[idx];
			// Pixel coordinates are tile coordinates shifted left by 15; tileX 3 gives 98304,
			// matching the TileSprite constructor.
			target.pixelX = target.tileX << 15;
			target.pixelY = target.tileY<<15;
			Car.setupPoints(target);
			Car.recordPath(target, (short)(target.pointX[4]), (short)(target.pointY[4]), (short)(target.pointX[3]), (short)(target.pointY[3]));
			Car.checkPickups(target);
		}
		public final synchronized boolean applyPending() 
			{
			// Nothing is applied, and haveState stays set, until a player car exists.
			if (RaceCanvas.playerCar == null) return false;
			if (!haveState) return false;
			int idx=0;
			// Only entry 0 is applied, and always to remoteCar, even when count is greater than 1.
			applyStateTo(RaceCanvas.remoteCar, idx);
			haveState=false;
			return true;
		}
		/**
		 * Writes 15 bytes: frame, tileX (4), tileY (4), health (2), nearOther (1), speed (2),
		 * state (1). parseState reads the same order.
		 */
		public final int serializeState(Car c, byte[] buf, int pos) 
			{
			// values are written big-endian
			buf[pos++]=c.frame;
			buf[pos++]=(byte)((c.tileX&0xFF000000)>>>24);
			buf[pos++]=(byte)((c.tileX&0x00FF0000)>>>16);
			buf[pos++]=(byte)((c.tileX&0x0000FF00)>>>8);
			buf[pos++]=(byte)(c.tileX&0x000000FF);
			buf[pos++]=(byte)((c.tileY&0xFF000000)>>>24);
			buf[pos++]=(byte)((c.tileY&0x00FF0000)>>>16);
			buf[pos++]=(byte)((c.tileY&0x0000FF00)>>>8);
			buf[pos++]=(byte)(c.tileY&0x000000FF);
			buf[pos++]=(byte)((c.health&0x0000FF00)>>>8);
			buf[pos++]=(byte)(c.health&0x000000FF);
			buf[pos++]=(byte)(c.nearOther ? 1 : 0);
			buf[pos++]=(byte)((c.speed&0x0000FF00)>>>8);
			buf[pos++]=(byte)(c.speed&0x000000FF);
			buf[pos++]=c.state;
			return pos;
		}
		public final synchronized void requestSync() 
			{
			if (closed) return;
			try 
				{
					outBuf[0]=21;
					// The type byte is at 0, state fills indexes 1 to 15, and 0xFF goes at index
					// 16.
					int p=serializeState(RaceCanvas.playerCar, outBuf, 1);
					outBuf[p]=(byte)0xFF;
					// The actual send happens in run, so this method never waits on the radio.
					sendPending=true;
				} 
				
			catch(Exception e) 
			{}
		}
		public final synchronized void sendCountdown(byte count)
        	{
				if (closed) return;
				// A fresh 48-byte buffer per message means unused bytes are zero and every packet
				// has the same length.
				byte[] buf=new byte[48];
				buf[0]=12;
				buf[1]=count;
				buf[2]=(byte)0xFF;
				try {
						connection.send(buf);
				}
				catch (IOException e)
				{}
		}
		public final synchronized void sendMessage(byte type, byte code, byte flag)
        	{
				if (closed) return;
				byte[] buf=new byte[48];
				buf[0]=type;
				buf[1]=code;
				buf[2]=flag;
				buf[3]=(byte)0xFF;
				try {
						connection.send(buf);
				}
				catch (IOException e)
				{}
				if (type == 13) System.out.println("                                                  posiljam in menu mode");
				if (type == 14) System.out.println("                                                  posiljam in game mode");
				// Marking closed after sending type 11 ends the run loop, which then closes the
				// connection; later send calls return at once.
				if (type==11) closed=true;
				
		}
		public final synchronized void sendRestart(byte track)
        	{
				if (closed) return;
				byte[] buf=new byte[48];
				buf[0]=15;
				buf[1]=track;
				buf[2]=(byte)0xFF;
				try {
						connection.send(buf);
				}
				catch (IOException e)
				{}
		}
		public final synchronized void sendRole(byte role)
        	{
				if (closed) return;
				byte[] buf=new byte[48];
				buf[0]=27;
				buf[1]=role;
				buf[2]=(byte)0xFF;
				try {
						connection.send(buf);
				}
				catch (IOException e)
				{}
		}
		public final synchronized void sendHandshake()
        	{
				if (closed) return;
				byte[] buf=new byte[48];
				buf[0]=25;
				buf[1]=32;
				buf[2]=4;
				buf[3]=(byte)0xFF;
				try {
						connection.send(buf);
				}
				catch (IOException e)
				{}
		}
		public final synchronized void sendFinish(byte place, byte action)
        	{
				if (closed) return;
				byte[] buf=new byte[48];
				buf[0]=22;
				buf[1]=place;
				buf[2]=action;
				buf[3]=(byte)0xFF;
				try {
						connection.send(buf);
				}
				catch (IOException e)
				{}
			} 
			public final synchronized void sendRemoveSprite(byte index) 
        	{
				if (closed) return;
				byte[] buf=new byte[48];
				buf[0]=26;
				buf[1]=index;
				buf[2]=(byte)0xFF;
				try {
						connection.send(buf);
				}
				catch (IOException e)
				{}
			}	
		/**
		 * Layout: type 23, sprite type, path slot, sprite index, then x and y as 4-byte
		 * big-endian ints, then 0xFF at index 12.
		 */
		public final synchronized void sendSprite(byte type, byte slot, byte index, int x, int y) 
			{
				if (closed) return;
				byte[] buf=new byte[48];
				int  p=0;
				buf[p++]=23;
				buf[p++]=type;
				buf[p++]=slot;
				buf[p++]=index;
				buf[p++]=(byte)((x&0xFF000000)>>>24);
				buf[p++]=(byte)((x&0x00FF0000)>>>16);
				buf[p++]=(byte)((x&0x0000FF00)>>>8);
				buf[p++]=(byte)(x&0x000000FF);
				buf[p++]=(byte)((y&0xFF000000)>>>24);
				buf[p++]=(byte)((y&0x00FF0000)>>>16);
				buf[p++]=(byte)((y&0x0000FF00)>>>8);
				buf[p++]=(byte)(y&0x000000FF);
				buf[p]=(byte)0xFF;
				try {
						connection.send(buf);
				}
				catch (IOException e)
				{}
			}
			private final int parseState(byte[] buf, int idx, int pos) 
				{
				frames[idx]=buf[pos++];
				// Each byte is shifted and then masked, which removes the sign extension of Java's
				// signed bytes; without the masks a byte such as -1 would set all higher bits.
				xs[idx]=(buf[pos++]<<24&0xff000000)|(buf[pos++]<<16&0x00ff0000)|(buf[pos++]<<8&0x0000ff00)|(buf[pos++]&0x000000ff);
				ys[idx]=(buf[pos++]<<24&0xff000000)|(buf[pos++]<<16&0x00ff0000)|(buf[pos++]<<8&0x0000ff00)|(buf[pos++]&0x000000ff);
				healths[idx]=(short)(buf[pos++]<<8&0x0000ff00|(buf[pos++]&0x000000ff));
				nearFlags[idx]=buf[pos++]==1;
				speeds[idx]=(short)(buf[pos++]<<8&0x0000ff00|(buf[pos++]&0x000000ff));
				// received speed is scaled by 2/3
				speeds[idx]=(short)(((speeds[idx]<<1)/3));
				states[idx]=buf[pos++];
				return pos;
			}
			
			public final void run()
			{
				// A 200-byte buffer holds the type byte plus up to 13 state records of 15 bytes.
				byte[] recvBuf=new byte[200];
				int pos=0;
				while(!closed)
					{			
						tickCount++;
						try
							{	
								// Polling ready() keeps receive from blocking, so a queued outBuf
								// can still be sent on each pass.
								if(connection.ready()) 
									{
											int start=0;
											try
												{
													connection.receive(recvBuf);
												}
												catch (IOException e)
												{
													// continue returns to the while test, which now
													// fails and leads to the close sequence.
													closed=true;
													continue;
												}
												pos=0;
											try
												{
													switch(recvBuf[pos++]) 
														{
															case 21:
																// Parsing under the lock keeps applyPending from
																// reading a half-written set of arrays.
																synchronized(this) {
																haveState=false;
																// Records sit back to back from offset 1, one per
																// remote slot, each parsed by parseState.
																for (int i=0; i<count; i++) 
																	{
																		pos=parseState(recvBuf, i, pos);
																	}
																haveState=true;
																}
															break;	
															
															case 12:
																RaceCanvas.countdown=recvBuf[pos++];
																break;
															case 11:	
																closed=true;
															break;
															
															case 22:
																listener.concludeRace(recvBuf[pos++]);
															
															break;															
															case 13:
																RaceCanvas.verbose = false;
																System.out.println("                                                          dobil in menu mode paket");
																byte action = recvBuf[pos++];
																byte flag = recvBuf[pos];
																// In game mode 1, flag 1 with any action but 11 sets
																// resumeFlag and runs handleAction twice, the second
																// time with currentAction 27; in game mode 3, flag 0
																// with action 11 runs action 11 and leaves
																// multiplayer.
																if(RaceCanvas.gameMode == 1 && flag == 1 && action != 11)
																	{
																		RaceCanvas.resumeFlag = 1;
																		listener.handleAction(0);
																		RaceCanvas.currentAction = 27;
																		listener.handleAction(0);																	
																		break;
																	}
																if(RaceCanvas.gameMode == 3 && flag == 0	&& action == 11)
																	{
																		RaceCanvas.resumeFlag = 1;
																		RaceCanvas.currentAction = 11;
																		listener.handleAction(0);
																		RaceCanvas.multiplayer = false;
																	}
															break;
															
															case 14:
																RaceCanvas.verbose = true;
																System.out.println("                                                          dobil in game mode paket");
																byte row = recvBuf[pos++];
																byte resumed = recvBuf[pos];
																// Row 0 only acts in game mode 3 with resumed set;
																// rows 1 and 5 always set activeRow and run action
																// 7, and row 5 also leaves multiplayer.
																if(row == 0)
																	{
																		if(RaceCanvas.gameMode == 3 && resumed == 1)
																			{
																				RaceCanvas.resumeFlag = 1;
																				RaceCanvas.currentAction = 7;
																				listener.handleAction(0);
																			}
																		break;
																	}
																	if(row == 1)
																		{
																			if(RaceCanvas.gameMode == 3 && resumed == 1) RaceCanvas.resumeFlag = 1;
																			RaceCanvas.activeRow = 1;
																			RaceCanvas.currentAction = 7;
																			RaceCanvas.pendingAction = 0;
																			listener.handleAction(0);
																			break;
																		}
																		if(row == 5)
																			{
																				if(RaceCanvas.gameMode == 3 && resumed == 1) RaceCanvas.resumeFlag = 1;
																					RaceCanvas.activeRow = 5;
																					RaceCanvas.currentAction = 7;
																					listener.handleAction(0);
																					RaceCanvas.multiplayer = false;
																			}
																		
            												break;

            												case 15:
																listener.restartOnTrack(recvBuf[pos]);
															break;
															case 27:
																byte role = recvBuf[pos];
												  				// Role 5 switches the shared session to server mode;
												  				// any role clears pendingAction.
												  				if (role == 5)
																	{
																		RaceCanvas.netSession.serverMode = true;
																		RaceCanvas.pendingAction = 0;
											    					} 
																else 
																	{
																    		RaceCanvas.pendingAction = 0;
																	}
															break;
															case 25:
															break;	
												case 23:
						     								byte type=recvBuf[pos++];
						     								byte slot=recvBuf[pos++];
						     								byte index=recvBuf[pos++];
						     								int x=(recvBuf[pos++]<<24&0xff000000)|(recvBuf[pos++]<<16&0x00ff0000)|(recvBuf[pos++]<<8&0x0000ff00)|(recvBuf[pos++]&0x000000ff);
															int y=(recvBuf[pos++]<<24&0xff000000)|(recvBuf[pos++]<<16&0x00ff0000)|(recvBuf[pos++]<<8&0x0000ff00)|(recvBuf[pos++]&0x000000ff);
															System.out.println("\t\t\t\t\t\tsdfsdfsdf\t\t\t\t\t\t\t\t\t\tprejel");
															TileSprite placed;
															(placed=(TileSprite)Level.sprites.elementAt(index)).type=type;
															placed.tileX=x;
															placed.tileY=y;
															Level.slots[slot]=placed;
												break;
															case 26:
																Level.removeSprite(recvBuf[pos++]);
															break;
														}
														Thread.sleep(5);
														Thread.yield();
													}
													catch(Exception e)
													{}													
												}
								// Sending under the lock stops requestSync from rewriting outBuf
								// while it is being sent.
								synchronized(this) {
								if(sendPending) 
									{
										connection.send(outBuf);
										sendPending=false;
									}	
								}
									Thread.sleep(1);
									Thread.yield();
							}
						catch(Exception e)
							{
								// A failed send or an interrupted sleep ends the link.
								closed=true;
							}
				}
					try
						{
							// The thread waits 200 ms after the loop ends before closing the
							// connection.
							Thread.sleep(200);
							connection.close();
						}
						catch(Exception e)
						{}
					RaceCanvas.multiplayer=false;		
			}// End of run
	}
