/*
 * Integrates one actor's motion per frame against the terrain collision bitmap. applyForce
 * accumulates forces into acceleration, and resetAcceleration clears them. move and slide add
 * acceleration divided by scale, times dt, to velocity, clamp it, then advance the position in
 * sub-steps of about one unit of path, testing each against Terrain.collisionBits. move handles
 * walking actors with step-up over low ledges, fall damage and state changes; slide handles bodies
 * that either stop or bounce on contact. Both report results through the actor's flags.
 */
package game2;

public final class Trajectory {
    public Vec2 position = new Vec2();
    public Vec2 velocity = new Vec2();
    public Vec2 acceleration = new Vec2();
    /**
     * Divisor applied to acceleration before it is added to velocity, so a larger scale makes the
     * same force act more weakly.
     */
    public int scale;

    /**
     * Velocity and acceleration start at zero from Vec2's default constructor.
     */
    public Trajectory(GameData data, Vec2 initialPos, int scale) {
        this.scale = scale;
        this.position.x = initialPos.x;
        this.position.y = initialPos.y;
    }

    /**
     * Forces keep adding up until resetAcceleration is called.
     */
    public final void applyForce(Vec2 force) {
        this.acceleration.x = FixedMath.add(this.acceleration.x, force.x);
        this.acceleration.y = FixedMath.add(this.acceleration.y, force.y);
    }

    public final void resetAcceleration() {
        this.acceleration.x = FixedMath.fromInt(0);
        this.acceleration.y = FixedMath.fromInt(0);
    }

    /**
     * Velocity changes by acceleration/scale*dt before any clamping, so the clamps below bound the
     * new velocity.
     */
    public final void move(Actor worm, int dt) {
    	this.velocity.x = FixedMath.add(this.velocity.x, FixedMath.mul(FixedMath.div(this.acceleration.x, this.scale), dt));
        this.velocity.y = FixedMath.add(this.velocity.y, FixedMath.mul(FixedMath.div(this.acceleration.y, this.scale), dt));
       
        // Each velocity axis is held to -400..400; position x to -200..584, and y only from below
        // at -200. Positions are clamped before this frame's movement, so the loop can still carry
        // them past these limits until the next call.
        int maxVelocity = FixedMath.fromInt(400);
        int minVelocity = FixedMath.fromInt(-400);
        int maxPosX = FixedMath.fromInt(584);
        int minPosX = FixedMath.fromInt(-200);

        if (this.velocity.x > maxVelocity) {
            this.velocity.x = maxVelocity;
        }

        if (this.velocity.y > maxVelocity) {
            this.velocity.y = maxVelocity;
        }

        if (this.velocity.x < minVelocity) {
            this.velocity.x = minVelocity;
        }

        if (this.velocity.y < minVelocity) {
            this.velocity.y = minVelocity;
        }

        if (this.position.x > maxPosX) {
            this.position.x = maxPosX;
        }

        if (this.position.x < minPosX) {
            this.position.x = minPosX;
        }

        if (this.position.y < minPosX) {
            this.position.y = minPosX;
        }

        // step is the path length this frame, and the loop runs its whole-number part of times.
        // Each pass moves velocity*dt/step, about one unit, so fast bodies are tested at every
        // unit instead of skipping thin walls. e.g. a path of 5 gives five passes of one fifth
        // each. A path under one unit runs no pass and does not move.
        int step = FixedMath.mul(this.velocity.length(), dt);
        Vec2 newPos = new Vec2();
        int bit = 0;
        int tileX = 0;
       
        int tileY = 0;

        for (int timer = FixedMath.toInt(step); timer > 0; timer--) {
            // This first diagonal step is computed only to set or clear the out-of-grid flag 0x80
            // for this pass.
            newPos.copyFrom(this.position);
            newPos.x = FixedMath.add(newPos.x, FixedMath.div(FixedMath.mul(this.velocity.x, dt), step));
            newPos.y = FixedMath.add(newPos.y, FixedMath.div(FixedMath.mul(this.velocity.y, dt), step));
            
            tileX = (FixedMath.toInt(newPos.x) >> 1) / 32;
            tileY = FixedMath.toInt(newPos.y) >> 1;
            bit = (FixedMath.toInt(newPos.x) >> 1) - 32 * tileX;
         
            // 0x80 marks a position outside the collision grid
            if (tileY < 0 || tileY >= 128 || tileX < 0 || tileX >= 6 || bit < 0 || bit >= 32) {
                worm.flags |= 0x80;
            } else {
                worm.flags &= ~0x80;
            }

            // 0x400000 is cleared every pass and set again only when a wall is too tall to climb.
            worm.flags &= ~0x400000;
            // x and y are then applied one axis at a time from the old position, so a hit on one
            // axis does not cancel motion on the other.
            newPos.copyFrom(this.position);
            if (FixedMath.toInt(this.velocity.x) != 0) {
                newPos.x = FixedMath.add(newPos.x, FixedMath.div(FixedMath.mul(this.velocity.x, dt), step));
                tileX = (FixedMath.toInt(newPos.x) >> 1) / 32;
                tileY = FixedMath.toInt(newPos.y) >> 1;
                bit = (FixedMath.toInt(newPos.x) >> 1) - 32 * tileX;
               
                // When the cell at the new x is solid, flag 4 is set and the rows above decide the
                // outcome. A free cell one row up lifts y by 3 and keeps moving. Free two or three
                // rows up lifts by 5 or 7 and reverses x velocity scaled by worm.scale. A taller
                // wall keeps the old x, reverses x velocity and sets 0x400000.
                if ((worm.flags & 0x80) != 128 && tileY > 0 && tileY < 128 && (Terrain.collisionBits[tileY][tileX] & 1 << bit) == 1 << bit) {
                    worm.flags |= 4;
                    // Needing tileY above 3 keeps the rows up to tileY-3 inside the grid; nearer
                    // the top, a solid cell just blocks and bounces.
                    if (tileY > 3) {
                        if ((Terrain.collisionBits[tileY - 1][tileX] & 1 << bit) != 1 << bit) {
                            newPos.y = FixedMath.sub(newPos.y, FixedMath.fromInt(3));
                        } else if ((Terrain.collisionBits[tileY - 2][tileX] & 1 << bit) != 1 << bit) {
                            this.velocity.x = -FixedMath.mul(worm.scale, this.velocity.x);
                            newPos.y = FixedMath.sub(newPos.y, FixedMath.fromInt(5));
                        } else if ((Terrain.collisionBits[tileY - 3][tileX] & 1 << bit) != 1 << bit) {
                            this.velocity.x = -FixedMath.mul(worm.scale, this.velocity.x);
                            newPos.y = FixedMath.sub(newPos.y, FixedMath.fromInt(7));
                        } else {
                            worm.flags |= 0x400000;
                            this.velocity.x = -FixedMath.mul(worm.scale, this.velocity.x);
                            newPos.x = this.position.x;
                        }
                    } else {
                        this.velocity.x = -FixedMath.mul(worm.scale, this.velocity.x);
                        newPos.x = this.position.x;
                    }
                }
            }

            // Moving up: a solid cell reverses y velocity scaled by worm.scale and keeps the old
            // y, while a free cell clears flag 2.
            if (FixedMath.toInt(this.velocity.y) < 0) {
                newPos.y = FixedMath.add(newPos.y, FixedMath.div(FixedMath.mul(this.velocity.y, dt), step));
                tileX = (FixedMath.toInt(newPos.x) >> 1) / 32;
                tileY = FixedMath.toInt(newPos.y) >> 1;
                bit = (FixedMath.toInt(newPos.x) >> 1) - 32 * tileX;
               
                if ((worm.flags & 0x80) != 128) {
                    if ((Terrain.collisionBits[tileY][tileX] & 1 << bit) == 1 << bit) {
                        this.velocity.y = -FixedMath.mul(worm.scale, this.velocity.y);
                        newPos.y = this.position.y;
                    } else {
                        worm.flags &= ~2;
                    }
                }
            } else {
                newPos.y = FixedMath.add(newPos.y, FixedMath.div(FixedMath.mul(this.velocity.y, dt), step));
                tileX = (FixedMath.toInt(newPos.x) >> 1) / 32;
                tileY = FixedMath.toInt(newPos.y) >> 1;
                bit = (FixedMath.toInt(newPos.x) >> 1) - 32 * tileX;
               
                if ((worm.flags & 0x80) != 128) {
                    if ((Terrain.collisionBits[tileY][tileX] & 1 << bit) == 1 << bit) {
                        // A landing at y speed 160 or more does damage only if flag 2 and 0x200000
                        // are both clear. It subtracts speed/16 from healthChange; e.g. 200 gives
                        // 12. With x speed under 10 either way the actor stops in state 8;
                        // otherwise it sets 0x10000 and enters state 9.
                        if (FixedMath.toInt(this.velocity.y) >= 160) {
                            if ((worm.flags & 2) != 2) {
                                if ((worm.flags & 0x200000) != 2097152) {
                                    worm.healthChange -= FixedMath.toInt(this.velocity.y) / 16;
                                    if (this.velocity.x < FixedMath.fromInt(10) && this.velocity.x > FixedMath.fromInt(-10)) {
                                        this.velocity.y = FixedMath.fromInt(0);
                                        this.velocity.x = FixedMath.fromInt(0);
                                        worm.setState(8);
                                    } else {
                                        worm.flags |= 0x10000;
                                        worm.setState(9);
                                    }
                                }
                            }
                        } else if ((worm.flags & 0x200) == 512) {
                            worm.flags |= 2;
                            worm.flags |= 0x10000;
                            worm.setState(9);
                        }

                        // Every landing sets flags 2 and 4, zeroes y velocity and keeps the old y,
                        // so the actor rests on the surface.
                        worm.flags |= 2;
                        worm.flags |= 4;
                        this.velocity.y = FixedMath.fromInt(0);
                        newPos.y = this.position.y;
                        // With 0x10000 set, x velocity shrinks by 0.9 per pass, e.g. 10 then 9
                        // then 8.1, and snaps to zero once within 2. At zero the flag clears and
                        // state 0 is set. Without the flag, x velocity stops at once.
                        if ((worm.flags & 0x10000) == 65536) {
                            if (this.velocity.x > FixedMath.fromInt(0)) {
                                this.velocity.x = FixedMath.mul(this.velocity.x, FixedMath.parse("0.9"));
                                if (this.velocity.x <= FixedMath.fromInt(2)) {
                                    this.velocity.x = FixedMath.fromInt(0);
                                }
                            }
                            if (this.velocity.x < FixedMath.fromInt(0)) {
                                this.velocity.x = FixedMath.mul(this.velocity.x, FixedMath.parse("0.9"));
                                if (this.velocity.x >= -FixedMath.fromInt(2)) {
                                    this.velocity.x = FixedMath.fromInt(0);
                                }
                            }
                            if (this.velocity.x == FixedMath.fromInt(0)) {
                                worm.flags &= ~0x10000;
                                worm.setState(0);
                            }
                        } else {
                            this.velocity.x = 0;
                        }
                    } else if ((worm.flags & 0x200000) != 2097152) {
                        worm.flags &= ~2;
                        if (worm.state != 7 && worm.state != 3) {
                            if (worm.state == 1) {
                                this.velocity.x = 0;
                            }
                            if (FixedMath.toInt(this.velocity.y) > 80) {
                                if (FixedMath.toInt(this.velocity.y) >= 180) {
                                    worm.setState(7);
                                } else if (worm.state != 6) {
                                    worm.setState(6);
                                }
                            }
                        }
                    }
                }
            }

            // A horizontal speed above 50 clears flag 2 even when this pass just landed.
            this.position.copyFrom(newPos);
            if (FixedMath.toInt(this.velocity.x) > 50 || FixedMath.toInt(this.velocity.x) < -50) {
                worm.flags &= ~2;
            }
        }
    }

    /**
     * Same integration, clamps and sub-stepping as move, but each pass tests one cell at the
     * diagonal position for both axes. On a hit, mode 6 or kind 12 bounces with velocity times
     * -entity.scale, and anything else stops on that axis.
     */
    public final void slide(Actor entity, int dt) {
    	this.velocity.x = FixedMath.add(this.velocity.x, FixedMath.mul(FixedMath.div(this.acceleration.x, this.scale), dt));
        this.velocity.y = FixedMath.add(this.velocity.y, FixedMath.mul(FixedMath.div(this.acceleration.y, this.scale), dt));
       
        int maxVelocity = FixedMath.fromInt(400);
        int minVelocity = FixedMath.fromInt(-400);
        int maxPosX = FixedMath.fromInt(584);
        int minPosX = FixedMath.fromInt(-200);

        if (this.velocity.x > maxVelocity) {
            this.velocity.x = maxVelocity;
        }

        if (this.velocity.y > maxVelocity) {
            this.velocity.y = maxVelocity;
        }

        if (this.velocity.x < minVelocity) {
            this.velocity.x = minVelocity;
        }

        if (this.velocity.y < minVelocity) {
            this.velocity.y = minVelocity;
        }

        if (this.position.x > maxPosX) {
            this.position.x = maxPosX;
        }

        if (this.position.x < minPosX) {
            this.position.x = minPosX;
        }

        if (this.position.y < minPosX) {
            this.position.y = minPosX;
        }

        int step = FixedMath.mul(this.velocity.length(), dt);
        Vec2 newPos = new Vec2();

        for (int timer = FixedMath.toInt(step); timer > 0; timer--) {
            newPos.copyFrom(this.position);
            newPos.x = FixedMath.add(newPos.x, FixedMath.div(FixedMath.mul(this.velocity.x, dt), step));
            newPos.y = FixedMath.add(newPos.y, FixedMath.div(FixedMath.mul(this.velocity.y, dt), step));
           
            int tileX = (FixedMath.toInt(newPos.x) >> 1) / 32;
            int tileY = FixedMath.toInt(newPos.y) >> 1;
            int bit = (FixedMath.toInt(newPos.x) >> 1) - 32 * tileX;
           
            if (tileY < 0 || tileY >= 128 || tileX < 0 || tileX >= 6 || bit < 0 || bit >= 32) {
                entity.flags |= 0x80;
            } else {
                entity.flags &= ~0x80;
            }

            // A hit keeps the old x; because x and y test the same cell, a corner hit stops or
            // bounces both axes.
            if (FixedMath.toInt(this.velocity.x) != 0 && (entity.flags & 0x80) != 128 && (Terrain.collisionBits[tileY][tileX] & 1 << bit) == 1 << bit) {
                entity.flags |= 4;
                if (entity.mode != 6 && entity.kind != 12) {
                    this.velocity.x = FixedMath.fromInt(0);
                } else {
                    this.velocity.x = -FixedMath.mul(entity.scale, this.velocity.x);
                }

                newPos.x = this.position.x;
            }

            if (FixedMath.toInt(this.velocity.y) < 0) {
                if ((entity.flags & 0x80) != 128 && (Terrain.collisionBits[tileY][tileX] & 1 << bit) == 1 << bit) {
                    entity.flags |= 4;
                    if (entity.mode != 6 && entity.kind != 12) {
                        this.velocity.y = FixedMath.fromInt(0);
                    } else {
                        this.velocity.y = -FixedMath.mul(entity.scale, this.velocity.y);
                    }

                    newPos.y = this.position.y;
                }
            } else if ((entity.flags & 0x80) != 128 && (Terrain.collisionBits[tileY][tileX] & 1 << bit) == 1 << bit) {
                entity.flags |= 4;
                if (entity.mode != 6 && entity.kind != 12) {
                    entity.flags |= 2;
                    this.velocity.y = FixedMath.fromInt(0);
                } else {
                    this.velocity.y = -FixedMath.mul(entity.scale, this.velocity.y);
                    // A bounce leaving y speed under 5 either way stops both axes and sets flag 2,
                    // ending the bouncing.
                    if (this.velocity.y < FixedMath.fromInt(5) && this.velocity.y > FixedMath.fromInt(-5)) {
                        this.velocity.y = FixedMath.fromInt(0);
                        this.velocity.x = FixedMath.fromInt(0);
                        entity.flags |= 2;
                    }
                }

                newPos.y = this.position.y;
            }

            this.position.copyFrom(newPos);
        }
    }
}
