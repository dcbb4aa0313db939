/*
 * Holds every live actor of a round and runs their per-frame physics, drawing and pairwise
 * interactions. updateObjects first removes or parks actors marked with flag 8, then moves the
 * rest in sub-steps under gravity, wind, jet thrust and a pull toward a screen target, each chosen
 * by flag bits. renderObjects works out each actor's screen position, lets it update, paints what
 * is on screen and rebuilds drawOrder, which resolveCollisions then scans pair by pair, so it must
 * run after renderObjects in the same frame. Overlapping pairs are dispatched by their two mode
 * values to the private handlers, which change flags, states, health and velocity. gravity, wind
 * and jetThrust are static, so they are shared by every actor and every manager.
 */
package game2;

import javax.microedition.lcdui.Graphics;

public final class ObjectManager {
   /**
    * Sets the static gravity to (0, 198.1) and wind to zero, so each new manager resets both for
    * all actors; jetThrust keeps whatever was last stored in it.
    */
   public ObjectManager(GameCanvas game, GameData gameData) {
      this.game = game;
      this.gameData = gameData;
      gravity = new Vec2(FixedMath.fromInt(0), FixedMath.parse("198.1"));
      wind = new Vec2(FixedMath.fromInt(0), FixedMath.fromInt(0));
      this.objects = new ObjectList(40, 10);
      this.drawOrder = new ObjectList(40, 10);
   }

   public final void addObject(Actor actor) {
      this.objects.add(actor);
   }

   public final Actor topObject() {
      return (Actor)this.objects.get(this.objects.size - 1);
   }

   /**
    * Runs once per frame with delta in FixedMath units. Actors flagged 8 leave the simulation
    * here: kind 0 actors stay in the list and are put in state 5, and every other kind is removed.
    * Both get flag 2048, so allFinished and resolveCollisions treat them as done.
    */
   public final void updateObjects(int delta) {
      for(int index = 0; index < this.objects.size; ++index) {
         Actor actor;
         if ((actor = (Actor)this.objects.get(index)) != null) {
            if ((actor.flags & 8) == 8) {
               actor.flags |= 2048;
               if (actor.kind != 0) {
                  // The index is decremented after removal so that the actor shifted into this
                  // slot is not skipped.
                  this.objects.removeAt(index--);
                  System.gc();
               } else {
                  actor.setState(5);
               }
            } else {
               int steps;
               int stepDelta = delta;
               // Split the time step into sub-steps of at most 0.1.
               if ((steps = FixedMath.toInt(FixedMath.div(delta, FixedMath.parse("0.1"))) + 1) != 0) {
                  // Example: a delta of 0.25 gives 0.25/0.1 = 2.5, whole part 2, so 3 sub-steps of
                  // about 0.083 each; a delta below 0.1 runs as a single step.
                  stepDelta = FixedMath.div(delta, FixedMath.fromInt(steps));
               }

               for(int step = 0; step < steps; ++step) {
                  // Acceleration is cleared on every sub-step so that forces are summed afresh.
                  // Flag 64 opts out of gravity, flag 32 opts out of wind, and flag 2097152 opts
                  // in to jetThrust.
                  actor.body.resetAcceleration();
                  if ((actor.flags & 64) != 64) {
                     actor.body.applyForce(gravity);
                  }

                  if ((actor.flags & 32) != 32) {
                     actor.body.applyForce(wind);
                  }

                  if ((actor.flags & 2097152) == 2097152) {
                     actor.body.applyForce(jetThrust);
                  }

                  if ((actor.flags & 262144) == 262144) {
                     Vec2 pull = new Vec2();
                     // The pull is four times the offset from the actor to the screen target, so
                     // it grows with distance; an actor 10 units left of the target gets a force
                     // of 40 toward it.
                     pull.x = FixedMath.sub(FixedMath.fromInt(GameScreen2.targetX), actor.body.position.x) << 2;
                     pull.y = FixedMath.sub(FixedMath.fromInt(GameScreen2.targetY), actor.body.position.y) << 2;
                     actor.body.applyForce(pull);
                  }

                  switch(actor.kind) {
                  case 0:
                     // Kind 0 actors in state 4 or 5 lose horizontal velocity and acceleration
                     // before moving, so only vertical motion remains.
                     if (actor.state == 5 || actor.state == 4) {
                        actor.body.velocity.x = 0;
                        actor.body.acceleration.x = 0;
                     }

                     actor.body.move(actor, stepDelta);
                     // Bit 1048576 is cleared after each move step.
                     actor.flags &= -1048577;
                     break;
                  case 1:
                  case 6:
                  case 7:
                  case 8:
                  case 12:
                  case 13:
                  case 14:
                  case 15:
                  case 16:
                  case 17:
                  case 18:
                  case 19:
                  case 20:
                  case 21:
                  case 22:
                  case 23:
                     // These kinds use slide instead of move. Any kind not listed still has forces
                     // applied but is never advanced.
                     actor.body.slide(actor, stepDelta);
                     break;
                  default:
                     break;
                  }
               }
            }
         }
      }

   }

   /**
    * The screen position is the integer world position minus the actor's pivot and the camera
    * offset. An actor with a sheet is painted when it lies within one tile of the screen edges, or
    * anywhere when it has flag 128; an actor without a sheet uses its width and height for the
    * same test. Every non-null actor, painted or not, goes into drawOrder and is counted in
    * drawnCount. An exception ends the pass silently, leaving drawOrder holding only the actors
    * reached so far.
    */
   public final void renderObjects(Graphics graphics, int cameraX, int cameraY) {
      int offset = 0;

      try {
         this.drawOrder.clear();
         this.drawnCount = 0;

         for(int index = 0; index < this.objects.size; ++index) {
            Actor actor;
            if ((actor = (Actor)this.objects.get(index)) != null) {
               actor.screenX = FixedMath.toInt(actor.body.position.x) - actor.pivotX - cameraX;
               actor.screenY = FixedMath.toInt(actor.body.position.y) - actor.pivotY - cameraY;
               // update runs before the visibility test, so off-screen actors still get their
               // per-frame logic.
               actor.update(this);
               if (actor.sheet != null) {
                  if (actor.screenX >= -actor.sheet.tileWidth && actor.screenX <= GameCanvas.screenWidth && actor.screenY >= -actor.sheet.tileHeight && actor.screenY <= GameCanvas.screenHeight) {
                     actor.paint(graphics, GameCanvas.screenWidth, GameCanvas.screenHeight);
                  } else if ((actor.flags & 128) == 128) {
                     actor.paint(graphics, GameCanvas.screenWidth, GameCanvas.screenHeight);
                  }
               } else if (actor.screenX >= -actor.width && actor.screenX <= GameCanvas.screenWidth && actor.screenY >= -actor.height && actor.screenY <= GameCanvas.screenHeight) {
                  actor.paint(graphics, GameCanvas.screenWidth, GameCanvas.screenHeight);
               }

               this.drawOrder.add(actor);
               ++this.drawnCount;
            }
         }
      } catch (Exception e) {
      }

   }

   /**
    * Returns false as soon as any actor carries flag 32768 without flag 2048, so only actors
    * marked with 32768 hold up the result; an empty list gives true.
    */
   public final boolean allFinished() {
      boolean finished = true;

      for(int index = 0; index < this.objects.size; ++index) {
         Actor actor;
         if (((actor = (Actor)this.objects.get(index)).flags & 32768) == 32768 && (actor.flags & 2048) != 2048) {
            finished = false;
         }

         if (!finished) {
            break;
         }
      }

      return finished;
   }

   /**
    * Rejects a spot that is closer than a kind-dependent distance to any existing actor: 80 for
    * kind 0, nearRange plus 10 (that is 50) for kind 12, and 30 for kind 21. Other kinds compare
    * against 0. An empty list accepts every spot.
    */
   public final boolean canPlace(int x, int y, int kind) {
      Vec2 point = new Vec2(FixedMath.fromInt(x), FixedMath.fromInt(y));
      int minDistance = 0;

      for(int index = 0; index < this.objects.size; ++index) {
         Actor actor = (Actor)this.objects.get(index);
         switch(kind) {
         case 0:
            minDistance = FixedMath.fromInt(80);
            break;
         case 12:
            minDistance = nearRange + FixedMath.fromInt(10);
            break;
         case 21:
            minDistance = FixedMath.fromInt(30);
            break;
         default:
            break;
         }

         if (Vec2.distance(point, actor.body.position) < minDistance) {
            return false;
         }
      }

      return true;
   }

   /**
    * Works on drawOrder as filled by the last renderObjects call and visits each unordered pair
    * once, with the later actor always in the other role. With fewer than two actors nothing can
    * touch, so the method returns at once.
    */
   public final void resolveCollisions() {
      if (this.drawnCount < 2) {
         return;
      }

      for(int index = 0; index < this.drawOrder.size - 1; ++index) {
         Actor current;
         if ((current = (Actor)this.drawOrder.get(index)).kind == 0) {
            // Bit 1048576 is cleared on each kind 0 actor before its pairs are checked.
            current.flags &= -1048577;
         }

         for(int otherIndex = index + 1; otherIndex < this.drawnCount; ++otherIndex) {
            Actor other = (Actor)this.drawOrder.get(otherIndex);
            if (current.kind == 0 && other.kind == 12) {
               // A kind 0 actor within nearRange (40) of a kind 12 actor sets flag 512 on it. The
               // per-axis box test skips the distance calculation for pairs that are clearly too
               // far apart. This check runs whether or not the pair passes the mode table below.
               int dx = current.body.position.x - other.body.position.x;
               int dy = current.body.position.y - other.body.position.y;
               if (dx < -nearRange || dx > nearRange || dy < -nearRange || dy > nearRange) {
                  continue;
               }

               if (Vec2.distance(current.body.position, other.body.position) < nearRange) {
                  other.flags |= 512;
               }
            }

            int collides = 0;
            // Decide from both modes whether the pair can interact.
            modeCheck: {
               switch(current.mode) {
               case 1:
                  switch(other.mode) {
                  case 1:
                  case 2:
                  case 3:
                  case 4:
                  case 5:
                     collides = 1;
                     break;
                  default:
                     break;
                  }
                  break modeCheck;
               case 2:
                  switch(other.mode) {
                  case 1:
                  case 3:
                  case 4:
                     collides = 1;
                     break;
                  default:
                     break;
                  }
                  break modeCheck;
               case 3:
                  switch(other.mode) {
                  case 1:
                  case 2:
                  case 4:
                  case 5:
                     collides = 1;
                     break;
                  default:
                     break;
                  }
                  break modeCheck;
               case 4:
                  switch(other.mode) {
                  case 1:
                  case 2:
                  case 3:
                  case 4:
                  case 5:
                     collides = 1;
                     break;
                  default:
                     break;
                  }
                  break modeCheck;
               case 5:
                  switch(other.mode) {
                  case 1:
                  case 3:
                  case 4:
                     collides = 1;
                     break;
                  default:
                     break;
                  }
                  break;
               case 6:
                  break;
               default:
                  break modeCheck;
               }

               // Only current modes 5 and 6 reach this switch. For mode 6 it is the whole table,
               // giving collisions with other modes 1, 3 and 4; any other current mode, including
               // 0, is decided above.
               switch(other.mode) {
               case 1:
               case 3:
               case 4:
                  collides = 1;
                  break;
               default:
                  break;
               }
            }

            // Actors marked for removal (flag 8) or done (flag 2048) never collide, whatever the
            // table said.
            if ((current.flags & 8) == 8 || (other.flags & 8) == 8) {
               collides = 0;
            }

            if ((current.flags & 2048) == 2048 || (other.flags & 2048) == 2048) {
               collides = 0;
            }

            // A mode-2 actor younger than five frame durations ignores mode-1 actors, on either
            // side of the pair; with a frameDuration of 50 ms that grace period is 250 ms.
            if (current.mode == 2 && other.mode == 1 && collides != 0 || current.mode == 1 && other.mode == 2 && collides != 0) {
               if (current.mode == 2) {
                  if (System.currentTimeMillis() - current.startTime < this.game.frameDuration * 5L) {
                     collides = 0;
                  }
               } else if (System.currentTimeMillis() - other.startTime < this.game.frameDuration * 5L) {
                  collides = 0;
               }
            }

            // The table only says that the pair may interact; collide still tests whether their
            // boxes overlap.
            if (collides != 0) {
               this.collide(current, other);
            }
         }
      }

   }

   /**
    * Each box starts at the integer position minus radiusX and radiusY and spans width and height.
    * The strict comparisons mean boxes that only touch at an edge still count as overlapping.
    * Overlapping pairs are dispatched on the first actor's mode and then on the second's, and each
    * handler receives its actors in a fixed role order, so a pair reaches the same handler in
    * either order.
    */
   private void collide(Actor first, Actor second) {
      int firstX = FixedMath.toInt(first.body.position.x) - first.radiusX;
      int firstY = FixedMath.toInt(first.body.position.y) - first.radiusY;
      int secondX = FixedMath.toInt(second.body.position.x) - second.radiusX;
      int secondY = FixedMath.toInt(second.body.position.y) - second.radiusY;
      if (firstX + first.width < secondX) {
         return;
      } else if (secondX + second.width < firstX) {
         return;
      } else if (firstY + first.height < secondY) {
         return;
      } else if (secondY + second.height < firstY) {
         return;
      } else {
         switch(first.mode) {
         case 0:
            return;
         case 1:
            switch(second.mode) {
            case 0:
               return;
            case 1:
               repelPair(first, second);
               return;
            case 2:
               applyHit(first, second);
               return;
            case 3:
               collectPickup(first, second);
               return;
            case 4:
               triggerMine(second);
               return;
            case 5:
               // A mode-5 actor acts only while its frame is 1.
               if (second.frame == 1) {
                  this.applyImpulse(first, second);
                  return;
               }
               break;
            default:
               break;
            }

            return;
         case 2:
            switch(second.mode) {
            case 0:
               return;
            case 1:
               applyHit(second, first);
               return;
            case 2:
               return;
            case 3:
               blowUpPair(first, second);
               return;
            case 4:
               detonate(first);
               return;
            default:
               return;
            }
         case 3:
            switch(second.mode) {
            case 0:
               return;
            case 1:
               collectPickup(second, first);
               return;
            case 2:
               blowUpPair(second, first);
               return;
            case 3:
               return;
            case 4:
               return;
            case 5:
               if (second.frame == 1) {
                  this.spawnEffect(first);
                  return;
               }
               break;
            default:
               break;
            }

            return;
         case 4:
            switch(second.mode) {
            case 0:
               return;
            case 1:
               triggerMine(first);
               return;
            case 2:
               detonate(second);
               return;
            case 3:
               return;
            case 4:
               return;
            case 5:
               if (second.frame == 1) {
                  applyBlast(first, second);
                  return;
               }
               break;
            default:
               break;
            }

            return;
         case 5:
            if (first.frame == 1) {
               switch(second.mode) {
               case 0:
                  return;
               case 1:
                  this.applyImpulse(second, first);
                  return;
               case 2:
                  return;
               case 3:
                  this.spawnEffect(second);
                  return;
               case 4:
                  applyBlast(second, first);
               default:
               }
            }
         default:
         }
      }
   }

   /**
    * Called for the mode-2 actor when it meets a mode-4 actor. Kinds 1, 13, 20 and 23 go to state
    * 1; other kinds are left alone.
    */
   private static void detonate(Actor actor) {
      switch(actor.kind) {
      case 1:
      case 13:
      case 20:
      case 23:
         actor.setState(1);
      default:
      }
   }

   /**
    * Called with the mode-1 actor as attacker and the mode-2 actor as target. Nothing happens if
    * the attacker already has flag 512; otherwise kinds 1, 13, 20 and 23 go to state 1 and kind 18
    * goes to state 2.
    */
   private static void applyHit(Actor attacker, Actor target) {
      if ((attacker.flags & 512) == 512) {
         return;
      }

      switch(target.kind) {
      case 1:
      case 13:
      case 20:
      case 23:
         target.setState(1);
         break;
      case 18:
         target.setState(2);
      }

   }

   /**
    * Both actors get flag 8, so the next updateObjects removes them or parks them. The first
    * actor, which is the mode-2 one, then fires with the argument 2 at its own integer position.
    */
   private static void blowUpPair(Actor first, Actor second) {
      first.flags |= 8;
      second.flags |= 8;
      first.fire(FixedMath.toInt(first.body.position.x), FixedMath.toInt(first.body.position.y), (byte)2);
   }

   /**
    * Acts only when one side is in state 15. The other side loses 30 from healthChange, gets flag
    * 512 so it is hit only once, and is pushed away with strength 100 if it is the second actor or
    * 50 if it is the first.
    */
   private static void repelPair(Actor first, Actor second) {
      if (first.state == 15) {
         if ((second.flags & 512) == 512) {
            return;
         }

         second.flags |= 512;
         second.healthChange -= 30;
         pushApart(second, first, FixedMath.parse("100"));
      } else if (second.state == 15) {
         if ((first.flags & 512) == 512) {
            return;
         }

         first.flags |= 512;
         first.healthChange -= 30;
         pushApart(first, second, FixedMath.parse("50"));
      }

   }

   /**
    * The pickup is always flagged 8 for removal, even when the collector is not kind 0 and gains
    * nothing. Kinds 6 and 7 add one unit to the team's ammo slot at pickup.count only when that
    * slot holds 0 to 98, so negative counts stay unchanged and 99 is the cap. The message is shown
    * either way.
    */
   private static void collectPickup(Actor collector, Actor pickup) {
      pickup.flags |= 8;
      if (collector.kind == 0) {
         switch(pickup.kind) {
         case 6:
         case 7:
            if (GameData.teams[collector.teamIndex].ammo[pickup.count] >= 0 && GameData.teams[collector.teamIndex].ammo[pickup.count] < 99) {
               ++GameData.teams[collector.teamIndex].ammo[pickup.count];
            }

            GameScreen2.setMessage(" 1 x " + GameData.itemNames[pickup.count], (byte)3);
            break;
         case 8:
            // Adds 25, capped at 200: a value of 190 becomes 215 and is cut back to 200. The
            // badges are then refreshed.
            collector.value += 25;
            if (collector.value > 200) {
               collector.value = 200;
            }

            collector.renderBadges();
         default:
         }
      }

   }

   /**
    * Only kind 12 actors react, by setting flag 512 once; nearby kind 0 actors set the same flag
    * in resolveCollisions.
    */
   private static void triggerMine(Actor actor) {
      if ((actor.flags & 512) == 512) {
         return;
      }

      switch(actor.kind) {
      case 12:
         actor.flags |= 512;
      default:
      }
   }

   /**
    * Damage falls off with distance. The distance is scaled by 0.7, divided by half the blast
    * width, subtracted from 1 and multiplied by elevation. For example, with width 60 and distance
    * 20, 14/30 gives a falloff of about 0.53, and an elevation of -40 then gives -21. A result of
    * 0 or more is replaced by the negative of randomRange(4, 15).
    */
   private void applyImpulse(Actor target, Actor blast) {
      if ((blast.flags & 512) == 512) {
         return;
      }

      int distance = FixedMath.mul(Vec2.distance(target.body.position, blast.body.position), FixedMath.parse("0.7"));
      int falloff = FixedMath.fromInt(1) - FixedMath.div(distance, FixedMath.fromInt(blast.width >> 1));
      int amount;
      if ((amount = FixedMath.toInt(FixedMath.mul(FixedMath.fromInt(blast.elevation), falloff))) >= 0) {
         amount = -this.gameData.randomRange(4, 15);
      }

      target.healthChange += amount;
      // The target gets flag 512 and the camera focus moves to it. The push strength follows the
      // blast kind: 10 for kind 2, 22 for kind 3 and 40 for kind 4.
      target.flags |= 512;
      switch(blast.kind) {
      case 2:
         pushApart(target, blast, FixedMath.parse("10"));
         break;
      case 3:
         pushApart(target, blast, FixedMath.parse("22"));
         break;
      case 4:
         pushApart(target, blast, FixedMath.parse("40"));
      }

      GameScreen2.focusActor = target;
   }

   /**
    * The actor is flagged for removal, a terrain piece is added at its position with the arguments
    * 2 and true, and a new Actor built at the same point joins objects for later passes.
    */
   private void spawnEffect(Actor actor) {
      actor.flags |= 8;
      this.gameData.terrain.tryAddPiece((short)FixedMath.toInt(actor.body.position.x), (short)FixedMath.toInt(actor.body.position.y), (byte)2, true);
      this.addObject(new Actor(this.game, this.gameData, 3, FixedMath.toInt(actor.body.position.x), FixedMath.toInt(actor.body.position.y), 1, (byte)0));
   }

   /**
    * Kind 12 targets are pushed using the same kind-to-strength table as applyImpulse; kind 21
    * targets go to state 1.
    */
   private static void applyBlast(Actor target, Actor blast) {
      switch(target.kind) {
      case 12:
         switch(blast.kind) {
         case 2:
            pushApart(target, blast, FixedMath.parse("10"));
            break;
         case 3:
            pushApart(target, blast, FixedMath.parse("22"));
            break;
         case 4:
            pushApart(target, blast, FixedMath.parse("40"));
         }
         break;
      case 21:
         target.setState(1);
      }

   }

   /**
    * The distance is held at 10 or more so that close pairs are not divided by a tiny value. On
    * each axis, the push is the source width over the distance, times the axis offset over the
    * distance, times the strength. The y offset is measured from 10 units above the target, so the
    * push leans upward. For example, with source width 40 and the target 20 units to the right at
    * the same height, scale is 2; x gains 2 times strength and y gains (-10/20) × 2 = -1 times
    * strength.
    */
   private static void pushApart(Actor target, Actor source, int strength) {
      int dirX = 0;
      int dirY = 0;
      int pushX = 0;
      int pushY = 0;
      int distance;
      if ((distance = Vec2.distance(target.body.position, source.body.position)) < FixedMath.parse("10")) {
         distance = FixedMath.parse("10");
      }

      int scale = FixedMath.div(FixedMath.fromInt(source.width), distance);
      pushX = FixedMath.mul(scale, FixedMath.div(target.body.position.x - source.body.position.x, distance));
      target.body.velocity.x += FixedMath.mul(strength, pushX);
      pushY = FixedMath.mul(scale, FixedMath.div(target.body.position.y - FixedMath.fromInt(10) - source.body.position.y, distance));
      target.body.velocity.y += FixedMath.mul(strength, pushY);
   }

   public ObjectList objects;
   /**
    * Rebuilt by renderObjects and read by resolveCollisions.
    */
   public ObjectList drawOrder;
   /**
    * Number of actors added to drawOrder in the last renderObjects pass.
    */
   private int drawnCount;
   public static Vec2 gravity;
   public static Vec2 jetThrust = new Vec2(FixedMath.fromInt(0), FixedMath.fromInt(0));
   public static Vec2 wind;
   /**
    * 40 units: the trigger radius around kind 12 actors and the base of their placement spacing.
    */
   public static final int nearRange;

   static {
      nearRange = FixedMath.fromInt(40);
   }

   private GameCanvas game;
   private GameData gameData;
}
