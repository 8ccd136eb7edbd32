/**
 * Represents one board piece and drives its lifetime from setup to removal. init(type) turns a
 * level tile type into a kind, colour, hit points, flag bits and sprite. advance, destroy and
 * hitUncounted all go through damage, which lowers hit points, picks a hit or destroy animation,
 * updates Game's goal, bomb and bonus counters, and sets phase and countdown. update runs each
 * frame: it springs the offsets back to zero with damped bounces, then advances the animation, and
 * an actor carrying flag 0x10000 re-initialises itself to a random type once animation 7 ends.
 * draw renders at the cell centre plus the offset, and the static selectedColor, bombExploded,
 * removeDelay and list heads are shared by all actors.
 */
public final class Actor
{
    /**
     * Countdown used in place of removeDelay when a kind 5 actor is destroyed; it is ten times
     * Game.tickRate, read once when the class loads.
     */
    private static int kind5RemoveDelay = Game.tickRate * 10;
    /**
     * Loaded into countdown when an actor other than kind 18 reaches zero hit points and enters
     * phase 3.
     */
    static int removeDelay = 350;
    /**
     * Index into lists of the chain holding this actor, or -1 when in none; unlinkAll uses it to
     * update the right head.
     */
    private int listIndex = -1;
    Actor next;
    Actor previous;
    /**
     * Main animator; the constructor creates it, and setSprite only swaps its sheet and animation.
     */
    SpriteAnimator sprite;
    /**
     * Created on first use by setOverlay (types 21 and 22) and null otherwise, so every use tests
     * it first.
     */
    SpriteAnimator overlay;
    SpriteAnimator extraSprite;
    /**
     * Offset velocities, applied in update as velocity * dt / 1000 and clamped to
     * Game.maxVelocity.
     */
    int velocityX;
    int velocityY;
    /**
     * Top-left of the actor's cell; drawing and effects add half a cell to reach the centre.
     */
    private int baseX;
    int baseY;
    /**
     * Displacement from the cell that update pulls back towards zero.
     */
    int offsetX;
    int offsetY;
    /**
     * Behaviour category chosen by init; -1 means unassigned.
     */
    int kind;
    /**
     * State used by damage and update: 1 settling after a hit, 3 destroyed and counting down, 4 at
     * rest, 5 immune to damage, 6 motion frozen, 0 just transformed.
     */
    int phase;
    int countdown;
    /**
     * Index into Game.sprites; damage adds 4095 to it when it queues the hit effect.
     */
    private int spriteIndex;
    int colorIndex;
    /**
     * Set to type - 47 for types 47 to 53, giving 0 to 6; -1 otherwise.
     */
    int bonusIndex = -1;
    /**
     * Second colour drawn by Game.pickItem from the first, set only for types 28 to 33.
     */
    int pairedColor;
    /**
     * Bonus awarded when a kind 1 actor is cleared; type 54 sets 3, and any value above zero
     * selects the bonus animations.
     */
    int bonusPoints;
    /**
     * Bit set read by damage, update and draw: 0x1 blocks playIdle, 0x40 hides and freezes the
     * sprite, 0x800 and 0x2000 absorb hits, 0x8000 makes the actor immune, 0x10000 makes it
     * transform instead of dying.
     */
    int flags;
    int hitPoints;
    /**
     * Heads of six doubly linked actor lists, indexed by listIndex.
     */
    private static Actor[] lists = new Actor[6];
    /**
     * Colour whose actors play the highlighted animations and draw a highlight; -1 for none.
     */
    static int selectedColor = -1;
    /**
     * Set once a bomb (kind 7) has been destroyed.
     */
    static boolean bombExploded;

    /**
     * Starts with the same defaults as reset but also builds a fresh main animator; the colour is
     * random even before init assigns a kind.
     */
    public Actor()
    {
        phase = -1;
        bonusIndex = -1;
        bonusPoints = 0;
        sprite = new SpriteAnimator();
        overlay = null;
        extraSprite = null;
        hitPoints = 1;
        flags = 0;
        colorIndex = Game.pickRandomItem();
        kind = -1;
    }

    /**
     * Binds the animator to Game.sprites[spriteIndex] and passes -1 for a looping animation or 1
     * for a one-shot.
     */
    final void setSprite(int spriteIndex, int animation, boolean loop)
    {
        this.spriteIndex = spriteIndex;
        SpriteSheet sheet = Game.sprites[spriteIndex];
        sprite.setSheet(sheet);
        sprite.setAnimation(animation, loop ? -1 : 1);
    }

    /**
     * Reuses the existing overlay animator, creating one on first call, and always starts the
     * animation with -1.
     */
    private void setOverlay(SpriteSheet sheet, int animation, boolean loop)
    {
        if(overlay == null)
            overlay = new SpriteAnimator();
        overlay.setSheet(sheet);
        overlay.setAnimation(animation, -1);
    }

    /**
     * Returns to the unassigned state. Sprite, velocities, pairedColor and list links are left as
     * they are.
     */
    public final void reset()
    {
        phase = -1;
        bonusPoints = 0;
        bonusIndex = -1;
        hitPoints = 1;
        offsetY = 0;
        offsetX = 0;
        flags = 0;
        colorIndex = Game.pickRandomItem();
        kind = -1;
    }

    /**
     * Clears flags first, then each case ORs in its own bits. hitPoints is only set by cases that
     * name it, so other cases keep the previous value. Types 20, 45 and any value not listed leave
     * the actor with cleared flags and an otherwise unchanged kind. For coloured pieces the sheet
     * index equals the colour (0 + colorIndex), so colours 0 to 5 use sheets 0 to 5.
     */
    final void init(int type)
    {
        flags = 0;
        switch(type)
        {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
            kind = 1;
            // Types 0 to 5 take a fixed colour from Game.itemValues; type 6 and several others
            // draw a random one.
            colorIndex = Game.itemValues[type];
            setFlag(38);
            setSprite(0 + colorIndex, 0, true);
            return;

        case 6:
            kind = 1;
            colorIndex = Game.pickRandomItem();
            setFlag(38);
            setSprite(0 + colorIndex, 0, true);
            return;

        case 7:
            kind = 2;
            colorIndex = -1;
            setFlag(46);
            setSprite(10, 0, true);
            return;

        case 8:
            kind = 3;
            colorIndex = -1;
            setFlag(46);
            setSprite(10, 2, true);
            return;

        case 9:
            kind = 4;
            colorIndex = -1;
            setFlag(46);
            setSprite(10, 3, true);
            return;

        case 10:
            colorIndex = -1;
            kind = 5;
            setFlag(42);
            setSprite(10, 3, true);
            return;

        case 11:
            kind = 12;
            setFlag(1);
            setSprite(11, 0, true);
            colorIndex = -1;
            return;

        case 12:
            colorIndex = -1;
            kind = 13;
            // Flags 65 (0x41) include 0x40, so these kinds are neither animated nor drawn, and 0x1
            // stops playIdle from changing the animation.
            setFlag(65);
            return;

        case 13:
            colorIndex = -1;
            bonusIndex = -1;
            kind = 14;
            setFlag(65);
            return;

        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
            colorIndex = -1;
            kind = 6;
            // Types 14 and 15 give 1 and 2 hit points, while 16 to 18 compute 3 to 5 and are
            // clamped to 2; the animation is hitPoints - 1, so it is 0 or 1.
            hitPoints = (type - 14) + 1;
            if(hitPoints > 2)
                hitPoints = 2;
            setFlag(49);
            setSprite(6, (0 + hitPoints) - 1, true);
            return;

        case 19:
            colorIndex = -1;
            kind = 7;
            setFlag(1201);
            setSprite(7, 1, true);
            return;

        case 20:
            return;

        case 21:
            kind = 1;
            hitPoints = 1;
            colorIndex = Game.pickRandomItem();
            // Flags 8229 (0x2025) include 0x2000, so damage counts hits down without destroying.
            // For type 22 with 2 hit points, the first hit leaves 1 and switches the overlay from
            // 42 to 43. The second hit would reach 0, so it resets to 1, drops 0x2000 and sets
            // 0x40000, and the overlay plays 41. After that the piece takes normal damage.
            setFlag(8229);
            setSprite(0 + colorIndex, 2, true);
            setOverlay(Game.sprites[6], 40, true);
            return;

        case 22:
            kind = 1;
            hitPoints = 2;
            colorIndex = Game.pickRandomItem();
            setFlag(8229);
            setSprite(0 + colorIndex, 2, true);
            setOverlay(Game.sprites[6], 42, true);
            return;

        case 28:
        case 29:
        case 30:
        case 31:
        case 32:
        case 33:
            kind = 1;
            colorIndex = Game.pickRandomItem();
            pairedColor = Game.pickItem(colorIndex);
            setFlag(294);
            setSprite(0 + colorIndex, 0, true);
            return;

        case 34:
            colorIndex = -1;
            kind = 16;
            setFlag(65);
            return;

        case 35:
            kind = -1;
            return;

        case 36:
            colorIndex = -1;
            kind = 15;
            setFlag(2);
            setSprite(9, 0, true);
            return;

        case 37:
        case 38:
        case 39:
        case 40:
        case 41:
        case 42:
            kind = 1;
            hitPoints = 2;
            // Types 37 to 42 map to itemValues[0] to [5]. Having 2 hit points makes the animation
            // methods choose their two-hit-point variants (38, 40, 43, 44, 45).
            colorIndex = Game.itemValues[type - 37];
            setFlag(4134);
            setSprite(0 + colorIndex, 37, true);
            return;

        case 43:
            kind = 1;
            hitPoints = 2;
            colorIndex = Game.pickRandomItem();
            setFlag(4134);
            setSprite(0 + colorIndex, 37, true);
            return;

        case 45:
            return;

        case 46:
            kind = 1;
            colorIndex = Game.pickRandomItem();
            setFlag(38);
            setSprite(0 + colorIndex, 0, true);
            return;

        case 47:
        case 48:
        case 49:
        case 50:
        case 51:
        case 52:
            colorIndex = -1;
            bonusIndex = type - 47;
            kind = 14;
            Game.getFrameValue(1 + Game.levelNumber, Game.stageRow, 7 + bonusIndex);
            setFlag(1);
            return;

        case 53:
            colorIndex = -1;
            bonusIndex = type - 47;
            kind = 14;
            setFlag(65);
            return;

        case 54:
            kind = 1;
            colorIndex = Game.pickRandomItem();
            bonusPoints = 3;
            setFlag(38);
            setSprite(0 + colorIndex, 46, true);
            return;

        case 57:
            kind = 1;
            colorIndex = Game.pickRandomItem();
            setFlag(38);
            setSprite(0 + colorIndex, 0, true);
            return;

        case 59:
            colorIndex = -1;
            kind = 6;
            hitPoints = 3;
            setFlag(49);
            setSprite(6, 38, true);
            return;

        case 60:
            colorIndex = -1;
            kind = 18;
            // Type 60 always gives 3 hit points. Kind 18 regains 3 each time damage brings it to
            // zero.
            hitPoints = (type - 60) + 3;
            setFlag(49);
            setSprite(0, 66, true);
            return;

        case 61:
            colorIndex = -1;
            kind = 19;
            // Type 61 gives 1 hit point and animation 66.
            hitPoints = type - 61 + 1;
            setFlag(50);
            setSprite(3, 66 + hitPoints - 1, true);
            return;

        case 62:
            colorIndex = -1;
            kind = 20;
            setFlag(2);
            setSprite(13, 0, true);
            break;

        default:
            break;
        }
    }

    /**
     * Maps kind, and hitPoints for kinds 6, 18 and 19, to a group number. For those kinds, up to 2
     * hit points gives 1, 3 gives 4, 4 gives 5 and 5 or more gives 6; a kind 18 fresh from type 60
     * is therefore group 4. Kind 9 reaches the final return 7, and unknown kinds give -1.
     */
    final int getGroup()
    {
        switch(kind)
        {
        case 1:
        case 11:
        case 12:
        case 13:
        case 15:
        case 17:
        case 20:
            return 0;

        case 2:
        case 3:
        case 4:
        case 5:
            return 1;

        case 6:
        case 18:
        case 19:
            if(hitPoints <= 1)
                return 1;
            if(hitPoints == 2)
                return 1;
            if(hitPoints == 3)
                return 4;
            if(hitPoints == 4)
                return 5;
            if(hitPoints >= 5)
                return 6;
            break;

        case 7:
            return 8;

        case 8:
            return 9;

        case 9:
            break;

        case 10:
            return 1;

        case 14:
            return 5;

        default:
            return -1;
        }
        return 7;
    }

    final void setPosition(int x, int y)
    {
        baseX = x;
        baseY = y;
    }

    /**
     * Plays a one-shot animation. For kind 1 the order of precedence is two hit points, then the
     * selected colour, then the plain animation; kinds not listed keep 0.
     */
    final void playSelected()
    {
        int animation = 0;
        if(kind == 1)
        {
            if(hitPoints == 2)
                animation = 44;
            else if(selectedColor >= 0 && colorIndex == selectedColor)
                animation = 64;
            else
                animation = 8;
        } else
        if(kind == 2)
            animation = 0;
        else
        if(kind == 3)
            animation = 2;
        else
        if(kind == 4)
            animation = 3;
        else
        if(kind == 5)
            animation = 3;
        sprite.setAnimation(animation, 1);
    }

    /**
     * Uses the same precedence as playSelected with the release animations 45, 65 and 9.
     */
    final void playUnselected()
    {
        int animation = 0;
        if(kind == 1)
        {
            if(hitPoints == 2)
                animation = 45;
            else if(selectedColor >= 0 && colorIndex == selectedColor)
                animation = 65;
            else
                animation = 9;
        } else
        if(kind == 2)
            animation = 0;
        else
        if(kind == 3)
            animation = 2;
        else
        if(kind == 4)
            animation = 3;
        else
        if(kind == 5)
            animation = 3;
        sprite.setAnimation(animation, 1);
    }

    /**
     * Picks the looping animation shown after a hit. It defaults to hitPoints - 1, and a kind 6
     * already on animation 38 (the type 59 variant) stays on 38. The final blink branch is reached
     * only by kinds not named above, and it needs flag 0x80 set, 0x10 clear and Game.blinkPhase
     * above zero, giving 43 - blinkPhase.
     */
    final void playHit(boolean flag)
    {
        int animation = 0 + hitPoints - 1;
        if(kind == 6)
        {
            if(sprite.anim == 38)
                animation = 38;
        } else
        if(kind == 19)
            animation = 66;
        else
        if(kind == 18)
        {
            if(hitPoints == 3)
                animation = 66;
            else
            if(hitPoints == 2)
                animation = 69;
            else
            if(hitPoints <= 1)
                animation = 72;
        } else
        if(kind == 1)
        {
            animation = 0;
            if(hasFlag(2048))
                animation = 5;
            else
            if(hasFlag(8192))
            {
                animation = 2;
                if(overlay != null && overlay.anim == 42)
                    overlay.setAnimation(43, 1);
            }
            // Flag 0x40000 is set by damage once an armoured piece loses its last layer, which
            // switches the overlay to its breaking animation 41.
            if(hasFlag(0x40000) && overlay != null)
                overlay.setAnimation(41, 1);
        } else
        if(kind == 2)
            animation = 0;
        else
        if(kind == 3)
            animation = 2;
        else
        if(kind == 4)
            animation = 3;
        else
        if(kind == 5)
            animation = 3;
        else
        if(kind == 7)
            animation = 1;
        else
        if((flags & 0x80) != 0 && (flags & 0x10) == 0 && Game.blinkPhase > 0)
            animation = 43 - Game.blinkPhase;
        if(sprite != null)
            sprite.setAnimation(animation, -1);
    }

    /**
     * Computes the rest animation, defaulting to 15 + hitPoints - 1, and applies it only while
     * flag 0x1 is clear.
     */
    final void playIdle(boolean flag)
    {
        int animation = 15 + hitPoints - 1;
        if(kind == 1)
        {
            if(hitPoints == 2)
                animation = 40;
            else if(bonusPoints > 0)
                animation = 49;
            else if(selectedColor >= 0 && colorIndex == selectedColor)
                animation = 60;
            else
                animation = 4;
        } else
        if(kind == 2)
            animation = 15;
        else
        if(kind == 3)
            animation = 17;
        else
        if(kind == 4)
            animation = 18;
        else
        if(kind == 5)
            animation = 18;
        else
        if(kind == 19)
            animation = 67;
        if((flags & 1) == 0)
            sprite.setAnimation(animation, 1);
    }

    /**
     * Same precedence as playIdle, but the animation loops (-1).
     */
    final void playFalling(boolean flag)
    {
        int animation = 28;
        if(kind == 1)
        {
            if(hitPoints == 2)
                animation = 43;
            else if(bonusPoints > 0)
                animation = 52;
            else if(selectedColor >= 0 && colorIndex == selectedColor)
                animation = 63;
            else
                animation = 7;
        } else
        if(kind == 2)
            animation = 28;
        else
        if(kind == 3)
            animation = 30;
        else
        if(kind == 4)
            animation = 31;
        else
        if(kind == 5)
            animation = 31;
        sprite.setAnimation(animation, -1);
    }

    /**
     * One-shot entry animation chosen with the same precedence as playIdle.
     */
    final void playAppear(int value)
    {
        int animation = 19;
        if(kind == 1)
        {
            if(hitPoints == 2)
                animation = 38;
            else if(bonusPoints > 0)
                animation = 47;
            else if(selectedColor >= 0 && colorIndex == selectedColor)
                animation = 57;
            else
                animation = 1;
        } else
        if(kind == 2)
            animation = 19;
        else
        if(kind == 3)
            animation = 21;
        else
        if(kind == 4)
            animation = 22;
        else
        if(kind == 5)
            animation = 22;
        sprite.setAnimation(animation, 1);
    }

    final void setOffset(int x, int y)
    {
        offsetX = 0;
        offsetY = y;
    }

    final void setFlag(int flag)
    {
        flags |= flag;
    }

    final void clearFlags(int flag)
    {
        flags &= ~flag;
    }

    /**
     * True if any bit of the mask is set, so a multi-bit mask matches when only one of its bits is
     * present.
     */
    final boolean hasFlag(int flag)
    {
        if((flags & flag) != 0)
            return true;
        else
            return false;
    }

    /**
     * One counted point of damage; returns true only if the actor is destroyed.
     */
    final boolean advance()
    {
        return damage(1, false);
    }

    /**
     * Passes 999, which kills any actor except kind 18 (which loses one point) and skips goal
     * counts, bonus and kind 19 and bomb counters.
     */
    final boolean destroy(int value)
    {
        return damage(999, false);
    }

    /**
     * One point of damage that is not added to colorCounts, though goal progress is still checked.
     */
    final boolean hitUncounted(boolean flag)
    {
        return damage(1, true);
    }

    // An amount of 999 removes the actor without counting it towards goals or score.
    private boolean damage(int amount, boolean uncounted)
    {
        boolean destroyed = false;
        // Phase 5 persists only where the transform branch below leaves it; other survivors are
        // moved to phase 4 or 1 further down, so in practice this blocks hits on transforming
        // actors.
        if(phase == 5)
            return false;
        if((flags & 0x8000) != 0)
            return false;
        // Flag 0x800 absorbs one hit. It clears 0x800, 0x2000 and 0x1, sets 0x2, rests the actor
        // in phase 4 and leaves hitPoints untouched.
        if((flags & 0x800) != 0)
        {
            setFlag(2);
            clearFlags(0x2801);
            phase = 4;
            playHit(true);
            return false;
        }
        if((flags & 0x2000) != 0)
        {
            hitPoints--;
            if(hitPoints == 0)
            {
                hitPoints = 1;
                setFlag(2);
                clearFlags(0x2001);
                setFlag(0x40000);
                phase = 4;
            }
            playHit(true);
            return false;
        }
        // Kind 18 always loses exactly one point whatever the amount, so even destroy only takes
        // it from 3 to 2.
        if(kind == 18)
            hitPoints--;
        else
            hitPoints -= amount;
        if(hitPoints > 0)
            phase = 5;
        // A non-kind-1, non-kind-18 survivor gets a one-shot effect at the cell centre from sheet
        // 4095 + spriteIndex, using animation 34 + hitPoints - 1, or 39 for the animation 38
        // variant.
        if(hitPoints > 0 && kind != 1 && kind != 18)
        {
            if(sprite.anim != 38)
                Game.enqueueDrawDefault(baseX + offsetX + (Game.cellWidth >> 1), baseY + offsetY + (Game.cellHeight >> 1), 4095 + spriteIndex, (34 + hitPoints) - 1, 0, 999999, 1, 0, 0, false);
            else
                Game.enqueueDrawDefault(baseX + offsetX + (Game.cellWidth >> 1), baseY + offsetY + (Game.cellHeight >> 1), 4095 + spriteIndex, 39, 0, 999999, 1, 0, 0, false);
            playHit(true);
        } else
        {
            // Reached by destroyed actors and by all kind 1 and 18 actors. A kind 1 with 2 hit
            // points hit once is left with 1 and plays 39 here but survives; kind 18 at 2 or 1
            // plays 68 or 71.
            int animation = 7;
            if(kind == 6)
            {
                if(sprite.anim == 38)
                    animation = 39;
            } else
            if(kind == 19)
                animation = 68;
            else
            if(kind == 18)
            {
                if(hitPoints == 2)
                    animation = 68;
                else
                if(hitPoints == 1)
                    animation = 71;
                else
                if(hitPoints <= 0)
                    animation = 74;
            } else
            if(kind == 1)
            {
                if(hitPoints == 1)
                    animation = 39;
                else if(selectedColor >= 0 && colorIndex == selectedColor)
                    animation = 59;
                else
                    animation = 3;
            } else
            if(kind == 2)
                animation = 23;
            else
            if(kind == 3)
                animation = 23;
            else
            if(kind == 4)
                animation = 23;
            else
            if(kind == 5)
                animation = 23;
            else
            if(kind == 7)
                animation = 9;
            sprite.setAnimation(animation, 1);
            // A transforming actor does not die. It is reset to 1 hit point and phase 5, shows a
            // burst in its colour and returns false; update re-initialises it once animation 7
            // finishes.
            if((flags & 0x10000) != 0)
            {
                hitPoints = 1;
                phase = 5;
                Game.enqueueDrawDefault(baseX + offsetX + (Game.cellWidth >> 1), baseY + offsetY + (Game.cellHeight >> 1), 8, 6, colorIndex, 999999, 1, 0, 0, false);
                return false;
            }
        }
        // abilitySlots holds three goals of three entries each. Entry 0 is a 1-based index into
        // itemValues and entry 1 is the target count. If abilitySlots[0] is 2, itemValues[1]
        // equals this colour and colorCounts is still below abilitySlots[1], boardChanged is set.
        if(colorIndex >= 0 && hitPoints <= 0 && amount != 999)
        {
            if(!uncounted)
                Game.colorCounts[colorIndex]++;
            for(int goal = 0; goal < 3; goal++)
            {
                if(Game.abilitySlots[goal * 3] > 0 && Game.abilitySlots[goal * 3] <= 7 && Game.itemValues[Game.abilitySlots[goal * 3] - 1] == colorIndex
                        && Game.colorCounts[colorIndex] < Game.abilitySlots[goal * 3 + 1])
                    Game.boardChanged = true;
            }
        }
        if(kind == 1 && hitPoints <= 0 && amount != 999)
        {
            // Hard mode adds 1000 per bonus point straight to Game.bonusPoints; otherwise addBonus
            // receives it.
            if(Game.hardMode)
                Game.bonusPoints += bonusPoints * 1000;
            else
                Game.addBonus(bonusPoints, false, 800);
            if(bonusPoints > 0)
            {
                short targetX = Game.getFrameValue(22, 4, 2);
                short targetY = Game.getFrameValue(22, 4, 3);
                Clock.random(-5, 6);
                // Sends a bonus sprite from the cell centre to the target read from frame data.
                Game.enqueueMove(baseX + offsetX + (Game.cellWidth >> 1), baseY + offsetY + (Game.cellHeight >> 1), targetX, targetY, 5000, 4095 + colorIndex, 55, 0, 1000, 1, 99, 0, false);
            }
        }
        if(kind == 19 && hitPoints <= 0 && amount != 999)
        {
            Game.boardChanged = true;
            Game.clearedKind19++;
        }
        // Every kind except 18 enters phase 3 with a removal countdown and reports destruction;
        // kind 18 is restored to 3 hit points and requests a spawn burst instead.
        if(hitPoints <= 0)
        {
            if(kind != 18)
            {
                phase = 3;
                countdown = removeDelay;
                destroyed = true;
            }
            switch(kind)
            {
            case 5:
                countdown = kind5RemoveDelay;
                break;

            case 7:
                bombExploded = true;
                // clearedBombs counts only when hitPoints is exactly 0. After destroy a bomb is at
                // 1 - 999 = -998, so it sets bombExploded without counting.
                if(hitPoints == 0)
                {
                    Game.boardChanged = true;
                    Game.clearedBombs++;
                }
                break;

            case 18:
                hitPoints = 3;
                Game.pendingSpawnBurst = true;
                break;

            default:
                break;
            }
        } else
        {
            // Survivors rest in phase 4. Kind 1 survivors instead have every flag replaced by 38
            // and enter phase 1, so update settles them and then returns them to idle.
            phase = 4;
            if(kind == 1)
            {
                flags = 0;
                setFlag(38);
                phase = 1;
            }
        }
        // Coloured actors emit a burst on every damage that gets this far, survivors and 999
        // removals included.
        if(colorIndex >= 0)
            Game.enqueueDrawDefault(baseX + offsetX + (Game.cellWidth >> 1), baseY + offsetY + (Game.cellHeight >> 1), 8, 6, colorIndex, 999999, 1, 0, 0, false);
        return destroyed;
    }

    /**
     * Runs the offset spring first, unless paused or in phase 6, then advances the animations
     * unless flag 0x40 hides the actor.
     */
    final void update()
    {
        // Movement is paused while the transforming animation is still running.
        boolean paused = sprite.sheet != null && !sprite.isFinished() && phase != 3 && (flags & 0x10000) != 0 && sprite.anim == 7;
        if(!paused)
        {
            int dt = Clock.frameDelta;
            // Caps the step at 50 so a long frame cannot push an offset far past zero.
            if(dt > 50)
                dt = 50;
            // A phase 1 actor with no offset and no velocity goes straight to rest and plays idle.
            if(phase == 1 && velocityY == 0 && offsetY == 0 && velocityX == 0 && offsetX == 0)
            {
                phase = 4;
                playIdle(false);
            } else
            if(phase != 6)
            {
                if(offsetY != 0 || velocityY != 0)
                {
                    // The pull always accelerates towards zero. For example, with pullAccel 3000
                    // and dt 20 the velocity gains 60 and the offset moves 60 * 20 / 1000 = 1;
                    // integer division drops smaller steps.
                    if(offsetY < 0)
                    {
                        velocityY += Game.pullAccel * dt / 1000;
                        if(velocityY > Game.maxVelocity)
                            velocityY = Game.maxVelocity;
                    } else
                    if(offsetY > 0)
                    {
                        velocityY -= Game.pullAccel * dt / 1000;
                        if(velocityY < -Game.maxVelocity)
                            velocityY = -Game.maxVelocity;
                    }
                    int previousY = offsetY;
                    offsetY += velocityY * dt / 1000;
                    // Crossing zero either snaps a phase 1 actor to rest or bounces. A bounce
                    // divides the velocity by bounceDamping, so 300 with damping 2 becomes 150,
                    // stops below minBounceSpeed, and otherwise restarts the offset from zero.
                    if((previousY <= 0 && offsetY > 0) || (previousY >= 0 && offsetY < 0))
                    {
                        if(phase == 1)
                        {
                            velocityY = 0;
                            offsetY = 0;
                            offsetX = 0;
                            phase = 4;
                            playIdle(false);
                        } else
                        {
                            velocityY /= Game.bounceDamping;
                            if(Math.abs(velocityY) < Game.minBounceSpeed)
                            {
                                velocityY = 0;
                                offsetY = 0;
                                if(phase == 1)
                                {
                                    playIdle(false);
                                    phase = 4;
                                }
                            } else
                            {
                                offsetY = 0 + velocityY * dt / 1000;
                            }
                        }
                    }
                }
                // Horizontal motion bounces the same way but has no phase 1 snap to rest.
                if(offsetX != 0 || velocityX != 0)
                {
                    if(offsetX < 0)
                    {
                        velocityX += Game.pullAccel * dt / 1000;
                        if(velocityX > Game.maxVelocity)
                            velocityX = Game.maxVelocity;
                    } else
                    if(offsetX > 0)
                    {
                        velocityX -= Game.pullAccel * dt / 1000;
                        if(velocityX < -Game.maxVelocity)
                            velocityX = -Game.maxVelocity;
                    }
                    int previousX = offsetX;
                    offsetX += velocityX * dt / 1000;
                    if((previousX <= 0 && offsetX > 0) || (previousX >= 0 && offsetX < 0))
                    {
                        velocityX /= Game.bounceDamping;
                        if(Math.abs(velocityX) < Game.minBounceSpeed)
                        {
                            velocityX = 0;
                            offsetX = 0;
                        } else
                        {
                            offsetX = 0 + velocityX * dt / 1000;
                        }
                    }
                }
            }
        }
        if((flags & 0x40) == 0)
        {
            if(sprite != null)
            {
                sprite.update(Clock.frameDelta);
                // Once a one-shot animation finishes outside phase 3, the actor either transforms
                // or goes back to its looping hit animation.
                if(sprite.sheet != null && sprite.isFinished() && phase != 3)
                {
                    if((flags & 0x10000) != 0 && sprite.anim == 7)
                    {
                        hitPoints = 1;
                        int roll;
                        // Without flag 0x20000, roll 12 gives type 15 and roll 60 gives type 7.
                        // With it the roll starts at 65, so only types 7 to 10, or 6 if 125 comes
                        // up, can result.
                        if((flags & 0x20000) != 0)
                            roll = Clock.random(65, 125);
                        else
                            roll = Clock.random(0, 125);
                        int newType = roll < 10 ? 14
                                : roll < 20 ? 15
                                : roll < 30 ? 17
                                : roll < 40 ? 19
                                : roll < 50 ? 43 : roll < 85 ? 7 : roll < 105 ? 8 : roll < 115 ? 9 : roll < 125 ? 10 : 6;
                        flags = 0;
                        init(newType);
                        // The new piece starts in phase 0, and if it completes a match the matched
                        // groups are cleared at once.
                        phase = 0;
                        if(Game.findMatches())
                            Game.clearMatchGroups();
                    } else
                    {
                        playHit(true);
                    }
                }
            }
            if(overlay != null)
            {
                overlay.update(Clock.frameDelta);
                // While armour flag 0x2000 is still set, a finished overlay animation returns to
                // its looping form 40.
                if(overlay.isFinished() && hasFlag(8192))
                    overlay.setAnimation(40, -1);
            }
        }
    }

    /**
     * Draws at the cell centre plus offset. Actors with flag 0x200 or 0x10000 first set their
     * sheet's palette to their colour, and actors of the selected colour also draw a highlight.
     */
    final void draw()
    {
        int y = baseY + offsetY + (Game.cellHeight >> 1);
        int x = baseX + offsetX + (Game.cellWidth >> 1);
        if((flags & 0x40) == 0)
        {
            if((flags & 0x200) != 0 || (flags & 0x10000) != 0)
                sprite.sheet.setPalette(colorIndex);
            sprite.x = x;
            sprite.y = y;
            sprite.draw();
            if(selectedColor >= 0 && colorIndex == selectedColor)
                sprite.drawHighlight();
            if(overlay != null)
            {
                overlay.x = x;
                overlay.y = y;
                overlay.draw();
            }
        }
    }

    /**
     * Empties all six lists by repeatedly splicing out the head, redirecting its neighbours or the
     * list head, then clearing the actor's links and listIndex.
     */
    static void unlinkAll()
    {
        for(int i = 0; i < 6; i++)
        {
            while(lists[i] != null)
            {
                Actor actor = lists[i];
                if(actor.listIndex >= 0)
                {
                    if(actor.previous != null)
                        actor.previous.next = actor.next;
                    else
                        lists[actor.listIndex] = actor.next;
                    if(actor.next != null)
                        actor.next.previous = actor.previous;
                }
                actor.listIndex = -1;
                actor.next = null;
                actor.previous = null;
            }
        }
    }
}
