/**
 * Holds one map object on tile coordinates, with type, frame, health, a pixel position at 15 bits
 * of sub-precision and a small ground state. Sizes come from the shared static frameTable, indexed
 * by type and frame, so it must be loaded before any sprite is built or tested. Static helpers
 * convert between 15-degree frames and angles, hit-test a point against a sprite's current frame
 * box, and update groundType, state and danger from the tile under the sprite. In updateTileState,
 * state 0 turns to 1 on moving from a stone tile onto a hazard tile, and state 1 raises danger on
 * spike or switch tiles depending on the sprite's side of the tile.
 */
public class TileSprite
	{
		public int[] trail;
		public byte kind, type, width, height;
		public short health, maxHealth;
		public int tileX, tileY;
		public int pixelX, pixelY;
		public int startTileX, startTileY;
		public boolean alive;
		public byte frame;
		public byte animFrame;
		public byte groundType;
		public byte state;
		boolean moving=false;
		public byte hits;
		public byte mode;
		public byte layer;
		public short animStep;
		public static short[][][] frameTable=null;
		public static byte[][] frameIndex=null;
		public boolean danger;
		public boolean visible;
		public TileSprite(byte kind, byte type, byte animFrame, int x, int y, short health)
			{
				this.animFrame=animFrame;
				this.kind=kind;
				this.type=type;
				// Width and height come from frame 0 of the type, plus 2 and 1.
				width=(byte)(frameTable[this.type][0][2]+2);
				height=(byte)(frameTable[this.type][0][3]+1);
				tileX=x;
				startTileX=x;
				tileY=y;
				startTileY=y;
				this.pixelX=tileX<<15;
				this.pixelY=tileY<<15;
				this.alive=true;
				// Set to -99 before any tile has been read; updateTileState treats it as the
				// previous ground on its first call.
				this.groundType=-99;
				this.state=0;
				trail=new int[9];
				this.health=maxHealth=health;
			}
			
		public static final byte angleToFrame(short angle) 
			{
			// Rounds to the nearest 15-degree step and wraps into 0..23. For example, 352 gives
			// (359/15)=23, and 360 gives 24, which wraps to 0.
			return (byte)(((angle+7)/15)%24);	
			}
		public static final short frameToAngle(byte frame) 
			{
			// Inverse of angleToFrame for 0 to 23; frame 23 gives 345.
			return (short)(frame*15);
			}
			
		public static final boolean isPointInside(TileSprite c, int px, int py, byte margin, byte sh) 
			{	
				// The box grows by margin left and right and by sh up and down, with edges
				// inclusive; tileX 10, width 20 and margin 2 give 8 to 32.
				int minx=c.tileX - margin;
				int miny=c.tileY - sh;
				int maxx=c.tileX + frameTable[c.type][c.frame][2]+margin;
				int maxy=c.tileY + frameTable[c.type][c.frame][3]+sh;
				if(px>=minx&&px<=maxx&&py<=maxy&&py>=miny) 
					return true;
				return false;
			}
		public static final void updateTileState(TileSprite s) 
			{
			// Off-map positions return early, so groundType, danger and state keep their previous
			// values.
			if(s.tileX < 0 || s.tileX >= Level.mapPixelWidth || s.tileY < 0|| s.tileY >= Level.mapPixelHeight) 
				return;
			byte previousGround=s.groundType;
			short idx= Level.tileIndexAt(s.tileX, s.tileY);
			s.groundType=Level.tileMap[idx];
			// danger is cleared on each in-map update and set again only by the checks below.
			s.danger=false;
			if(s.state == 0 && Level.isStoneTile(previousGround) && Level.isHazardTile(s.groundType))
				{
					s.state=1;
					s.danger=true;
					return;
				}
			if(s.state==1)
				{
					if(!Level.isPlatformTile(s.groundType)) 
					{
						// Leaving onto a non-platform tile right after a hazard tile resets the
						// state to 0 and skips the spike and switch checks.
						if(Level.isHazardTile(previousGround))
							{
								s.state=0;
							return;
							}
					}
					if(Level.isSpikeTile(s.groundType)) 
						{
							// On a spike tile, danger is raised when tileX is below the tile's
							// pixel column plus 16; on a switch tile, when it is above.
							if((Level.columnToPixel(idx)+16) > s.tileX)
								s.danger=true;
				     		 	}			
					if(Level.isSwitchTile(s.groundType))
						{
							if((Level.columnToPixel(idx)+16) < s.tileX)
								{
									s.danger=true;
								}
						}
				}
			}
	}// End of Class
