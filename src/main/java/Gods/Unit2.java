/*
 * Worker units are advanced one tick at a time through act(), which switches on the byte state.
 * Walking states call updateAction, which first checks that the target is still valid. It then
 * moves the unit a sub-step toward targetX/targetY, or on arrival switches to the next state.
 * assign and setOrder start each new leg by setting state, target cell, tileIndex/secondaryIndex
 * and moveCode, and assign also sets a flag bit on the target building that releaseTarget later
 * clears. All units share the static world, including its buildings, workers, tiles and per-side
 * cooldowns. readFrom and writeTo must keep the same field order.
 */
package Gods;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * A worker-type unit driven by the byte state machine in act(). owner is its own index in
 * world.workers, and tileIndex and secondaryIndex hold building or worker indexes depending on
 * state.
 */
public class Unit2 {
   /**
    * Screen position of the unit. updateAction rebuilds it from tileToScreen plus the in-cell
    * progress, and paint and isOnScreen add it to the caller's origin.
    */
   protected short offsetX;
   protected short offsetY;
   /**
    * Current cell. During a walk it changes at the midpoint of the sub-steps, not at the end.
    */
   protected byte cellX;
   protected byte cellY;
   /**
    * Destination cell set by assign or setOrder. In state 12 it is also the world.tiles cell being
    * harvested or rewritten.
    */
   protected byte targetX;
   protected byte targetY;
   /**
    * Shared by every instance and read by the movement, targeting and drawing methods, so it has
    * to be set before any of them run.
    */
   static GameWorld world;
   /**
    * Other code stores this value as a target: a chasing unit keeps it in tileIndex, and a
    * building keeps it in partner, so it has to match the unit's slot in world.workers.
    */
   protected byte owner;
   protected byte state;
   /**
    * Team index. Side 0 gets tips and messages, and releaseTarget(true) sets it to 3.
    */
   protected byte side;
   /**
    * Holds a world.buildings index in most states, but in states 16 and 18 it holds a
    * world.workers index.
    */
   protected byte tileIndex;
   protected byte level;
   protected byte strength;
   /**
    * Used 1-based: paint reads row kind - 1 of the frame tables, so kind 0 would index out of
    * range there.
    */
   protected byte kind;
   /**
    * Counts up to just over 100, then addExperience resets it and raises level.
    */
   protected byte experience;
   /**
    * Tick counter whose meaning depends on state: sub-steps within a cell while walking, a 0..16
    * delay in work states, and 0..7 in fights. paint uses its parity to pick between two frames.
    */
   protected byte step;
   /**
    * Packed as resource << 4 | amount in the delivery states 5 to 7 and state 13. For kind 11 it
    * is a plain count that consumeLoad subtracts from and that fights scale damage by.
    */
   protected byte load;
   // low nibble: direction, high nibble: steps needed to cross a cell
   private byte moveCode;
   /**
    * Reused for several things: the source building in state 5, a hop counter in state 21, and
    * short-lived values in states 7 and 15.
    */
   private byte secondaryIndex;
   /**
    * Cursor for the round-robin building scan in findFreeTile. It is not saved by writeTo.
    */
   private byte scanIndex = 0;
   protected byte speed;
   /**
    * Only readBasic sets it, and writeTo does not store it. It is used in level-up and capture
    * messages.
    */
   protected String name;

   /**
    * Row kind - 1 holds that kind's sprites. Entries 0 and 1 alternate while walking, and entries
    * 2 and 3, where present, alternate while working. paint uses this table for directions 2 and
    * 3.
    */
   private static byte[][] frameIdsA = new byte[][]{
      {53, 54, 55, 56}, {57, 58, 59, 60}, {57, 58, 59, 60}, {61, 62, 63, 64}, {57, 58}, {66, 67, 68, 69}, {66, 67, 68, 69}, {53, 54, 65, 65}, {53, 54, 70, 71}, {72, 73}, {72, 73, 74, 75}
   };
   /**
    * Same layout as frameIdsA, used by paint for directions 0 and 1.
    */
   private static byte[][] frameIdsB = new byte[][]{
      {79, 80, 81, 82}, {83, 84, 85, 86}, {83, 84, 85, 86}, {87, 88, 89, 90}, {83, 84}, {91, 92, 93, 94}, {91, 92, 93, 94}, {79, 80, 65, 65}, {79, 80, 95, 96}, {97, 98}, {97, 98, 99, 100}
   };

   /**
    * Grows strength by half for each level above 1, then divides by 20 with a floor of 2. Strength
    * 60 at level 3 gives 60, 90, 135, and 135 / 20 = 6. Strength 20 at level 1 gives 1, raised to
    * 2.
    */
   short getCooldown() {
      int v = this.strength;

      for (int i = 1; i < this.level; i++) {
         v = v * 3 / 2;
      }

      return (short) Math.max(2, v / 20);
   }

   /**
    * Doubles level speed - 1 times, stopping early once the value passes 400, so the result can
    * reach up to twice that. Level 5 with speed 4 gives 10, 20, 40.
    */
   short getScaledSize() {
      int v = this.level;

      for (int i = 1; i < this.speed; i++) {
         v *= 2;
         if (v > 400) {
            break;
         }
      }

      return (short) v;
   }

   /**
    * Reads exactly the order writeTo writes: one byte, two shorts, then fifteen bytes. name, owner
    * and scanIndex are not part of the record.
    */
   void readFrom(DataInputStream stream) throws Exception {
      this.state = stream.readByte();
      this.offsetX = stream.readShort();
      this.offsetY = stream.readShort();
      this.cellX = stream.readByte();
      this.cellY = stream.readByte();
      this.targetX = stream.readByte();
      this.targetY = stream.readByte();
      this.side = stream.readByte();
      this.tileIndex = stream.readByte();
      this.level = stream.readByte();
      this.strength = stream.readByte();
      this.kind = stream.readByte();
      this.experience = stream.readByte();
      this.step = stream.readByte();
      this.moveCode = stream.readByte();
      this.load = stream.readByte();
      this.secondaryIndex = stream.readByte();
      this.speed = stream.readByte();
   }

   /**
    * Writes 20 bytes in total. Any field added here must be read back at the same position in
    * readFrom.
    */
   void writeTo(DataOutputStream stream) throws Exception {
      stream.writeByte(this.state);
      stream.writeShort(this.offsetX);
      stream.writeShort(this.offsetY);
      stream.writeByte(this.cellX);
      stream.writeByte(this.cellY);
      stream.writeByte(this.targetX);
      stream.writeByte(this.targetY);
      stream.writeByte(this.side);
      stream.writeByte(this.tileIndex);
      stream.writeByte(this.level);
      stream.writeByte(this.strength);
      stream.writeByte(this.kind);
      stream.writeByte(this.experience);
      stream.writeByte(this.step);
      stream.writeByte(this.moveCode);
      stream.writeByte(this.load);
      stream.writeByte(this.secondaryIndex);
      stream.writeByte(this.speed);
   }

   /**
    * Reads a shorter record (name, state, side, kind, level, strength) and clears the per-trip
    * fields. Position, cell and secondaryIndex keep their previous values.
    */
   void readBasic(DataInputStream stream) throws Exception {
      this.tileIndex = 0;
      this.name = stream.readUTF();
      this.state = stream.readByte();
      this.side = stream.readByte();
      this.kind = stream.readByte();
      this.level = stream.readByte();
      this.strength = stream.readByte();
      // The chained assignment zeroes step, moveCode, load, targetX, targetY and speed, and the
      // resulting 0 is then stored into experience.
      this.experience = (byte)(this.step = this.moveCode = this.load = this.targetX = this.targetY = this.speed = 0);
   }

   /**
    * Starts in state 0, which act ignores and paint skips, until a loader or an order changes the
    * state.
    */
   public Unit2(byte owner) {
      this.owner = owner;
      this.state = 0;
   }

   void paint(Graphics g, int x, int y) {
      // These states are not drawn at all.
      switch (this.state) {
         case 0:
         case 1:
         case 9:
         case 10:
         case 14:
         case 20:
            return;
         default:
            int drawX = x + this.offsetX;
            int drawY = y + this.offsetY;
            switch (this.state) {
               case 2:
               case 4:
               case 5:
               case 7:
               case 8:
               case 11:
               case 13:
               case 15:
               case 18:
               case 19:
               case 21:
               case 22:
                  // On cells where isTerrainOk(..., 2) holds, the fixed sprite 65 replaces the
                  // walking frame.
                  if (world.isTerrainOk(this.cellX, this.cellY, 2)) {
                     world.drawSprite(g, drawX, drawY, 65, true, 0);
                  } else {
                     // (3 - direction) >> 1 is 0 only for directions 2 and 3, which selects
                     // frameIdsA; directions 0 and 1 use frameIdsB.
                     world.drawSprite(g, drawX, drawY, (3 - (this.moveCode & 15) >> 1 == 0 ? frameIdsA : frameIdsB)[this.kind - 1][this.step % 2], true, 0);
                  }
                  break;
               // States 3, 6 and 12 draw sprite 65 on such terrain. Otherwise there is no break,
               // so they fall through to the working frames used by 16 and 17.
               case 3:
               case 6:
               case 12:
                  if (world.isTerrainOk(this.cellX, this.cellY, 2)) {
                     world.drawSprite(g, drawX, drawY, 65, true, 0);
                     break;
                  }
               case 16:
               case 17:
                  // Rows with only two entries have no working frames, so those kinds draw nothing
                  // in these states.
                  if (frameIdsA[this.kind - 1].length > 2) {
                     if (3 - (this.moveCode & 15) >> 1 == 0) {
                        world.drawSprite(g, drawX, drawY, frameIdsA[this.kind - 1][2 + this.step % 2], true, 0);
                     } else {
                        world.drawSprite(g, drawX, drawY, frameIdsB[this.kind - 1][2 + this.step % 2], true, 0);
                     }
                  }
                  break;
               default:
                  break;
            }

            // Kind 11 also shows a 12-pixel bar filled by load relative to capacity. Load 3 with
            // capacity 6 fills 6 pixels.
            if (this.kind == 11) {
               Unit.drawBar(g, drawX - 6, world.toSpriteX(drawY, frameIdsA[this.kind - 1][0]) - 3, 12, 12 * this.load / this.getCapacity(), Unit.palette[this.side]);
            }
      }
   }

   /**
    * Base capacity is level * strength / 100, at least 1. Kind 10 adds 2, and kind 11 instead uses
    * level * strength / 25, at least 4. Level 3 with strength 50 gives 1, 3 for kind 10, or 6 for
    * kind 11.
    */
   byte getCapacity() {
      byte capacity = (byte)Math.max(1, this.level * this.strength / 100);
      switch (this.kind) {
         case 10:
            capacity = (byte)(capacity + 2);
            break;
         case 11:
            capacity = (byte)Math.max(4, this.level * this.strength / 25);
      }

      return capacity;
   }

   /**
    * Clears the flag bit that assign set on the building for the current state: 16 for states 2 and
    * 3, 1 and 2 for 5 and 6, 2 for 7 and 15, and 8 plus partner for the work states. A reset also
    * drops side, load and state.
    */
   void releaseTarget(boolean reset) {
      switch (this.state) {
         case 2:
         case 3:
            world.buildings[this.tileIndex].flags &= -17;
            break;
         // There is no break here, so state 5 also clears bit 1 on tileIndex. These are the two
         // bits findFreeTile set on the source and the consumer.
         case 5:
            world.buildings[this.secondaryIndex].flags &= -3;
         case 6:
            world.buildings[this.tileIndex].flags &= -2;
            break;
         case 7:
         case 15:
            world.buildings[this.tileIndex].flags &= -3;
            break;
         case 8:
         case 9:
         case 10:
         case 11:
         case 12:
         case 13:
         case 20:
            world.buildings[this.tileIndex].flags &= -9;
            world.buildings[this.tileIndex].partner = -1;
      }

      // The building flags are cleared whether or not reset is set.
      if (reset) {
         this.side = 3;
         this.load = 0;
         this.state = 0;
      }
   }

   /**
    * A unit is hostile when sides differ, when sameCell is set both share a cell, and the other
    * unit is not in state 0, 1, 10 or 14. For side 0, the unit's own tile must also carry bit 31.
    */
   boolean isHostileTo(Unit2 other, boolean sameCell) {
      if (this.side == other.side) {
         return false;
      } else {
         if (sameCell) {
            if (other.cellX != this.cellX || other.cellY != this.cellY) {
               return false;
            }
         }

         switch (other.state) {
            case 0:
            case 1:
            case 10:
            case 14:
               return false;
            default:
               // Bit 31 is the visited mark set during walks, so side 0 only engages on tiles it
               // has already visited.
               if (this.side == 0 && (world.tiles[this.cellY][this.cellX] >> 31 & 1) == 0) {
                  return false;
               } else {
                  return true;
               }
         }
      }
   }

   /**
    * Runs in two phases. First a per-state validity check, which may redirect the unit and return.
    * Then either one movement sub-step or, when the unit is already on its target with step 0, the
    * arrival action for the state.
    */
   private void updateAction() {
      switch (this.state) {
         case 5:
            // A delivery needs both the source (secondaryIndex) and the consumer (tileIndex) to
            // still exist and belong to this side. Otherwise both flags are dropped and the unit
            // heads home.
            if (!world.buildings[this.secondaryIndex].isEmpty()
               && !world.buildings[this.tileIndex].isEmpty()
               && world.buildings[this.secondaryIndex].getTeam() == this.side
               && world.buildings[this.tileIndex].getTeam() == this.side) {
               break;
            }
            world.buildings[this.secondaryIndex].flags &= -3;
            world.buildings[this.tileIndex].flags &= -2;
            this.assign(world.castleOf(this.side), 0, 4);
            return;
         case 18:
            if (this.isHostileTo(world.workers[this.tileIndex], false)) {
               // When two units of a side other than 0 are chasing each other and are one cell
               // apart, this unit skips the tick instead of stepping.
               if (this.side != 0
                  && world.workers[this.tileIndex].state == 18
                  && world.workers[this.tileIndex].tileIndex == this.owner
                  && Math.abs(this.cellX - world.workers[this.tileIndex].cellX) + Math.abs(this.cellY - world.workers[this.tileIndex].cellY) == 1) {
                  return;
               }
               break;
            }

            // The target is no longer hostile. chooseTask picks a new state, and the movement code
            // below then runs with that new state.
            this.chooseTask();
            break;
         case 19:
            // After chooseTask this still falls through to movement, so the new order starts
            // moving in the same tick.
            if (world.buildings[this.tileIndex].isEmpty() || world.buildings[this.tileIndex].getTeam() == this.side) {
               this.chooseTask();
            }
            break;
         case 21:
         case 22:
            break;
         default:
            // Every other walking state needs its tileIndex building to still exist and belong to
            // this side.
            if (!world.buildings[this.tileIndex].isEmpty() && world.buildings[this.tileIndex].getTeam() == this.side) {
               break;
            }
            this.releaseTarget(false);
            if (this.kind == 11) {
               this.chooseTask();
            } else {
               this.assign(world.castleOf(this.side), 0, 4);
            }
            return;
      }

      // Keeps stepping while the unit is mid-cell or not yet on the target cell.
      if (this.step != 0 || this.cellX != this.targetX || this.cellY != this.targetY) {
         // The high nibble is 3 or 7, as set by assign, setOrder and the re-aim below. Slower
         // terrain gives 7 sub-steps per cell.
         int stepsPerCell = this.moveCode >> 4 & 15;
         int halfSteps = stepsPerCell >> 1;
         if (this.step < stepsPerCell) {
            this.step++;
            int progress = this.step;
            // The cell changes at the midpoint. With 7 sub-steps that is step 3, so steps 1 and 2
            // draw ahead of the old cell.
            if (this.step == stepsPerCell >> 1) {
               this.cellX += GameWorld.dirOffsets[this.moveCode & 15][0];
               this.cellY += GameWorld.dirOffsets[this.moveCode & 15][1];
               // first visit of a tile by the player's side
               if (this.kind == 11 && this.side == 0 && world.tiles[this.cellY][this.cellX] >> 31 == 0) {
                  this.addExperience(1);
                  world.tiles[this.cellY][this.cellX] |= Integer.MIN_VALUE;
               }
            }

            // From the midpoint on, progress is negative and measures back from the new cell. With
            // 7 sub-steps, step 3 gives -4 and step 7 gives 0, which lands the unit on the cell
            // origin.
            if (this.step >= stepsPerCell >> 1) {
               progress = this.step - stepsPerCell;
            }

            short[] pos = world.tileToScreen(this.cellX, this.cellY, null, false);
            this.offsetX = pos[0];
            this.offsetY = pos[1];
            // A full cell spans 24 pixels horizontally and 12 vertically, scaled by progress /
            // stepsPerCell.
            this.offsetX = (short)(this.offsetX + GameWorld.diagOffsets[this.moveCode & 15][0] * 24 * progress / stepsPerCell);
            this.offsetY = (short)(this.offsetY + GameWorld.diagOffsets[this.moveCode & 15][1] * 12 * progress / stepsPerCell);
         } else {
            short[] pos = world.tileToScreen(this.cellX, this.cellY, null, false);
            this.offsetX = pos[0];
            this.offsetY = pos[1];
            // A chase re-aims every cell at the chased worker's current position, so a moving
            // target is followed.
            if (this.state == 18) {
               this.setOrder(world.workers[this.tileIndex].cellX, world.workers[this.tileIndex].cellY, 18, this.tileIndex, 0);
            } else {
               this.step = 0;
               // Each new cell re-picks the direction toward the target and the step count for the
               // terrain under the unit.
               this.moveCode = (byte)(
                  this.chooseDirection(this.targetX, this.targetY, ((this.moveCode & 15) + 2) % 4) | (world.isTerrainOk(this.cellX, this.cellY, 0) ? 3 : 7) << 4
               );
            }
         }
      } else {
         switch (this.state) {
            case 2:
               // Arrived at an attack target: player units show a tip, and act then strikes the
               // building in state 3.
               if (this.side == 0) {
                  world.showTip(1);
               }

               this.state = 3;
               break;
            case 4:
               // Back home: state 1 lets act pick the next job once the side's cooldown allows.
               this.state = 1;
               break;
            case 5:
               this.state = 6;
               // Picks up at the source: takes min(source stock, capacity), keeps the resource
               // nibble, and carries the goods to the consumer at tileIndex. Load 0x30 with stock
               // 5 and capacity 2 becomes 0x32.
               int storedAmount = this.load & 15;
               int resource = this.load >> 4 & 15;
               int taken = Math.min(world.buildings[this.secondaryIndex].getStat(this.side, resource), this.getCapacity());
               world.buildings[this.secondaryIndex].flags &= -3;
               world.buildings[this.secondaryIndex].reduceStat(this.side, resource, taken);
               this.load &= 240;
               this.load |= taken;
               this.assign(world.buildings[this.tileIndex], 1, 6);
               break;
            case 6:
               Unit source = world.buildings[this.tileIndex];
               // Delivers to the consumer. If that building now has output, the unit collects it
               // in state 7; otherwise it scans for another job.
               source.flags &= -2;
               source.applyEffect(this.load);
               this.addExperience(1);
               if (source.getStat(this.side, -1) != 0) {
                  this.assign(source, 2, 7);
               } else {
                  this.findFreeTile(true);
               }
               break;
            case 7:
               world.buildings[this.tileIndex].flags &= -3;
               // The building's output is read as the same resource/amount nibble pair that load
               // uses.
               this.load = (byte)world.buildings[this.tileIndex].getStat(this.side, -1);
               if (this.load == 0) {
                  this.assign(world.castleOf(this.side), 0, 4);
               } else {
                  // Takes no more than the capacity out of the building, whichever of the two is
                  // smaller.
                  int carried = Math.min(this.load & 15, this.getCapacity());
                  int resourceType = this.load >> 4 & 15;
                  world.buildings[this.tileIndex].reduceStat(this.side, resourceType, carried);
                  short closest = world.findClosestBuilding(this.side, resourceType, this.cellX, this.cellY);
                  Unit destination = world.castleOf(this.side);
                  // secondaryIndex briefly carries the flag for assign: 1 for a found building, 0
                  // for home. assign then overwrites it with the building's owner.
                  this.secondaryIndex = 0;
                  if (closest != 0) {
                     // closest packs a limit in the high byte and a building index in the low byte,
                     // with 0 meaning none. For 0x0305 the unit carries at most 3 to building 5.
                     carried = Math.min(carried, closest >> 8);
                     destination = world.buildings[closest & 255];
                     this.secondaryIndex = 1;
                  }

                  // The building then sends the (possibly reduced) amount with its resource
                  // nibble, either to the found building or home to the castle.
                  this.load = (byte)(resourceType << 4 | carried);
                  this.assign(destination, this.secondaryIndex, 6);
               }
               break;
            case 8:
               Unit building = world.buildings[this.tileIndex];
               // Marks this worker as the building's occupant. releaseTarget and tryCraft reset
               // partner to -1.
               building.partner = this.owner;
               if (this.side == 0) {
                  world.showTip(building.getType() + 11);
               }

               // Kinds 5 and 10 go to state 20, kind 11 to state 10, and every other kind crafts
               // in state 9.
               switch (this.kind) {
                  case 5:
                  case 10:
                     this.state = 20;
                     break;
                  case 11:
                     this.state = 10;
                     break;
                  default:
                     this.state = 9;
               }
               break;
            case 11:
               this.state = 12;
               break;
            case 13:
               // Returned from harvesting. A nonzero load is handed to the building, and then
               // state 9 tries the next trip.
               if (this.load != 0) {
                  world.buildings[this.tileIndex].applyEffect(this.load);
               }

               this.state = 9;
               break;
            case 15:
               world.buildings[this.tileIndex].flags &= -3;
               // secondaryIndex briefly holds the building's stock of resource 11. It tops load up
               // to capacity: stock 5 with capacity 6 and load 2 takes 4.
               this.secondaryIndex = (byte)world.buildings[this.tileIndex].getStat(this.side, 11);
               if (this.secondaryIndex > 0) {
                  int picked = Math.min(this.secondaryIndex, this.getCapacity() - this.load);
                  world.buildings[this.tileIndex].reduceStat(this.side, 11, picked);
                  this.load = (byte)(this.load + picked);
                  this.secondaryIndex = 0;
                  this.addExperience(1);
               }

               this.chooseTask();
               break;
            case 18:
               // Arriving at a chased worker, the unit shifts 12 pixels toward it and faces that
               // way. moveCode is set to a bare direction with no step nibble, since state 16 does
               // not walk.
               if (world.workers[this.tileIndex].offsetX < this.offsetX) {
                  this.offsetX = (short)(this.offsetX + 12);
                  this.moveCode = 1;
               } else {
                  this.offsetX = (short)(this.offsetX - 12);
                  this.moveCode = 3;
               }

               this.state = 16;
               this.step = 0;
               break;
            case 19:
               // Picks a random side of the building to stand on before attacking in state 17.
               if (world.randomInt(10) >= 5) {
                  this.offsetX = (short)(this.offsetX + 12);
                  this.moveCode = 1;
               } else {
                  this.moveCode = 3;
                  this.offsetX = (short)(this.offsetX - 12);
               }

               this.state = 17;
               this.step = 0;
               break;
            case 21:
               // Makes up to 5 hops between nearby build spots, counted in secondaryIndex. The
               // packed spot holds x in the low byte and y in the high byte, and a negative value
               // means none.
               if (this.secondaryIndex < 5) {
                  this.secondaryIndex++;
                  short neighbor = world.findNearbyBuildSpot(this.cellX, this.cellY);
                  if (neighbor >= 0) {
                     this.setOrder((byte)(neighbor & 255), (byte)(neighbor >> 8), 21, 0, this.secondaryIndex);
                     break;
                  }
               }

               this.secondaryIndex = 0;
               this.chooseTask();
               break;
            case 22:
               this.chooseTask();
         }
      }
   }

   /**
    * Priority order is: top up resource 11 if below capacity, then with load chase a hostile
    * worker or take a building, otherwise go home.
    */
   void chooseTask() {
      if (this.getCapacity() > this.load) {
         // A negative result means no building of this side has resource 11 free.
         byte storage = world.findNearestFreeBuilding(this.side, 11, this.cellX, this.cellY);
         if (storage >= 0) {
            this.secondaryIndex = storage;
            this.releaseTarget(false);
            this.assign(world.buildings[storage], 2, 15);
            return;
         }
      }

      if (this.load > 0) {
         Unit2 enemy = world.findTarget(this.side, this);
         if (enemy != null) {
            this.releaseTarget(false);
            this.setOrder(enemy.cellX, enemy.cellY, 18, enemy.owner, 0);
            return;
         }

         // Returns 0 for none. Otherwise the building index is in the low byte.
         int buildingIndex = world.findBuildingFor(this);
         if (buildingIndex != 0) {
            this.releaseTarget(false);
            this.assign(world.buildings[buildingIndex & 255], 8, 8);
            return;
         }
      }

      // Units already idle at home are left alone, which also keeps releaseTarget from clearing
      // flags they no longer hold.
      if (this.state != 1) {
         this.releaseTarget(false);
         this.assign(world.castleOf(this.side), 0, 4);
      }
   }

   /**
    * Returns true when it has started a delivery (state 5) or a collection (state 7). With
    * fallbackHome set, it otherwise sends the unit home.
    */
   boolean findFreeTile(boolean fallbackHome) {
      // Round-robin scan that resumes after the last hit and checks at most 16 buildings per call.
      this.scanIndex = (byte)((this.scanIndex + 1) % world.buildings.length);
      Unit found = null;

      for (int i = 0; i < 16; i++) {
         Unit candidate = world.buildings[this.scanIndex];
         if (!candidate.isEmpty() && candidate.getTeam() == this.side) {
            found = candidate;
            break;
         }

         this.scanIndex = (byte)((this.scanIndex + 1) % world.buildings.length);
      }

      if (found != null) {
         // Bits 4 and 1 on the building keep it from issuing a new job. The job's high nibble names
         // the resource.
         byte job = !found.hasFlag(4) && !found.hasFlag(1) ? found.findBestTarget(-1) : 0;
         if (job != 0) {
            // Looks for the nearest building of this side, near the requesting building, that can
            // supply the resource the job asks for.
            this.secondaryIndex = world.findNearestFreeBuilding(this.side, job >> 4 & 15, found.col, found.row);
            if (this.secondaryIndex >= 0) {
               this.load = (byte)job;
               this.assign(world.buildings[this.secondaryIndex], 2, 5);
               found.flags |= 1;
               // assign made both indexes point at the source. tileIndex is then moved to the
               // consuming building, so state 5 reads from secondaryIndex and delivers to
               // tileIndex.
               this.tileIndex = found.owner;
               return true;
            }
         } else if (!found.hasFlag(2) && found.getStat(this.side, -1) != 0) {
            this.assign(found, 2, 7);
            return true;
         }
      }

      if (fallbackHome) {
         this.assign(world.castleOf(this.side), 0, 4);
      }

      return false;
   }

   /**
    * Maps the building's type to a tile type and search radius. Type 21 falls through to use tile
    * type 100 with radius 2.
    */
   private boolean tryCraft() {
      Unit building = world.buildings[this.tileIndex];
      // If the building is gone or carries bit 4, the unit gives up its work slot and heads home.
      if (!building.isEmpty() && !building.hasFlag(4)) {
         int type = building.getType();
         byte tileType = 0;
         byte radius = 1;
         switch (type) {
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
               tileType = (byte)(type - 10);
               radius = 2;
               break;
            case 17:
               tileType = 1;
               radius = 2;
               break;
            case 21:
               radius = 2;
            case 18:
            case 19:
               tileType = 100;
               break;
            case 20:
               tileType = 101;
               break;
            default:
               return false;
         }

         // A negative result means no matching tile is in range. Otherwise x is in the low byte
         // and y in the high byte.
         int tile = world.findTileNear(building.col, building.row, tileType, radius);
         if (tile < 0) {
            return false;
         } else if (building.attackUnit(1, this.side, this.kind, false) == 0) {
            return false;
         } else {
            // Walks to the tile in state 11 while keeping tileIndex on the building. Arrival leads
            // to state 12 (work the tile) and then state 13 (return).
            this.setOrder((byte)(tile & 255), (byte)(tile >> 8), 11, this.tileIndex, 0);
            return true;
         }
      } else {
         building.flags &= -9;
         building.partner = -1;
         this.assign(world.castleOf(this.side), 0, 4);
         return false;
      }
   }

   /**
    * One tick of the unit. Walking states go through updateAction, and work states count step up
    * to a delay before acting.
    */
   void act() {
      switch (this.state) {
         case 1:
            // The cooldown is shared by every unit of a side. While it is positive, no unit of
            // that side in state 1 takes a job, and taking one sets it to 16, or 8 for kind 2.
            if (world.cooldowns[this.side] > 0) {
               return;
            }

            switch (this.kind) {
               case 1:
                  if (this.findFreeTile(false)) {
                     world.cooldowns[this.side] = 16;
                  }
                  break;
               case 2: {
                  int buildingIndex = world.findBuildingFor(this);
                  if (buildingIndex != 0) {
                     this.assign(world.buildings[buildingIndex & 255], 16, 2);
                     world.cooldowns[this.side] = 8;
                  }
                  break;
               }
               case 11:
                  this.chooseTask();
                  break;
               default: {
                  int buildingIndex = world.findBuildingFor(this);
                  if (buildingIndex != 0) {
                     this.assign(world.buildings[buildingIndex & 255], 8, 8);
                     world.cooldowns[this.side] = 16;
                  }
               }
            }
         // State 1 falls through to this break.
         case 0:
         case 14:
            break;
         case 2:
         case 4:
         case 5:
         case 6:
         case 7:
         case 8:
         case 11:
         case 13:
         case 15:
         case 19:
         case 21:
         case 22:
            this.updateAction();
            break;
         case 3:
            if (!world.buildings[this.tileIndex].isEmpty() && world.buildings[this.tileIndex].getTeam() == this.side) {
               // Strikes once every 17 ticks: step counts 0 to 16, and the action runs and resets
               // it at 16.
               if (this.step < 16) {
                  this.step++;
                  return;
               }

               this.step = 0;
               byte capacity = this.getCapacity();
               byte result = world.buildings[this.tileIndex].attackUnit(capacity, this.side, this.kind, true);
               if (result == 0) {
                  return;
               }

               // A nonzero low nibble of the result earns experience. A nonzero high nibble ends
               // the attack on this building.
               if ((result & 15) != 0) {
                  this.addExperience(1);
               }

               if ((result >> 4 & 15) != 0) {
                  world.buildings[this.tileIndex].flags &= -17;
                  int nextBuilding = world.findBuildingFor(this);
                  if (nextBuilding != 0) {
                     this.assign(world.buildings[nextBuilding & 255], 16, 2);
                     return;
                  }

                  this.assign(world.castleOf(this.side), 0, 4);
               }
               return;
            }

            this.releaseTarget(false);
            this.assign(world.castleOf(this.side), 0, 4);
            break;
         // Retries tryCraft every tick until a tile trip starts or the building becomes unusable.
         case 9:
            this.tryCraft();
            break;
         case 10:
            // Falls through into state 20 after lowering the building's level each tick.
            world.buildings[this.tileIndex].decreaseLevel();
         case 20:
            if (!world.buildings[this.tileIndex].isEmpty() && !world.buildings[this.tileIndex].hasFlag(4)) {
               if (this.step < 16) {
                  this.step++;
               } else {
                  this.step = 0;
                  byte power = this.getCapacity();
                  byte outcome = world.buildings[this.tileIndex].attackUnit(power, this.side, this.kind, true);
                  if ((outcome & 15) != 0) {
                     this.addExperience(1);
                  } else if (this.state == 10 && outcome == 0) {
                     this.chooseTask();
                  }
               }
            } else {
               this.releaseTarget(false);
               this.assign(world.castleOf(this.side), 0, 4);
            }
            break;
         case 12:
            // The building must still exist and lack bit 4, or the unit leaves its slot and goes
            // home.
            if (world.buildings[this.tileIndex].isEmpty() || world.buildings[this.tileIndex].hasFlag(4)) {
               this.releaseTarget(false);
               this.assign(world.castleOf(this.side), 0, 4);
               return;
            }

            if (this.step < 16) {
               this.step++;
               return;
            }

            this.step = 0;
            int amount;
            int tile;
            switch (this.kind) {
               case 3:
                  this.addExperience(1);
                  tile = world.tiles[this.targetY][this.targetX];
                  // Kind 3 takes at most capacity from a 2-bit amount stored at bit 16 of the
                  // tile. Amount 3 with capacity 2 gives load 2, then 0x20 after the shift below.
                  amount = tile >> 16 & 3;
                  this.load = this.getCapacity();
                  if (this.load > amount) {
                     this.load = (byte)amount;
                  }

                  // The remainder subtracts the full capacity, not the amount taken. When
                  // something remains it is written back at bit 16; otherwise the tile is
                  // rewritten with the other mask.
                  amount -= this.getCapacity();
                  int newTile;
                  if (amount > 0) {
                     newTile = tile & -1073938433 | amount << 16 | 1073741824;
                  } else {
                     newTile = tile & -2147418113;
                  }

                  world.tiles[this.targetY][this.targetX] = newTile;
                  // The amount moves into the high nibble before load is carried back and applied
                  // in state 13.
                  this.load = (byte)(this.load << 4);
                  this.addExperience(1);
                  this.assign(world.buildings[this.tileIndex], 0, 13);
                  break;
               case 4:
                  tile = world.tiles[this.targetY][this.targetX];
                  // Kind 4 works the same way with a wider amount field at bit 16.
                  amount = tile >> 16 & 16383;
                  this.load = this.getCapacity();
                  if (this.load > amount) {
                     this.load = (byte)amount;
                  }

                  amount -= this.getCapacity();
                  int updatedTile;
                  if (amount > 0) {
                     updatedTile = tile & -1073676289 | amount << 16;
                  } else {
                     updatedTile = tile & -1073741569;
                  }

                  world.tiles[this.targetY][this.targetX] = updatedTile;
                  this.load = (byte)(this.load << 4);
                  this.addExperience(1);
                  this.assign(world.buildings[this.tileIndex], 0, 13);
                  break;
               case 5:
               case 10:
               case 11:
               default:
                  break;
               case 6:
               case 7:
               case 8:
                  // Kinds 6 to 8 take the tile's low byte, except kind 6, which always writes 5.
                  tile = world.tiles[this.targetY][this.targetX] & 255;
                  if (this.kind == 6) {
                     tile = 5;
                  }

                  // Keeps only bit 31, the visited mark, before writing the building index, the
                  // kind-derived value and the low byte.
                  world.tiles[this.targetY][this.targetX] &= Integer.MIN_VALUE;
                  world.tiles[this.targetY][this.targetX] |= this.tileIndex << 23 | this.kind - 6 + 25 << 8 | tile;
                  this.addExperience(1);
                  this.load = 0;
                  this.assign(world.buildings[this.tileIndex], 0, 13);
                  break;
               case 9:
                  this.addExperience(1);
                  this.load = 0;
                  // Kind 9 only sets fixed bits on the tile and carries nothing back.
                  world.tiles[this.targetY][this.targetX] |= 65792;
                  this.assign(world.buildings[this.tileIndex], 0, 13);
            }
            break;
         case 16: {
            // Retreats home once load drops below capacity / 8. Capacity 16 gives 2, so load 1
            // retreats.
            if (this.load < this.getCapacity() >> 3) {
               this.assign(world.castleOf(this.side), 0, 4);
               return;
            }

            if (!this.isHostileTo(world.workers[this.tileIndex], true)) {
               this.chooseTask();
               return;
            }

            // Hits every 8 ticks for max(1, load * strength / 600). Load 20 with strength 60 deals
            // 2.
            if (this.step < 7) {
               this.step++;
               return;
            } else {
               this.step = 0;
               int damage = Math.max(1, this.load * this.strength / 600);
               world.workers[this.tileIndex].consumeLoad((byte)damage, this.owner, false);
            }
            break;
         }
         case 17: {
            // Keeps attacking only while the building exists and belongs to another side.
            if (!world.buildings[this.tileIndex].isEmpty() && world.buildings[this.tileIndex].getTeam() != this.side) {
               if (this.step < 7) {
                  this.step++;
                  return;
               }

               this.step = 0;
               int damage = Math.max(1, this.load * this.strength / 600);
               world.buildings[this.tileIndex].takeDamage((byte)damage, this.owner, false);
            } else {
               this.chooseTask();
            }
            break;
         }
         case 18:
            this.updateAction();
      }
   }

   /**
    * Unlike assign, this sets no building flag and always runs, so it can target any cell with
    * explicit indexes.
    */
   void setOrder(int targetX, int targetY, int state, int tileIndex, int secondaryIndex) {
      this.state = (byte)state;
      this.step = 0;
      this.targetX = (byte)targetX;
      this.targetY = (byte)targetY;
      this.secondaryIndex = (byte)secondaryIndex;
      this.tileIndex = (byte)tileIndex;
      this.moveCode = (byte)(this.chooseDirection(this.targetX, this.targetY, -1) | (world.isTerrainOk(this.cellX, this.cellY, 0) ? 3 : 7) << 4);
   }

   void assign(Unit building, int flag, int newState) {
      // A go-home order given to a unit already idle at home does nothing, so no flag is set and
      // its state is kept.
      if (newState != 4 || this.state != 1) {
         building.flags |= flag;
         this.state = (byte)newState;
         this.step = 0;
         this.targetX = building.col;
         this.targetY = building.row;
         // Both indexes point at the building. Callers that need a separate source or destination
         // overwrite one afterwards.
         this.secondaryIndex = this.tileIndex = building.owner;
         this.moveCode = (byte)(this.chooseDirection(this.targetX, this.targetY, -1) | (world.isTerrainOk(this.cellX, this.cellY, 0) ? 3 : 7) << 4);
      }
   }

   /**
    * Orders units by row ascending. Within a row, a larger cellX comes first. Same row, this x 5
    * and other x 3 gives -1.
    */
   byte comparePosition(Unit2 other) {
      if (this.cellY < other.cellY) {
         return -1;
      } else if (this.cellY == other.cellY) {
         if (this.cellX > other.cellX) {
            return -1;
         } else {
            return (byte)(this.cellX == other.cellX ? 0 : 1);
         }
      } else {
         return 1;
      }
   }

   /**
    * Callers add at most 9 from a value of at most 100, so the byte cannot overflow. Level stops
    * at 10, but experience still resets.
    */
   void addExperience(int amount) {
      this.experience = (byte)(this.experience + amount);
      if (this.experience > 100) {
         this.experience = 0;
         if (this.level < 10) {
            this.level++;
            if (this.side == 0) {
               world.screen.showMessage(this.name + GameWorld.texts[6]);
            }
         }
      }
   }

   /**
    * Allows 8 pixels of margin horizontally, 8 above viewTop and 20 below viewBottom.
    */
   protected boolean isOnScreen(int x, int y) {
      switch (this.state) {
         case 0:
         case 1:
         case 14:
            return false;
         default:
            x += this.offsetX;
            if (x >= -8 && x <= Screen.screenWidth + 8) {
               y += this.offsetY;
               return y >= world.viewTop - 8 && y <= world.viewBottom + 20;
            } else {
               return false;
            }
      }
   }

   /**
    * Only kind 11 is affected. Each hit removes at least 1 from load, and at zero the unit is
    * beaten.
    */
   void consumeLoad(byte amount, byte attacker, boolean byBuilding) {
      if (this.kind == 11) {
         if (amount < 1) {
            amount = 1;
         }

         this.load -= amount;
         if (this.load <= 0) {
            // The winner's side is the attacking building's team or the attacking worker's side.
            byte newSide = byBuilding ? world.buildings[attacker].getTeam() : world.workers[attacker].side;
            this.load = 0;
            if (byBuilding) {
               byte partner = world.buildings[attacker].partner;
               if (partner >= 0) {
                  world.workers[partner].addExperience(4);
               }
            } else {
               world.workers[attacker].addExperience(9);
               // When randomInt(3) returns 1, the beaten unit joins the attacker's side, and a
               // message is shown if the player's side is involved.
               if (world.randomInt(3) == 1) {
                  if (newSide == 0) {
                     // texts[0] holds one character per side, picked by the side index.
                     String[] args = new String[]{GameWorld.texts[0].substring(this.side, this.side + 1), this.name};
                     world.screen.showMessage(GameWorld.formatText(GameWorld.texts[14], args));
                  } else if (this.side == 0) {
                     String[] args = new String[]{this.name, GameWorld.texts[0].substring(newSide, newSide + 1)};
                     world.screen.showMessage(GameWorld.formatText(GameWorld.texts[29], args));
                  }

                  this.side = newSide;
               }
            }

            // Goes home to the castle of its current side, which may be the new one after
            // switching.
            this.assign(world.castleOf(this.side), 0, 4);
         } else if (byBuilding) {
            // A hit from a building makes the unit fight back in state 19 unless it is already
            // fighting. A hit from a worker starts a chase in state 18 unless it is already in
            // melee.
            if (this.state == 16 || this.state == 17) {
               return;
            }

            this.setOrder(world.buildings[attacker].col, world.buildings[attacker].row, 19, attacker, 0);
         } else if (this.state != 16) {
            this.setOrder(world.workers[attacker].cellX, world.workers[attacker].cellY, 18, attacker, 0);
         }
      }
   }

   /**
    * Returns a direction from the signs of dx and dy: 2 when the target row is greater, otherwise
    * 0; 3 when the column is greater, otherwise 1. With dx and dy both 0 it returns 0.
    */
   private byte chooseDirection(int targetCol, int targetRow, int reverseDirection) {
      int dx = targetCol - this.cellX;
      int dy = targetRow - this.cellY;
      if (dx == 0) {
         return (byte)(dy > 0 ? 2 : 0);
      } else if (dy == 0) {
         return (byte)(dx > 0 ? 3 : 1);
      } else {
         // For a diagonal target it tries the horizontal step first, then the vertical, and takes
         // the first in-bounds cell with passable terrain.
         byte[] candidates = new byte[]{(byte)(dx > 0 ? 3 : 1), (byte)(dy > 0 ? 2 : 0)};

         for (int i = 0; i < candidates.length; i++) {
            int nextX = this.cellX + GameWorld.dirOffsets[candidates[i]][0];
            int nextY = this.cellY + GameWorld.dirOffsets[candidates[i]][1];
            if (!world.isOutOfBounds(nextX, nextY) && world.isTerrainOk(nextX, nextY, 0)) {
               return candidates[i];
            }
         }

         // If neither neighbor is usable, it takes the longer axis. For dx 2 and dy -5 that gives
         // 0.
         return Math.abs(dx) > Math.abs(dy) ? candidates[0] : candidates[1];
      }
   }
}
