/*
 * Builds and runs one team of actors. The constructor takes the team name from
 * GameData.playerNames, spawns count members at random standing spots in the terrain collision
 * grid, and fills the ammo table from GameData.savedGrid. activeMask holds one bit per selectable
 * member: selectNext walks it to set current, and disable clears a bit. useAmmo spends the
 * selected weapon and falls back to GameData.defaultSlot; updateTotal sums the members' value into
 * totalHealth.
 */
package game2;

import java.util.Vector;

public final class Team {
    private GameCanvas game;
    private GameData resources;
    private int index;
    public String name;
    public int type;
    public int count;
    public int activeMask;
    public Vector members;
    public Actor current;
    public boolean isAi;
    public int teamIndex;
    public boolean ready;
    public boolean alive;
    public boolean needsSelect;
    public int selected;
    public byte[] ammo;
    public byte weapon;
    public Actor target;
    public int targetDistance;
    public int shotAngle;
    public int shotPower;
    public int shotFuse;
    public int walkTargetX;
    public boolean paused;
    public byte phase;
    public int totalHealth;
    
    public Team(GameCanvas canvas, GameData data, int teamId, int teamType, int count) {
        this.game = canvas;
        this.resources = data;
        this.index = teamId;
        // Names are read in blocks of five per team index: the team name at index*5 and member i
        // at index*5+1+i.
        this.name = this.resources.playerNames[this.index * 5];
        this.type = teamType;
        this.members = new Vector();
        this.count = count;
        this.phase = -1;
        this.totalHealth = 0;

        this.activeMask = 0;
        // Sets the low count bits; e.g. count 3 gives binary 111.
        for (int i = 0; i < this.count; i++) {
            this.activeMask |= 1 << i;
        }
        // Team indices 0 to 3 are not AI; from 4 up isAi is set and teamIndex becomes index minus
        // 4.
        if (this.index < 4) {
            this.isAi = false;
        } else {
            this.isAi = true;
            this.teamIndex = this.index - 4;
        }

        this.teamIndex = teamIndex;
        int capIndex = 0;
        int batIndex = 0;
        int tankIndex = 0;
        int spawnX = 0;
        int spawnY = 0;
        // Retries random even coordinates until the cell is empty and the cell below it is solid,
        // so the actor stands on ground. For the first 99 tries world.canPlace must also accept
        // the spot; after that any standing spot is taken. The loop ends only once such a spot is
        // found.
        for (int i = 0; i < this.count; i++) {
            int loopProt = 0;
            while (true) {
                loopProt++;
                spawnX = this.resources.randomRange(20, 344);
                spawnY = this.resources.randomRange(20, 216);
                // Odd coordinates are rounded up so the halving below loses nothing.
                if (spawnX % 2 == 1) {
                    spawnX++;
                }
                if (spawnY % 2 == 1) {
                    spawnY++;
                }
                // Grid cells are 2 units wide and tall, and each row word holds 32 cells; e.g. x
                // 100 and y 60 give row 30, word 1, bit 18.
                int spawnRow = spawnY >> 1;
                int spawnCol = (spawnX >> 1) / 32;
                int spawnBit = (spawnX >> 1) - 32 * spawnCol;
                if (Terrain.inBounds(spawnCol, spawnRow + 1, spawnBit)) {
                    if ((Terrain.collisionBits[spawnRow][spawnCol] & 1 << spawnBit) != 1 << spawnBit) {
                        if ((Terrain.collisionBits[spawnRow + 1][spawnCol] & 1 << spawnBit) == 1 << spawnBit) {
                            if (loopProt < 100) {
                                if (this.game.matchScreen.world.canPlace(spawnX, spawnY, 0)) {
                                    // Starting value is 100 plus 50 per difficulty level; e.g.
                                    // difficulty 2 gives 200.
                                    Actor actor = new Actor(this.game, this.resources,
                                            this.resources.playerNames[this.index * 5 + 1 + i], this.type, spawnX,
                                            spawnY, 100 + 50*GameData.difficulty, (byte) 0);
                                    this.members.addElement(actor);
                                    break;
                                }
                            } else {
                                Actor actor = new Actor(this.game, this.resources, this.resources.playerNames[this.index * 5 + 1 + i], this.type, spawnX, spawnY, 100 + 50*GameData.difficulty, (byte) 0);
                                this.members.addElement(actor);
                                break;
                            }
                        }
                    }
                }
            }
        }

        this.selected = 0;
        this.needsSelect = true;
        this.ready = true;
        this.alive = true;
        this.ammo = new byte[49];

        for (int i = 0; i < 49; i++) {
            this.ammo[i] = 0;
        }

        // Fourteen weapon slots come from column 0 of savedGrid rows 0 to 13; every other slot
        // stays at zero.
        this.ammo[14] = GameData.savedGrid[0][0];
        this.ammo[7] = GameData.savedGrid[1][0];
        this.ammo[2] = GameData.savedGrid[2][0];
        this.ammo[9] = GameData.savedGrid[3][0];
        this.ammo[26] = GameData.savedGrid[4][0];
        this.ammo[43] = GameData.savedGrid[5][0];
        this.ammo[15] = GameData.savedGrid[6][0];
        this.ammo[17] = GameData.savedGrid[7][0];
        this.ammo[18] = GameData.savedGrid[8][0];
        this.ammo[28] = GameData.savedGrid[9][0];
        this.ammo[39] = GameData.savedGrid[10][0];
        this.ammo[40] = GameData.savedGrid[11][0];
        this.ammo[21] = GameData.savedGrid[12][0];
        this.ammo[0] = GameData.savedGrid[13][0];
        // Weapon 7 becomes the shared default that useAmmo falls back to when a count reaches
        // zero.
        this.weapon = 7;
        GameData.defaultSlot = this.weapon;
    }

    /**
     * Counts at or below zero are not decremented; whenever the count is exactly zero afterwards,
     * the weapon reverts to defaultSlot.
     */
    public final void useAmmo() {
        if (this.ammo[this.weapon] > 0) {
            this.ammo[this.weapon]--;
        }

        if (this.ammo[this.weapon] == 0) {
            this.weapon = GameData.defaultSlot;
        }
    }

    /**
     * Counts, for each type, the teams that have members, this team included; returns false once
     * two or more such teams share this type.
     */
    public final boolean hasFreeSlot() {
        int[] typeUsage = new int[4];

        for (int i = 0; i < GameData.teamCount; i++) {
            if (GameData.teams[i].count > 0) {
                typeUsage[GameData.teams[i].type]++;
            }
        }

        if (typeUsage[this.type] > 1) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * On the first call after needsSelect, takes member selected and returns at once if bit 0 of
     * activeMask is set. Otherwise it scans indices 0 to 3 cyclically from selected+1 and stops at
     * the first set bit. After 8 misses it gives up and leaves current unchanged. e.g. selected 1
     * with mask 1001 skips 2 and picks 3. Each chosen actor gets flag 0x4000.
     */
    public final void selectNext() {
        if (this.needsSelect) {
            this.current = (Actor)this.members.elementAt(this.selected);
            this.current.flags |= 0x4000;
            this.needsSelect = false;
            if ((this.activeMask & 1) == 1) {
                return;
            }
        }

        int i = this.selected;
        int loop = 0;
        boolean done = false;

        while (!done) {
            i++;
            if (i >= 4) {
                i = 0;
            }

            if ((this.activeMask & 1 << i) == 1 << i) {
                this.selected = i;
                this.current = (Actor)this.members.elementAt(this.selected);
                this.current.flags |= 0x4000;
                done = true;
            }

            loop++;
            if (loop == 8) {
                done = true;
            }
        }
    }

    /**
     * Clears the member's bit; does nothing if it is already clear.
     */
    public final void disable(int index) {
        if ((this.activeMask & 1 << index) == 1 << index) {
            this.activeMask &= ~(1 << index);
        }
    }

    /**
     * Sums value over every member in the vector, including members whose activeMask bit is
     * cleared.
     */
    public final void updateTotal() {
        this.totalHealth = 0;

        for (int i = 0; i < this.members.size(); i++) {
            Actor character = (Actor) this.members.elementAt(i);
            this.totalHealth += character.value;
        }

    }

    static {
        int[] typeRadius = new int[]{100, 100, 30, 65, 40, 40, 40, 45, 40, 55, 80, 35};
    }
    
}
