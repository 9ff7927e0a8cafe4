/*
 * Holds the state of one map unit or building. Its type, team, hp, owner index and visibility are
 * packed into one int of the shared game.tiles grid at (row,col), while the object keeps position,
 * construction slots, charges, ammo, action flags and a partner worker. setUnit writes that packed
 * int, and the other methods read it back, so a unit must be placed before it is queried.
 * attackUnit, applyEffect, takeDamage and reduceStat change slots, charges, ammo, hp and team
 * stats; checkAction, getStat, findBestTarget and getAmount answer queries about them; draw and
 * describe present the result. load and save carry only the object fields, not the tile int.
 */
package Gods;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public class Unit 
{
	protected byte col; // x
	protected byte row; // y
	/**
	 * Parallel to targetIds[type-7]: charges[i] belongs to target id targetIds[type-7][i], kept in
	 * 0..8 by applyEffect.
	 */
	protected byte charges[]; // charge for each target id
	protected byte slots[]=null; // non-null while under construction: high nibble=delivered, low nibble=still needed
	protected byte partner; // worker who works for this building. -1 means no one working for this
	protected byte flags; 
	protected byte owner; // index of this unit, set once
	/*
	 * flags bit0-4 = action flags for this turn
	 * flags bit5-7 = charge counter
	*/
	private byte ammo; // for units with one ammo type only; bit7 set=absorbed target is a building
	/**
	 * Indexed by the team taken from tile bits 16-17 when draw fills the hp bar.
	 */
	static int[]palette={0xffffa0,0xff5000,0x0050ff}; // high byte=0
	// target ids handled by the charges of each type
	static byte[][] targetIds=
	{
		null,{3,6,2},{1},null,null,{3},{4},{5},{3},{4},{3},null,null,null,null,{8,10,9},{8,9,0},null
	};
	// groups of type codes
	static byte[][] typeGroups=
	{
		{24,12,17,8,9,13,14,15,16,18,19,21,22,23},{20},{24,18,19},
		{24,8,9,12,13,14,15,16,22,23},{8,9,22,23}
	};
	
	/**
	 * Tile layout relied on throughout: bits 8-15 type, 16-17 team, 18-22 hp, from bit 23 the
	 * owner index, bit 30 active, bit 31 revealed; it must be assigned before any method touching
	 * tiles runs.
	 */
	static GameWorld game;
	
	void load(DataInputStream is) throws Exception
	{
		col=is.readByte();
		// An empty unit's record is just this byte; it loads as clear(false) leaves a unit.
		if(col<0) { clear(false); return; }
		partner=is.readByte();
		flags=is.readByte();
		// save writes col twice, so the first byte only serves as the empty marker and this second
		// read gives the real column.
		col=is.readByte();
		row=is.readByte();
		ammo=is.readByte();
		slots=loadBytes(is);
		charges=loadBytes(is);
	}
	
	void save(DataOutputStream os) throws Exception
	{
		os.writeByte(col);
		if(col<0) return;
		os.writeByte(partner);
		os.writeByte(flags);
		os.writeByte(col);
		os.writeByte(row);
		os.writeByte(ammo);
		saveBytes(os,slots);
		saveBytes(os,charges);
	}	
	
	/**
	 * Writes a one-byte length and the bytes; null is written as length 0, and loadBytes turns 0
	 * back into null, so an empty array reloads as null.
	 */
	private void saveBytes(DataOutputStream os,byte buf[]) throws Exception
	{
		if(buf==null) os.writeByte(0);
		else
		{
			os.writeByte(buf.length);
			os.write(buf);
		}
	}
	
	private byte[] loadBytes(DataInputStream is) throws Exception 
	{ 
		byte n=is.readByte();
		if(n<=0) return null;
		byte buf[]=new byte[n];
		is.read(buf);
		return buf;
	}


	/**
	 * Starts empty (col -1) with no partner; owner stays fixed and setUnit shifts it into the tile
	 * from bit 23.
	 */
	public Unit(byte owner)
	{
		this.owner=owner;
		partner=(byte)-1;
		col=(byte)-1;
		flags=0; 
	}
	
	void clear(boolean keepUnit)
	{
		// Keeps only the revealed bit and the low byte, wiping type, team, hp, owner and the
		// active bit; this must happen before col is reset, since the tile is addressed through
		// row and col.
		if(keepUnit) game.tiles[row][col]&=0x800000ff;
		col=(byte)-1;
		slots=null;
		charges=null;
	}
	
	/**
	 * Valid only while the unit is not empty, because an empty unit has col -1 and would index
	 * outside the grid.
	 */
	int getType()
	{
		return (game.tiles[row][col]>>8)&0xff;
	}
	
	boolean isEmpty() { return col<0; }
	
	boolean hasFlag(int flag) { return (flags&flag)==flag; }
	
	byte getTeam() 
	{
		if(isEmpty()) return 3; // empty has no team
		else return (byte)((game.tiles[row][col]>>16)&3);
	}
	
	// returns 0 when the action is not allowed
	byte checkAction(int job,int team,boolean checkOnly) 
	{
		if(getTeam()!=team) return 0; // cannot control other's units
		if(hasFlag(4)) return 0;
		int id=game.tiles[row][col];
		switch(job)
		{
		case 0: return 0; // cannot select as target
		case 1: // work as worker
			if(!checkOnly||!hasFlag(1))
			{
				// Low nibble of the result is the largest deficit; with charges {5,8,0} the
				// deficit 8 comes from an empty charge, so the check below returns 3 instead of 2.
				byte target=findBestTarget(-1);
				if(target!=0) // has slots that need resource
				{
					if(slots!=null)
					{
						if(!hasFlag(16)) return 0;
						// Under construction the result grows with the deficit: a slot needing 3
						// more gives 5; it also requires flag 16.
						return (byte)(2+(target&0xf));
					}
					return (byte)((target&0xf)==8?3:2);
				}
			}
			if(ammo>0&&(!checkOnly||!hasFlag(2)))
			{
				if(getStat(team,-1)==0) return 0; // no capacity
				return 1;
			}
			return 0;
		case 2: // dig
			if(checkOnly) if(hasFlag(16)) return 0;
			// A finished unit answers 3 only while hp in bits 18-22 is below its maximum in column
			// 3; a site under construction answers 4.
			if(slots==null)
			{
				if(((id>>18)&0x1f)<unitStats[((id>>8)&0xff)-7][3]) return 3; // hp not full
			}
			return (byte)(slots==null?0:4);
		default: 
			if(slots!=null) return 0;
			if(checkOnly)
			{
				if(hasFlag(8)) return 0; // cannot attack this turn
			}
			// Column 4 of unitStats is the one job this type can perform.
			return (byte)(unitStats[((id>>8)&0xff)-7][4]==job?1:0);
		}
	}
	
	boolean setUnit(int col,int row,int type,int team,boolean isNew)
	{
		boolean newUnit=false;
		// Keeps bits 30-31 and 0-17, so the hp and owner fields are rebuilt below while the
		// existing type and team stay.
		int id=game.tiles[row][col]&0xc003ffff;
		if(isNew)
		{
			slots=null;
			id|=unitStats[type-7][3]<<18;
			switch(type)
			{
			// Type 24 empties the cell instead: low 16 bits cleared with low byte set to 4, active
			// bit off, and this unit marked empty, so setUnit returns false.
			case 24:
				id&=~0xffff; // kind/hp=0
				id|=4;
				this.col=(byte)-1;
				id&=0xbfffffff; // remove this unit
				break;
			default:
				partner=(byte)-1;
				flags=0;
				id|=0x40000000; // turn this unit on
				this.col=(byte)col;
				this.row=(byte)row;
				id|=owner<<23;
				newUnit=true;
				ammo=0;
				if(targetIds[type-7]!=null)
				{
					charges=new byte[targetIds[type-7].length];
					for(int i=0;i<charges.length;i++) charges[i]=0;
				}
				// revealFog reads the tile before the write below, which is harmless because this
				// path keeps the tile's type and team.
				if(revealFog()) id|=0x80000000; // show
				break;
			}
		}
		else // for buildings
		{
			partner=(byte)-1;
			flags=0;
			// hp field is set to 1 here, and the slots start with the full construction costs from
			// columns 0-2.
			id|=0x40040000; // active; not completed
			id|=owner<<23;
			this.col=(byte)col;
			this.row=(byte)row;
			newUnit=true;
			slots=new byte[3]; // construction slots
			for(int i=0;i<slots.length;i++) slots[i]=unitStats[type-7][i];
			id|=type<<8;
			id|=team<<16;
		}
		game.tiles[row][col]=id;
		return newUnit;
	}
	
	static void drawBar(Graphics g,int x,int y,int width,int value,int color)
	{
		g.setClip(0,game.viewTop,Screen.screenWidth,game.viewBottom);
		g.setColor(color); // fill
		g.fillRect(x,y+1,value,3);
		g.setColor(0); // rect
		g.drawRect(x,y,width,3);
		g.setClip(0,0,Screen.screenWidth,Screen.screenHeight);
	}
	
	void decreaseLevel() 
	{ 
		// The charge counter lives in flags bits 5-7; ammo is cleared once it reaches 0.
		int level=(flags>>5)&7;
		if(level>0) level--;
		flags&=0x1f;
		flags|=level<<5;
		if(level<=0) ammo=0;
	}
	
	/**
	 * Result bits: 0x0f means something changed, 0xf0 means the unit finished or is full, 0x10
	 * means an absorb was tried.
	 */
	byte attackUnit(int damage,int subTo,int type,boolean dec)   
	{
		byte ret=0;
		int id=game.tiles[row][col];
		int level=((id>>8)&0xff)-7;
		int value;
		if(slots!=null)
		{
			int srcSum=0;
			int dstSum=0;
			for(int i=0;i<slots.length;i++)
			{
				value=(slots[i]>>4)&0xf;
				int cap=slots[i]&0xf;
				if(value>0&&damage>0)
				{
					// All delivered material in a slot is removed regardless of how small damage
					// is: slot 0x35 with damage 2 becomes 0x02.
					int min=Math.min(value,cap);
					damage-=min;
					value-=min;
					cap-=min;
					slots[i]=(byte)((value<<4)|cap);
					ret|=0xf;
				}
				srcSum+=unitStats[level][i];
				dstSum+=cap;
			}
			if(dstSum<=0) // empty now
			{
				// When no slot still owes anything, the site is rebuilt as a finished unit of its
				// own type; subTo only picks whether a tip is shown.
				setUnit(col,row,level+7,subTo,true);
				ret|=0xf0; // mark as destroyed
				if(subTo==0&&level<0x10) game.showTip(level+2);
			}
			else // set code
			{
				// hp becomes a progress stage from 1 to 29: costs 15+12+8=35 with 20 still owed
				// gives (15*28)/35+1 = 13, which draw uses as the sprite stage.
				dstSum=((srcSum-dstSum)*28)/srcSum+1; // convert hp: max=28
				id&=~(0x1f<<18);
				id|=dstSum<<18;
				game.tiles[row][col]=id;
			}
		}
		else 
		{
			if(type==2)
			{
				value=(id>>18)&0x1f; // this is hp
				if(value<unitStats[level][3]) // not full
				{
					value=game.clampInt(value,damage,0,unitStats[level][3]);
					id&=~(0x1f<<18);
					id|=value<<18;
					ret|=0xf;
					game.tiles[row][col]=id;
				}
				if(value>=unitStats[level][3]) ret|=0xf0;
			}
			else // ammo type
			{
				// Level 1 stores up to 100 ammo, every other level 8; a full store rejects the
				// call with 0.
				int max=(level==1?100:8);
				if(ammo>=max) return 0; // full
				if(charges==null)
				{
					if(dec) ammo=(byte)game.clampInt(ammo,damage,0,max);
					return 1;
				}
				else
				{
					for(int i=0;i<charges.length;i++)
						if(charges[i]<=0) ret=1;
					// Any charge at 0 or below blocks the whole action, so every charge must be
					// refilled first.
					if(ret==1) // a charge is empty
					{
						ret=0;
					}
					else
					{
						if(type==11)
						{
							ret=(byte)0x10;
							int cost=damage>>1;
							if(cost<1) cost=1;
							// Cost from damage: damage 10 gives 5, then 20+(10*10)/6 = 36; damage
							// 0 or 1 gives 30; capped at 100.
							cost=20+(10*(cost+5))/6;
							if(cost>100) cost=100;
							ammo=0;
							{
								// A worker near the cell is tried first; only when none is found
								// is a building drained.
								Unit2 unit=game.findWorkerNear(col,row,subTo);
								if(unit!=null) 
								{
									ammo=unit.owner;
									unit.consumeLoad((byte)cost,owner,true);
								}
								else 
								{
									Unit building=game.findBuildingNear(col,row,subTo);
									if(building!=null)
									{
										// Bit 7 marks a building, so draw() looks the index up in
										// buildings instead of workers.
										ammo=(byte)(building.owner|128);
										building.takeDamage((byte)cost,owner,true);
									}
								}
							}
							if(ammo!=0) // absorbed
							{
								// Sets the top bit of the charge counter, so it is at least 4 and
								// decreaseLevel must run four times before ammo, the beam target,
								// is cleared.
								flags|=0x80;
								ret|=0xf;
								for(int i=0;i<charges.length;i++) charges[i]--;
							}
						}
						else
						{
							ret|=0xf;
							for(int i=0;i<charges.length;i++)
							{
								charges[i]--;
							}
							if(dec) ammo=(byte)game.clampInt(ammo,damage,0,max);
						}
					}
				}
			}
		}
		return ret;		
	}
	
	private boolean revealFog()
	{
		if(getTeam()!=0) return false;
		int id=game.tiles[row][col];
		int level=(id>>8)&0xff;
		byte range=unitStats[level-7][6];
		// Sight area is roughly round: range 2 gives vol 5, which includes offset (2,1) but
		// excludes (2,2).
		int vol=(range*range)+(range>>1);
		int dx,dy;
		for(dx=-range;dx<=range;dx++)
		{
			for(dy=-range;dy<=range;dy++)
			{
				if(dx*dx+dy*dy>vol) continue;
				int toX=dx+col;
				int toY=dy+row;
				if(game.isOutOfBounds(toX,toY)) continue;
				// show content
				game.tiles[toY][toX]|=0x80000000;
			}
		}
		return true;
	}
	
	void takeDamage(byte amount,byte attacker,boolean byBuilding)   
	{
		int id=game.tiles[row][col];
		int value=(id>>18)&0x1f; // this is hp
		int unitLevel=(id>>8)&0xff;
		int team=0;
		game.tiles[row][col]=id;
		
		// The killer's team comes from the building's tile or the worker's side, depending on
		// byBuilding.
		if(byBuilding) team=game.buildings[attacker].getTeam();
		else team=game.workers[attacker].side;
		
		// Damage is half of amount, at least 1: amount 7 removes 3 hp, and amount 0 or 1 removes 1.
		value-=Math.max(amount>>1,1); // 1 min
		id&=~(0x1f<<18); // hp=0
		if(value<=0) // kill this unit
		{
			if(byBuilding)
			{
				byte i=game.buildings[attacker].partner;
				// A building kill credits its partner worker with 4 experience, if it has one; a
				// worker kill credits the worker with 9.
				if(i>=0) game.workers[i].addExperience(4);
			}
			else 
			{
				game.workers[attacker].addExperience(9);
			}
			
			// Only a kill by a worker (not a building) on a finished unit of a type other than 7
			// can convert it. The tile then keeps its type and takes the attacker's team.
			if(unitLevel!=7&&!byBuilding&&game.randomInt(4)==1&&slots==null) // convert to attacker's team
			{
				int team1=(id>>16)&3;
				if(team==0)
				{
					String args[]={GameWorld.texts[0].substring(team1,team1+1),GameWorld.buildingNames[unitLevel-1]};
					game.screen.showMessage(GameWorld.formatText(GameWorld.texts[13],args));
					game.centerOn(col,row);
				}
				// The team field switches to the attacker's team while type and owner stay; hp was
				// already zeroed above.
				id&=~0x30000;
				id|=team<<16;
				flags=0;
				if(partner<0);
				else
				{
					// A partner of kind 11 is sent to choose a new task; any other partner joins
					// the new team and is sent to its castle.
					if(game.workers[partner].kind!=11)
					{
						if(team==0)
						{
							String args[]={game.workers[partner].name};
							game.screen.showMessage(GameWorld.formatText(GameWorld.texts[34],args));
						}
						
						game.workers[partner].side=(byte)team; // join this team
						game.workers[partner].assign(game.castleOf(team),0,4);
					}
					else game.workers[partner].chooseTask();
				}
				partner=(byte)-1; // kick it out
			}
			else clear(true);
			game.checkDefeat();
		}
		else id|=value<<18;
		// After clear(true) col is -1 and the tile is already wiped, so writing id here would
		// bring the unit back.
		if(col>=0) game.tiles[row][col]=id;
	}
	
	void draw(int x,int y,Graphics g,int id,int frame)   
	{
		int type=(id>>8)&0xff;
		int value=(id>>18)&0x1f; // this is hp
		// During construction the hp field holds the progress stage from attackUnit, which picks
		// the sprite frame.
		int stage=(slots==null)?0:value; // sprite stage while under construction
		int ww;
		switch(type)
		{
		case 0x0c: case 0x0d: case 0x0e: case 0x0f: case 0x10:
			ww=game.drawSprite(g,x,y,type-1,true,stage);
			final int unit=32;
			ww+=6;
			// Types 12-16 draw a second sprite with three frame numbers reserved for each type,
			// starting at 32.
			game.drawSprite(g,x-5,y+2,(type-12)*3+unit,true,0);
			if(slots==null) x+=6;
			break;
		case 0x09: 
			ww=game.drawSprite(g,x,y,type-1,true,stage);
			if(ammo!=0&&slots==null) // beam towards the absorbed target
			{
				int x0=x,y0=y-25;
				int x1,y1;
				int id1=ammo&127;
				if((ammo&128)==0) // worker
				{
					short dst[]=game.tileToScreen(game.workers[id1].cellX,game.workers[id1].cellY,null,true);
					x1=dst[0];
					y1=dst[1]-8; 
				}
				else // building
				{
					short dst[]=game.tileToScreen(game.buildings[id1].col,game.buildings[id1].row,null,true);
					x1=dst[0];
					y1=dst[1]-8;
				}
				// Phase 0-2 picks which three of nine segments are lit: phase 1 draws segments 1,
				// 4 and 7, each tripled with offsets of 3 pixels.
				int cnt=((flags>>5)&7)%3; // animation phase
				g.setColor(0xffffff);
				
				for(int i=cnt;i<9;i+=3)
				{
					int dx=x0+((i*(x1-x0))/9);
					int dy=y0+((i*(y1-y0))/9);
					int dxx=x0+(((i+1)*(x1-x0))/9);
					int dyy=y0+(((i+1)*(y1-y0))/9);
					
					g.drawLine(dx,dy,dxx,dyy);
					g.drawLine(dx+3,dy+3,dxx+3,dyy+3);
					g.drawLine(dx-3,dy-3,dxx-3,dyy-3);						
				}
			}
			break;
		case 0x18:
			ww=game.drawMapSprite(g,x,y,47,stage);
			break;
		default: 
			ww=game.drawSprite(g,x,y,type-1,true,stage);
			break;
		}		
		
		// draw HP
		if(slots==null) 
		{
			// Status icon and hp bar are drawn only while Screen.soundEnabled is true.
			if(!Screen.soundEnabled) return;
			ww=(2*ww)/3;
			int team=(id>>16)&3;
			y=game.toSpriteX(y,type-1)-4;
			x-=(ww>>1);
			// Icon choice: flag 4 gives 49, flag 8 gives 50, blinking with 51 when there is no
			// partner; no partner alone gives 51, otherwise 48.
			if((flags&4)!=0)
			{
				game.drawSprite(g,x,y-1,49,true,0);
			}
			else if((flags&8)!=0)
			{
				if(partner>=0) game.drawSprite(g,x,y-1,50,true,0);
				else game.drawSprite(g,x,y-1,frame%2==0?50:51,true,0);
			}
			else if(partner<0) game.drawSprite(g,x,y-1,51,true,0);
			else
			{
				game.drawSprite(g,x,y-1,48,true,0);
			}
			x+=8;
			ww-=8;
			// Fill is scaled to max hp: a sprite width of 48 leaves 32-8 = 24 pixels, so hp 15 of
			// 30 fills 12.
			drawBar(g,x,y,ww,(ww*value)/unitStats[type-7][3],palette[team]);
		}
		else // draw dirs
		{
			for(int i=0;i<GameWorld.dirOffsets.length;i++)
			{
				int px=GameWorld.dirOffsets[i][0]*20+x;
				int py=GameWorld.dirOffsets[i][1]*10+y;
				game.drawSprite(g,px,py,77,true,0);
			}
		}
	}

	void applyEffect(int code)
	{
		if(isEmpty()) return;
		// code packs a slot or target id in the high nibble and an amount in the low nibble.
		int whichSlot=(code>>4)&0xf;
		int value=code&0xf;
		if(value==0) // resource unit
		{
			if(partner<0) return; // no worker
			if(whichSlot==0)
			{
				// Slot 0 means the partner worker's capacity is added to ammo instead of the slot
				// number.
				whichSlot=game.workers[partner].getCapacity();
			}
			ammo=(byte)game.clampInt(ammo,whichSlot,0,99);
		}
		else
		{
			int id=game.tiles[row][col];
			int type=((id>>8)&0xff)-7;
			// Type 7 adds the amount to the team's shared stats, bounded 0..9999, and asks for a
			// redraw.
			if(type==0)
			{
				int team=(id>>16)&3;
				if(team<3)
				{
					game.stats[team][whichSlot]=(short)game.clampInt(game.stats[team][whichSlot],value,0,9999);
				}
				game.requestRedraw(false,true);
			}
			else
			{
				if(slots!=null&&whichSlot<slots.length) // construction slots
				{
					// The delivered high nibble is combined with the amount and bounded by the
					// slot's low nibble.
					value=game.clampInt(value,slots[whichSlot]>>4&0xf,0,slots[whichSlot]&0xf);
					slots[whichSlot]&=0xf;
					slots[whichSlot]|=(byte)(value<<4);
				}
				else if(charges!=null)
				{
					for(int i=0;i<charges.length;i++)
					{
						if(targetIds[type][i]==whichSlot)
						{
							charges[i]=(byte)game.clampInt(charges[i],value,0,8);
							break;
						}
					}
				}
			}
		}
	}
	
	void reduceStat(int team,int job,int max)
	{
		// Type 7 pays from the team stats; other units pay from their own ammo, with no lower
		// bound here.
		int id=game.tiles[row][col];
		if(((id>>8)&0xff)==7)
		{				
			game.requestRedraw(false,true);
			game.stats[team][job]-=max;
		}
		else ammo-=max;
	}
	
	int getStat(int team,int job)  
	{ 
		if(getTeam()!=team) return 0;
		if(slots!=null) return 0;
		int level=((game.tiles[row][col]>>8)&0xff)-7;
		// Negative job returns the ammo stat in the high nibble and ammo capped at 15: stat 1 with
		// 20 ammo gives 0x1f.
		if(job<0) // stat#+amount
		{
			switch(level)
			{
			case 0: case 1: case 2: 
				return 0;
			default:
				if(ammo<=0) return 0;
				return (unitStats[level][5]<<4)|Math.min(ammo,15);
			}
		}
		if(level==0)
			return game.stats[team][job];
		if(unitStats[level][5]==job)
			return ammo;
		return 0;
	}
	
	/**
	 * cmd below 0 picks the largest deficit; otherwise only the given slot index or target id
	 * counts, and the result is 0 when it needs nothing.
	 */
	byte findBestTarget(int cmd) // find which slot needs help
	{
		int best=0;
		int actual=0;
		if(slots!=null)
		{
			for(int i=0;i<slots.length;i++)
			{
				int diff=(slots[i]&15)-((slots[i]>>4)&0xf);
				if(diff<=0) continue;
				if(cmd>=0)
				{
					if(i==cmd) 
					{
						actual=diff;
						best=i;
						break;
					}
				}
				else if(actual<diff)
				{
					actual=diff;
					best=i;
				}
			}
		}
		else if(charges!=null)
		{
			int level=(game.tiles[row][col]>>8)&0xff;
			for(int i=0;i<charges.length;i++)
			{
				// A charge is full at 8, so the deficit runs from 8 down to 0.
				int diff=(8-charges[i]);
				if(diff<=0) continue;
				if(cmd>=0)
				{
					if(targetIds[level-7][i]==cmd)
					{
						actual=diff;
						best=targetIds[level-7][i];
						break;
					}
				}
				else if(actual<diff)
				{
					actual=diff;
					best=targetIds[level-7][i];
				}
			}
		}
		if(actual>15) actual=15;
		// The high nibble is a slot index under construction and a target id otherwise.
		return (byte)((best<<4)|actual);
	}
	
	byte getAmount(int team,int job) 
	{
		if(getTeam()!=team) return 0;
		if(slots!=null)
		{
			if(job>=slots.length) return 0;
			return (byte)((slots[job]>>4)&0xf);
		}
		int level=(game.tiles[row][col]>>8)&0xff;
		// Column 5 holds the ammo stat; after it, a job matching a target id returns that charge.
		if(job==unitStats[level-7][5]) return ammo;
		if(charges!=null) for(int i=0;i<charges.length;i++) if(job==targetIds[level-7][i]) return charges[i];
		return 0;
	}
	
	String describe(int unitLevel)
	{
		int level=(unitLevel>>8)&0xff;
		int team=(unitLevel>>16)&3;
		String hint=GameWorld.texts[3].substring(0,2)+":"+GameWorld.buildingNames[level-1]+"("+GameWorld.texts[0].substring(team,team+1)+")";
		if(charges!=null)
		{
			hint+="\n"+GameWorld.texts[3].substring(4,6)+":\n";
			for(int i=0;i<charges.length;i++)
			{
				int code=targetIds[level-7][i];
				hint+="--"+GameWorld.texts[1].substring(2*code,2*code+2);
				hint+="("+charges[i]+")";
				if(i+1<charges.length) hint+='\n';
			}
		}
		// Ammo stat 13 marks a type with no ammo line.
		if(unitStats[level-7][5]!=13)
		{
			hint+="\n"+GameWorld.texts[3].substring(6,8)+':';
			int code=unitStats[level-7][5];
			hint+=GameWorld.texts[1].substring(2*code,2*code+2);
			hint+="("+ammo+")";
		}
		if(slots!=null)
		{
			hint+="\n建设中("+getConstructPercent()+"%)";
			return hint;
		}
		// Types from 0x18 upward get no job or partner line.
		if(level>=0x18) return hint;
		hint+='\n'+GameWorld.texts[3].substring(8,10)+GameWorld.jobNames[unitStats[level-7][4]];
		if(partner>=0) hint+=":"+game.workers[partner].name;
		else hint+=":---";
		return hint;		
	}
	
	int getConstructPercent()
	{
		if(slots==null) return 100;
		int unitLevel=getType();
		int value=0;
		for(int i=0;i<3;i++) value+=unitStats[unitLevel-7][i];
		int sum=0;
		for(int i=0;i<slots.length;i++) sum+=slots[i]&0xf;
		// Costs 15+12+8=35 with 14 still owed gives (21*100)/35 = 60 percent.
		return ((value-sum)*100)/(value);
	}
	
	// per type-7: [0..2] construction cost, [3] max hp, [4] job, [5] ammo stat, [6] sight range
	static byte[][] unitStats =
	{
		{15,15,15,30, 0,13, 5},
		{15,12, 8,16,10,11, 3},
		{ 6, 8, 3,20,11,13, 5},
		{ 2, 0, 0, 5,-1,13, 1},
		{ 2, 0, 0, 5,-1,13, 1},
		{ 2, 2, 0,10, 4, 1, 1},
		{ 2, 3, 0,10, 4,10, 1},
		{ 2, 5, 0,10, 4, 2, 1},
		{ 4, 2, 0,10, 4, 8, 1},
		{ 3, 4, 0,10, 4, 9, 1},
		{ 3, 3, 1,15, 3, 0, 2},
		{ 5, 2, 1,12, 6, 3, 2},
		{ 5, 2, 1,12, 7, 4, 2},
		{ 5, 2, 1, 9, 8, 5, 2},
		{ 4, 4, 1,14, 9,13, 2},
		{10,12, 5,14, 5, 6, 2},
		{ 6, 4, 3,15, 5, 7, 2},
		{ 0, 2, 0, 4,-1,13, 1},
	};
}
